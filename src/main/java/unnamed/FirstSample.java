/*
 * Console entry point that prints a greeting and a version value, then makes one call and reports
 * anything it throws before printing "end".
 */
package unnamed;

public class FirstSample {

    public static void main(String[] args) {

        System.out.println("Hello, World");
        
        System.out.println(com.example.eq.eq.versionNumber());
        try {
            com.example.eq.eq.blinkTicketNumberOnCDUwithPrefix(1, 'C', com.example.eq.eq.green, 1+100, com.example.eq.eq.green, com.example.eq.eq.English);
        }catch (Throwable th) {
            System.out.println("some error: " + th);
            th.printStackTrace();
        }
        System.out.println("end");
        
    }
    
}

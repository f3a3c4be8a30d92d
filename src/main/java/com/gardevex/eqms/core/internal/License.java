/*
 * Derives a number from a key file and the host's hardware address. getTotalAllowedSoftTSU takes
 * the address found in ifconfig output and keeps eight of its characters. It then compares the
 * first line of the key file with JCrypt.crypt of those characters under a series of salts, and
 * the matching salt's number is the result. On Windows, both the address and the key come back
 * empty.
 */
package com.gardevex.eqms.core.internal;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileReader;

import org.apache.log4j.Logger;

public class License {

    private static final Logger log = Logger.getLogger(License.class.getName());
    public JCrypt jc;

    /**
     * Joins all of ifconfig's output into one string without line breaks, finds the HWaddr marker,
     * and takes the 30 characters starting 7 past it, dropping each 'i' and trimming. An exception
     * while running the command leaves the output empty.
     */
    public String getMacAddress() {
        String response = "";
        try {
            
            Runtime rt = Runtime.getRuntime();
            Process process = null;
            
            if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS")>=0) 
                return "";
            else
                    process = rt.exec("ifconfig");
            
            DataInputStream in = new DataInputStream(process.getInputStream());
            String line = null;
            while ((line = in.readLine()) != null) {
                response += line;
            }
            process.destroy();                
            
        } catch (Exception e) { 
        }
        
        String mac = "";

        int index = response.indexOf("HWaddr");
        index += 7;
        for (int i = 0; i < 30; i++) {
            if (response.charAt(index + i) != 'i') {
                mac += response.charAt(index + i);
            }
        }

        response = mac.trim();
        return response;

    }

    /**
     * Returns only the first line of the key file. If the file can't be opened or read, the
     * process exits with status 1 instead of returning.
     */
    public String getKeyFromFile() {
        String str = "";
        
        if (System.getProperty("os.name").toUpperCase().indexOf("WINDOWS")>=0) return "";
            
        try {
            FileReader reader = new FileReader("/eq/key");
            BufferedReader br = new BufferedReader(reader);

            str = br.readLine();
            reader.close();
        } catch (Exception e) {
            log.info("/eq/key exception");
            System.exit(1);
        }

        return str;
    }

    public int getTotalAllowedSoftTSU() {
                        String salt = "";
                        String mac = getMacAddress();
                        
                                mac = mac.toLowerCase();
                                mac = mac.replace(":", "");
        mac = mac.replace(":", "");
        mac = mac.replace(":", "");
        mac = mac.replace(":", "");
        mac = mac.replace(":", "");

        // After lowercasing and removing colons, keeps characters 4 to 11, eight in all.
        mac = mac.substring(4, 12);

        String key_from_file = getKeyFromFile();

        // Salt "az" is tried first and yields 0. Then "01" to "99" are tried in order, with single
        // digits padded, so i = 7 tries "07". The first case-insensitive match returns its number;
        // no match gives -1.
        String current_key = JCrypt.crypt("az", mac);


        if (key_from_file.compareToIgnoreCase(current_key) == 0) {
            return 0;
        }

        for (int i = 1; i < 100; i++) {
            salt = i + "";

            if (salt.length() == 1) {
                salt = "0" + salt;
            }

            current_key = JCrypt.crypt(salt, mac);

            if (key_from_file.compareToIgnoreCase(current_key) == 0) {
                return i;
            }
        }

        return -1;
    }
}

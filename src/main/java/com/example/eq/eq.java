/*
 * Static helpers that build fixed-layout strings from ticket numbers, counter numbers and text,
 * then pass them to CDU.bar2000 or CDU.bar2000ForCDUPrefix for counter displays (CDU) and SDU
 * boards. Each public method first builds its string, then picks a set of integer arguments for
 * the display mode and the color. Ticket numbers are zero-padded to four digits by a chain of
 * range checks. The SDU methods share messageStrmaker, which also adds the counter number and an
 * arrow character. The public static fields hold the color and direction codes that callers pass
 * in and that the methods compare against.
 */
package com.example.eq;

import com.example.CDU.CDU;

/**
 * Only static members are declared, so callers use the class directly and never need an instance.
 */
public class eq {

    public static enum HardwareType{
        DEFAULT,
        WINDOWS,
        ARMBOX
    }

    /**
     * Private, so outside code reads it only through versionNumber(), which prefixes a label.
     */
    private static String              versionNumber = "v1.0.7";
    public  static HardwareType         hardwareType = HardwareType.DEFAULT;
    /**
     * These color codes are compared with == in each colored method. Any value other than green or
     * red, orange included, takes the final else branch.
     */
    public  static int                         green = 2;
    public  static int                           red = 3;
    public  static int                        orange = 1;
    /**
     * right is compared in messageStrmaker to decide the arrow's side. Any other value, left
     * included, puts the arrow in front.
     */
    public  static int                         right = 0;
    public  static int                          left = 1;
    /**
     * Passed through as the language argument. The dash methods always send English, whatever the
     * caller's language.
     */
    public  static String                    English = "english";
    public  static String                     Arabic = "arabic";
    public  static String                  MEDIAPATH = "/eq/media/fonts/";

    /**
     * For example, this returns "Version Number: v1.0.7".
     */
    public static String versionNumber(){ return "Version Number: " + versionNumber;}

    public static void blinkTicketNumberOnCDU(int counterNumber, int ticketNumber, int color, String language) throws Throwable
    {
        // The default " 0001   " stays in place for 1, for 0 or a negative number, and for
        // anything above 9999, because the final else sets the same text again.
        String ticketNumberstr = " 0001   ";

        // Each branch writes one digit per %d using / and %, with leading zeros filling four
        // places. For example, 57 falls in the second branch and gives " 0057   ", and 1234 gives
        // " 1234   ".
        if(ticketNumber > 1 && ticketNumber <= 9)
            ticketNumberstr = String.format(" 000%d   ", ticketNumber );
        else if(ticketNumber > 9 && ticketNumber <= 99)
            ticketNumberstr = String.format(" 00%d%d   ", ticketNumber / 10, ticketNumber % 10 );
        else if(ticketNumber > 99 && ticketNumber <= 999)
            ticketNumberstr = String.format(" 0%d%d%d   ", ticketNumber / 100, (ticketNumber / 10) % 10, ticketNumber % 10);
        else if(ticketNumber > 999 && ticketNumber <= 9999)
            ticketNumberstr = String.format(" %d%d%d%d   ", ticketNumber / 1000, (ticketNumber / 100) % 10, (ticketNumber / 10) % 10 , ticketNumber % 10 );
        else
            ticketNumberstr = " 0001   ";

        // The three calls differ only in their last two numeric arguments: 0,1 for green, 1,0 for
        // red and 1,1 otherwise. The earlier arguments stay the same, and in this method they
        // differ from those of staticTicketNumberOnCDU.
        if(color == green){
           CDU.bar2000(counterNumber, ticketNumberstr, 0, 1, 0, 5, 0, 0, 1,language);
        }
        else if(color == red){
            CDU.bar2000(counterNumber, ticketNumberstr, 0, 1, 0, 5, 0, 1, 0,language);
        }
        else {
            CDU.bar2000(counterNumber, ticketNumberstr, 0, 1, 0, 5, 0, 1, 1,language);
        }
    }

    public static void blinkTicketNumberOnCDUwithPrefix (int counterNumber, char prefix, int prefixColor, int ticketNumber, int ticketNumberColor, String language) throws Throwable
    {
        // Same padding as the plain version, but the prefix character takes the place of the
        // leading space. For example, prefix 'A' with ticket 57 gives "A0057   ".
        String ticketNumberstr = prefix + "0001   ";

        if(ticketNumber > 1 && ticketNumber <= 9)
            ticketNumberstr = String.format(prefix + "000%d   ", ticketNumber );
        else if(ticketNumber > 9 && ticketNumber <= 99)
            ticketNumberstr = String.format(prefix + "00%d%d   ", ticketNumber / 10, ticketNumber % 10 );
        else if(ticketNumber > 99 && ticketNumber <= 999)
            ticketNumberstr = String.format(prefix + "0%d%d%d   ", ticketNumber / 100, (ticketNumber / 10) % 10, ticketNumber % 10);
        else if(ticketNumber > 999 && ticketNumber <= 9999)
            ticketNumberstr = String.format(prefix + "%d%d%d%d   ", ticketNumber / 1000, (ticketNumber / 100) % 10, (ticketNumber / 10) % 10 , ticketNumber % 10 );
        else
            ticketNumberstr = String.format(prefix + "0001   ");

            // Colors are not mapped here. ticketNumberColor and prefixColor go straight to the
            // prefix-aware overload.
            CDU.bar2000ForCDUPrefix(counterNumber, ticketNumberstr, 0, 1, 0, 5, 0, ticketNumberColor, prefixColor, language);
    }

    public static void staticTicketNumberOnCDU(int counterNumber, int ticketNumber, int color, String language) throws Throwable
    {
        String ticketNumberstr = " 0001   ";
        // Same padding rules as blinkTicketNumberOnCDU, so out-of-range tickets also show as 0001.
        if(ticketNumber > 1 && ticketNumber <= 9)
            ticketNumberstr = String.format(" 000%d   ", ticketNumber );
        else if(ticketNumber > 9 && ticketNumber <= 99)
            ticketNumberstr = String.format(" 00%d%d   ", ticketNumber / 10, ticketNumber % 10 );
        else if(ticketNumber > 99 && ticketNumber <= 999)
            ticketNumberstr = String.format(" 0%d%d%d   ", ticketNumber / 100, (ticketNumber / 10) % 10, ticketNumber % 10);
        else if(ticketNumber > 999 && ticketNumber <= 9999)
            ticketNumberstr = String.format(" %d%d%d%d   ", ticketNumber / 1000, (ticketNumber / 100) % 10, (ticketNumber / 10) % 10 , ticketNumber % 10 );
        else
            ticketNumberstr = " 0001   ";

        // Like the blink method, but with 0,0,0,0,1 in the middle argument positions instead of
        // 0,1,0,5,0. The color pair follows the same green, red, otherwise pattern.
        if(color == green){
            CDU.bar2000(counterNumber, ticketNumberstr, 0, 0, 0, 0, 1, 0, 1, language);
        }
        else if(color == red){
            CDU.bar2000(counterNumber, ticketNumberstr, 0, 0, 0, 0, 1, 1, 0, language);
        }
        else {
            CDU.bar2000(counterNumber, ticketNumberstr, 0, 0, 0, 0, 1, 1, 1, language);
        }
    }


    public static void staticTicketNumberOnCDUwithPrefix (int counterNumber, char prefix, int prefixColor, int ticketNumber, int ticketNumberColor, String language) throws Throwable
    {
        // The padding matches blinkTicketNumberOnCDUwithPrefix. Only the mode arguments in the
        // final call differ.
        String ticketNumberstr = prefix + "0001   ";

        if(ticketNumber > 1 && ticketNumber <= 9)
            ticketNumberstr = String.format(prefix + "000%d   ", ticketNumber );
        else if(ticketNumber > 9 && ticketNumber <= 99)
            ticketNumberstr = String.format(prefix + "00%d%d   ", ticketNumber / 10, ticketNumber % 10 );
        else if(ticketNumber > 99 && ticketNumber <= 999)
            ticketNumberstr = String.format(prefix + "0%d%d%d   ", ticketNumber / 100, (ticketNumber / 10) % 10, ticketNumber % 10);
        else if(ticketNumber > 999 && ticketNumber <= 9999)
            ticketNumberstr = String.format(prefix + "%d%d%d%d   ", ticketNumber / 1000, (ticketNumber / 100) % 10, (ticketNumber / 10) % 10 , ticketNumber % 10 );
        else
            ticketNumberstr = String.format(prefix + "0001   ");

        // The mode arguments 0,0,0,0,1 match those of staticTicketNumberOnCDU.
        CDU.bar2000ForCDUPrefix(counterNumber, ticketNumberstr, 0, 0, 0, 0, 1, ticketNumberColor, prefixColor, language);
    }

    /**
     * The text is sent as given, with no padding or length checks.
     */
    public static void staticTextOnCDU(int counterNumber, String textMessage, int color, String language) throws Throwable
    {
        // The mode arguments match staticTicketNumberOnCDU, so the same color pairs apply to free
        // text.
        if(color == green){
            CDU.bar2000(counterNumber, textMessage, 0, 0, 0, 0, 1, 0, 1,language);
        }
        else if(color == red){
            CDU.bar2000(counterNumber, textMessage, 0, 0, 0, 0, 1, 1, 0,language);
        }
        else {
            CDU.bar2000(counterNumber, textMessage, 0, 0, 0, 0, 1, 1, 1,language);
        }
    }

    /**
     * The mode arguments here are 1,1,0,0,0, and the color pairs follow the same three-way
     * pattern.
     */
    public static void scrollingTextOnCDU(int counterNumber, String textMessage, int color, String language) throws Throwable
    {
        // Only the last two arguments change with the color.
        if(color == green){
            CDU.bar2000(counterNumber, textMessage, 1, 1, 0, 0, 0, 0, 1,language);
        }
        else if(color == red){
            CDU.bar2000(counterNumber, textMessage, 1, 1, 0, 0, 0, 1, 0,language);
        }
        else {
            CDU.bar2000(counterNumber, textMessage, 1, 1, 0, 0, 0, 1, 1,language);
        }
    }


    /**
     * Sends six dashes in English. The mode arguments are 1,0,0,0,1, and the color pairs are the
     * same as in the other CDU methods.
     */
    public static void startingDashesOnCDU(int counterNumber, int color) throws Throwable
    {
        String textMessage = "------";
        if(color == green){
            CDU.bar2000(counterNumber, textMessage, 1, 0, 0, 0, 1, 0, 1,English);
        }
        else if(color == red){
            CDU.bar2000(counterNumber, textMessage, 1, 0, 0, 0, 1, 1, 0,English);
        }
        else {
            CDU.bar2000(counterNumber, textMessage, 1, 0, 0, 0, 1, 1, 1,English);
        }
    }

    /**
     * The string comes from messageStrmaker. The call uses the longer bar2000 overload, which
     * takes direction and three separate colors instead of one color pair.
     */
    public static void blinkTicketNumberOnBarSDU(int SDUid, int counterNumber, int counterNumberColor, int ticketNumber, int ticketNumberColor, int direction, char arrow, int arrowColor, String language) throws Throwable
    {
        String messageStr = messageStrmaker(counterNumber, ticketNumber, direction, arrow);
        // The mode arguments here are 0,0,5,2,255. The static and sliding variants below change
        // only these values.
        CDU.bar2000(SDUid, messageStr, 0, 0,  5, 2, 255, direction, counterNumberColor, ticketNumberColor, arrowColor, language);
    }

    /**
     * Same string as the blink variant, but with mode arguments 0,0,0,0,1.
     */
    public static void staticTicketNumberOnBarSDU(int SDUid, int counterNumber, int counterNumberColor, int ticketNumber, int ticketNumberColor, int direction, char arrow, int arrowColor, String language) throws Throwable
    {
        String messageStr = messageStrmaker(counterNumber, ticketNumber, direction, arrow);
        CDU.bar2000(SDUid, messageStr, 0, 0,  0, 0, 1, direction, counterNumberColor, ticketNumberColor, arrowColor, language);
    }

    /**
     * The sliding variant uses mode arguments 6,0,5,1,255. Apart from that it matches the blink
     * variant.
     */
    public static void slidingTicketNumberOnBarSDU(int SDUid, int counterNumber, int counterNumberColor, int ticketNumber, int ticketNumberColor, int direction, char arrow, int arrowColor, String language) throws Throwable
    {
        String messageStr = messageStrmaker(counterNumber, ticketNumber, direction, arrow);
        CDU.bar2000(SDUid, messageStr, 6, 0,  5, 1, 255, direction, counterNumberColor, ticketNumberColor, arrowColor, language);
    }

    /**
     * Identical in its arguments to scrollingTextOnCDU. SDUid simply takes the place of the
     * counter number as the first argument.
     */
    public static void scrollingTextOnBarSDU(int SDUid, String textMessage, int color, String language) throws Throwable
    {
        if(color == green){
            CDU.bar2000(SDUid, textMessage, 1, 1, 0, 0, 0, 0, 1,language);
        }
        else if(color == red){
            CDU.bar2000(SDUid, textMessage, 1, 1, 0, 0, 0, 1, 0,language);
        }
        else {
            CDU.bar2000(SDUid, textMessage, 1, 1, 0, 0, 0, 1, 1,language);
        }
    }

    /**
     * Sends eight dashes rather than the six used for the CDU, always with the English language
     * argument.
     */
    public static void startingDashesOnBarSDU(int SDUid, int color) throws Throwable
    {
        String textMessage ="--------";
        if(color == green){
            CDU.bar2000(SDUid, textMessage, 1, 0, 0, 0, 1, 0, 1,English);
        }
        else if(color == red){
            CDU.bar2000(SDUid, textMessage, 1, 0, 0, 0, 1, 1, 0,English);
        }
        else {
            CDU.bar2000(SDUid, textMessage, 1, 0, 0, 0, 1, 1, 1,English);
        }
    }

    /**
     * Sends the current ticket to SDUid and the previous ticket to SDUid + 30. Both use the same
     * colors, direction and arrow, and the same mode arguments 6,0,5,2,255.
     */
    public static void blinkTicketNumberOnTwoLineCubeSDU(int SDUid, int currentCounterNumber, int previousCounterNumber, int counterNumberColor, int currentTicketNumber, int previousTicketNumber, int ticketNumberColor, int direction, char arrow, int arrowColor, String language) throws Throwable
    {
        String messageStr = messageStrmaker(currentCounterNumber, currentTicketNumber, direction, arrow);
        CDU.bar2000(SDUid, messageStr, 6, 0, 5, 2, 255, direction, counterNumberColor, ticketNumberColor, arrowColor, language);
        // Waits 250 ms between the two writes, so the second line is sent only after this pause.
        // The calling thread is blocked for that time, and an interrupt ends the method with an
        // exception before the second line is sent.
        Thread.sleep(250);
        // the second line of the cube is addressed at SDUid + 30
        messageStr = messageStrmaker(previousCounterNumber, previousTicketNumber, direction, arrow);
        CDU.bar2000(SDUid+30, messageStr, 6, 0, 5, 2, 255, direction, counterNumberColor, ticketNumberColor, arrowColor, language);
    }

    /**
     * Writes only the current ticket, to SDUid alone, with the static mode arguments 0,0,0,0,1.
     * The second line of the cube is not changed.
     */
    public static void staticTicketNumberOnTwoLineCubeSDU(int SDUid, int currentCounterNumber, int counterNumberColor, int currentTicketNumber, int ticketNumberColor, int direction, char arrow, int arrowColor, String language) throws Throwable
    {
        String messageStr = messageStrmaker(currentCounterNumber, currentTicketNumber, direction, arrow);
        CDU.bar2000(SDUid, messageStr, 0, 0, 0, 0, 1, direction, counterNumberColor, ticketNumberColor, arrowColor, language);
    }

    /**
     * Builds an 8-character string: a four-digit ticket, a space, a two-digit counter and the
     * arrow. The arrow goes last when direction equals right and first otherwise.
     */
    private static String messageStrmaker(int counterNumber, int ticketNumber, int direction, char arrow)
    {
        // This default is returned unchanged, with no arrow, whenever counterNumber is outside
        // 1..99, whatever the ticket. For example, counter 0 always gives "0000 00 ".
        String messageStr = "0000 00 ";
        // Only an exact match with right (0) puts the arrow at the end. Every other direction
        // value takes the arrow-first branch.
        if(direction == right){

            // Tickets go through the same four-digit padding as the CDU methods, but the ranges
            // start at 1. Ticket 1 gives "0001" either way.
            if(ticketNumber > 0 && ticketNumber <= 9)
            {
                // Counters 1..9 get a leading zero. For example, ticket 57, counter 3 and arrow
                // '>' give "0057 03>".
                if(counterNumber > 0 && counterNumber <= 9)
                    messageStr = String.format("000%d 0%d%c", ticketNumber, counterNumber, arrow);
                else if(counterNumber > 9 && counterNumber <= 99)
                    messageStr = String.format("000%d %d%d%c", ticketNumber, counterNumber/10, counterNumber % 10, arrow);
            }
            else if(ticketNumber > 9 && ticketNumber <= 99)
            {
                if(counterNumber > 0 && counterNumber <= 9)
                    messageStr = String.format("00%d%d 0%d%c", ticketNumber / 10, ticketNumber % 10, counterNumber, arrow);
                else if(counterNumber > 9 && counterNumber <= 99)
                    messageStr = String.format("00%d%d %d%d%c", ticketNumber / 10, ticketNumber % 10, counterNumber/10, counterNumber % 10, arrow);
            }
            else if(ticketNumber > 99 && ticketNumber <= 999)
            {
                if(counterNumber > 0 && counterNumber <= 9)
                    messageStr = String.format("0%d%d%d 0%d%c", ticketNumber / 100, (ticketNumber / 10) % 10, ticketNumber % 10, counterNumber, arrow);
                else if(counterNumber > 9 && counterNumber <= 99)
                    messageStr = String.format("0%d%d%d %d%d%c", ticketNumber / 100, (ticketNumber / 10) % 10, ticketNumber % 10, counterNumber/10, counterNumber % 10, arrow);
            }
            else if(ticketNumber > 999 && ticketNumber <= 9999)
            {
                if(counterNumber > 0 && counterNumber <= 9)
                    messageStr = String.format("%d%d%d%d 0%d%c", ticketNumber / 1000, (ticketNumber / 100) % 10, (ticketNumber / 10) % 10, ticketNumber % 10, counterNumber, arrow);
                else if(counterNumber > 9 && counterNumber <= 99)
                    messageStr = String.format("%d%d%d%d %d%d%c", ticketNumber / 1000, (ticketNumber / 100) % 10, (ticketNumber / 10) % 10, ticketNumber % 10, counterNumber/10, counterNumber % 10, arrow);
            }
            else
            {
                // A ticket of 0 or less, or above 9999, becomes "0000" here, not "0001" as in the
                // CDU methods. For example, ticket 0 with counter 12 gives "0000 12" followed by
                // the arrow.
                if(counterNumber > 0 && counterNumber <= 9)
                    messageStr = String.format("0000 0%d%c", counterNumber, arrow);
                else if(counterNumber > 9 && counterNumber <= 99)
                    messageStr = String.format("0000 %d%d%c" , counterNumber/10, counterNumber % 10, arrow);
            }
        }
        else
        {
            // Mirror of the right-hand branch, with the arrow moved to the front. For example,
            // ticket 57, counter 3 and arrow '<' give "<0057 03".
            if(ticketNumber > 0 && ticketNumber <= 9)
            {
                // The counter ranges match the right-hand branch. Counters outside 1..99 leave the
                // default in place.
                if(counterNumber > 0 && counterNumber <= 9)
                    messageStr = String.format("%c000%d 0%d", arrow, ticketNumber, counterNumber);
                else if(counterNumber > 9 && counterNumber <= 99)
                    messageStr = String.format("%c000%d %d%d", arrow, ticketNumber, counterNumber/10, counterNumber % 10);
            }
            else if(ticketNumber > 9 && ticketNumber <= 99)
            {
                if(counterNumber > 0 && counterNumber <= 9)
                    messageStr = String.format("%c00%d%d 0%d", arrow, ticketNumber / 10, ticketNumber % 10, counterNumber);
                else if(counterNumber > 9 && counterNumber <= 99)
                    messageStr = String.format("%c00%d%d %d%d", arrow, ticketNumber / 10, ticketNumber % 10, counterNumber/10, counterNumber % 10);
            }
            else if(ticketNumber > 99 && ticketNumber <= 999)
            {
                if(counterNumber > 0 && counterNumber <= 9)
                    messageStr = String.format("%c0%d%d%d 0%d", arrow, ticketNumber / 100, (ticketNumber / 10) % 10, ticketNumber % 10, counterNumber);
                else if(counterNumber > 9 && counterNumber <= 99)
                    messageStr = String.format("%c0%d%d%d %d%d", arrow, ticketNumber / 100, (ticketNumber / 10) % 10, ticketNumber % 10, counterNumber/10, counterNumber % 10);
            }
            else if(ticketNumber > 999 && ticketNumber <= 9999)
            {
                if(counterNumber > 0 && counterNumber <= 9)
                    messageStr = String.format("%c%d%d%d%d 0%d", arrow, ticketNumber / 1000, (ticketNumber / 100) % 10, (ticketNumber / 10) % 10, ticketNumber % 10, counterNumber);
                else if(counterNumber > 9 && counterNumber <= 99)
                    messageStr = String.format("%c%d%d%d%d %d%d", arrow, ticketNumber / 1000, (ticketNumber / 100) % 10, (ticketNumber / 10) % 10, ticketNumber % 10, counterNumber/10, counterNumber % 10);
            }
            else
            {
                // Out-of-range tickets again give "0000" after the arrow. For example, arrow '<'
                // with counter 45 gives "<0000 45".
                if(counterNumber > 0 && counterNumber <= 9)
                    messageStr = String.format("%c0000 0%d", arrow, counterNumber);
                else if(counterNumber > 9 && counterNumber <= 99)
                    messageStr = String.format("%c0000 %d%d", arrow, counterNumber/10, counterNumber % 10);
            }
        }
        // The result is 8 characters for every counter in 1..99 and ticket in 0..9999. The default
        // is also 8 characters.
        return messageStr;
    }

}

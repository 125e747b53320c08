package sme.oelmann.sme_tools.helpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the module's replies and single bits.
 */
public class Parser {

    /**
     * Bit i of b, i = 0 is the most significant bit.
     */
    public static int getBit(byte b, int i) {
        // The shift sign-extends the byte, but & 1 keeps only the one bit: b = 0x80, i = 0 gives
        // 1.
        return (b >> (7 - i)) & 1;
    }

    /**
     * Hex text (as FileMaker.byteToHEXString makes it) back to text (UTF-8). Spaces and other
     * characters that are no hex digits are skipped; an odd last digit is dropped.
     */
    public static String convertHEXStringToASCII(String hex) {
        if(hex == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // -1 means no high digit is waiting. Two digits make one byte, so "4 1" gives 0x41, 'A',
        // as the space is skipped.
        int high = -1;
        for(int i = 0; i < hex.length(); i++) {
            int digit = Character.digit(hex.charAt(i), 16);
            if(digit == -1) {
                continue;
            }
            if(high == -1) {
                high = digit;
            } else {
                out.write((high << 4) | digit);
                high = -1;
            }
        }
        // Bytes that are no valid UTF-8 come out as the replacement character, not as an
        // exception.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    //+GMM: <firmware>,<revision>,<mode>
    public static String[] getGMMData(String text) {
        return getFields(text, "+GMM:");
    }

    //+PO_DATA: <flag>,<number of batches>
    public static String[] getPOCSAGData(String text) {
        return getFields(text, "+PO_DATA:");
    }

    //+PO_READ: <number of batches>,<batch number>,<hex of the batch>
    public static String[] getBatch(String text) {
        return getFields(text, "+PO_READ:");
    }

    //+BC_CONFIG: 1,<unsolicited>,<polarity>
    public static String[] getBeaconCfg(String text) {
        return getFields(text, "+BC_CONFIG:");
    }

    //+PO_CONFIG: <baud code>,<unsolicited>,<polarity>,<frequency in Hz>
    public static String[] getPOCSAGCfg(String text) {
        return getFields(text, "+PO_CONFIG:");
    }

    //+BC_DATA: <flag>,<increment>,<code>,<rssi>,<in/out>
    public static String[] getBeaconData(String text) {
        return getFields(text, "+BC_DATA:");
    }

    /**
     * The comma-separated fields (trimmed) after the first tag up to the end of its line; an
     * empty array when the tag is missing.
     */
    private static String[] getFields(String text, String tag) {
        // Only the first occurrence of the tag counts; a later reply with the same tag is ignored.
        int start = text.indexOf(tag);
        if(start == -1) {
            return new String[0];
        }
        start += tag.length();

        int end = start;
        // Stops at CR or LF, so the fields never run into the next reply line.
        while(end < text.length() && text.charAt(end) != '\r' && text.charAt(end) != '\n') {
            end++;
        }

        // Limit -1 keeps empty trailing fields: "1,," gives {"1", "", ""}, so the field positions
        // stay fixed.
        String[] fields = text.substring(start, end).split(",", -1);
        for(int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        return fields;
    }
}

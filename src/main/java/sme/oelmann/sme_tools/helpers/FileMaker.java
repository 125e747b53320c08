package sme.oelmann.sme_tools.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Files of the app (log files in the app folder), date/time strings and hex text.
 */
public class FileMaker {
    //app folder, ends with the separator; "" until createAppDir made it
    public static String dir = "";

    private static final String APP_FOLDER = "SME_Tools";
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Makes the app folder inside base and keeps its path in dir.
     */
    public static void createAppDir(String base) {
        File folder = new File(base + File.separator + APP_FOLDER);
        // If the folder can neither be found nor made, dir keeps its previous value.
        if(folder.isDirectory() || folder.mkdirs()) {
            dir = folder.getAbsolutePath() + File.separator;
        }
    }

    /**
     * Appends the text to the file (UTF-8); the file is made when missing.
     */
    public static void saveText(String text, String path) {
        // The file is opened with append set to true. An I/O error is only printed, so the caller
        // is not told.
        try(Writer writer = new OutputStreamWriter(new FileOutputStream(path, true), StandardCharsets.UTF_8)) {
            writer.write(text);
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    public static String normalizeDateString() {
        // A new formatter is made per call and none is shared, since SimpleDateFormat is not
        // thread-safe. The digits follow the device locale.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date());
    }

    public static String normalizeTimeString() {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    public static String normalizeDateTimeString() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Bytes as hex text: two lower-case digits each, one space apart ("0d 0a 2b").
     */
    public static String byteToHEXString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < bytes.length; i++) {
            // The space goes only between bytes, so an empty array gives "".
            if(i > 0) {
                sb.append(' ');
            }
            // Bytes are signed, so the mask is needed. For example, 0xff is -1, and -1 >> 4 is
            // still -1; & 0x0f turns it into 15, which prints as 'f'.
            sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]).append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * The string's bytes (UTF-8) as hex text, see byteToHEXString.
     */
    public static String stringToHEXString(String text) {
        return byteToHEXString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Files in dir whose names end with ending, sorted by name.
     */
    public static List<File> getListFiles(File dir, String ending) {
        List<File> list = new ArrayList<>();
        // listFiles() returns null when dir is not a directory or cannot be read; the result is
        // then an empty list.
        File[] files = dir.listFiles();
        if(files != null) {
            // Files compare by path string, so "10.log" sorts before "9.log".
            Arrays.sort(files);
            for(File file : files) {
                if(file.isFile() && file.getName().endsWith(ending)) {
                    list.add(file);
                }
            }
        }
        return list;
    }

    /**
     * Whole file as text (UTF-8).
     */
    public static String readFile(String path) throws IOException {
        try(InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Decoding happens once at the end, so a UTF-8 character split between 4096-byte reads
            // stays whole.
            while((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}

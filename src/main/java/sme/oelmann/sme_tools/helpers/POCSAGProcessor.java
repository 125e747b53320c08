/*
 * Decodes POCSAG pages and records them for the app. Hex text from a device is read in batches by
 * AT command replies in brHEXPOCSAGPROC, joined and turned into bytes. It is then fed four bytes
 * at a time through parsePOCSAG, which walks batches of 16 codewords, collects addresses into rics
 * and message bits into bitString, and writes readable lines to detailedInformation. Datagrams
 * from the data service (brSTA) skip the bit parsing and fill rics and message directly. Both
 * paths end in storeAndBroadcast, which filters, notifies, stores and broadcasts; the parser state
 * is static and shared, so prepareParser must run before each page.
 */
package sme.oelmann.sme_tools.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import sme.oelmann.sme_tools.OptionsActivity;
import sme.oelmann.sme_tools.POCSAGActivity;
import sme.oelmann.sme_tools.R;
import sme.oelmann.sme_tools.containers.OelmannDatagram;

/**
 * Each instance owns the two receivers registered in init and must be released with destroy; all
 * parser state lives in static fields shared by every instance.
 */
public class POCSAGProcessor {
    private Context context;
    /**
     * Checked only when the last device batch arrives: when false, batches are still read but not
     * decoded, while datagrams from brSTA are handled regardless.
     */
    public static boolean enabled = false;
    /**
     * detailedInformation is rebuilt by prepareParser for every page and holds readable lines per
     * frame; listSelectedRICs holds address filters as strings, and an empty list keeps every
     * page.
     */
    public static List<String> detailedInformation, listSelectedRICs;
    /**
     * Position in the codeword stream: codewordsCounter counts words since prepareParser,
     * frameCounter is 0 to 7 within the batch, batchCounter counts completed 16-word batches;
     * alarmType holds the last two-bit function value, -1 when none was read.
     */
    private static int codewordsCounter = 0, frameCounter = 0, batchCounter = 0, alarmType = -1;
    /**
     * True while bitString holds message bits not yet turned into text.
     */
    private static boolean collectingData = false;
    private static StringBuilder bitString;
    /**
     * Addresses of the current page, filled by the parser or from a datagram's destination.
     */
    public static List<Integer> rics;
    /**
     * Incremented once per stored page and wrapped back to 0 at 100000.
     */
    public static int globalCounter = 0;
    /**
     * Text of the last decoded message; each finished message overwrites it.
     */
    public static String message = "";

    /**
     * Registers receivers at once, so every instance must later be paired with destroy.
     */
    public POCSAGProcessor(Context context) {
        this.context = context;
        init();
    }

    private void init() {
        // A missing or empty preference gives null, which is replaced by an empty list so that
        // storeAndBroadcast does no filtering.
        listSelectedRICs = loadListFromSP("selectedRICsList");
        if(listSelectedRICs == null) {
            listSelectedRICs = new ArrayList<>();
        }
        new Configurator(context).configPOCSAGDecoder();

        // Device replies arrive as local broadcasts on action EXH.
        LocalBroadcastManager.getInstance(context).registerReceiver(brHEXPOCSAGPROC, new IntentFilter("EXH"));
        //only the data service, which holds the app's signature permission, may send pages
        context.registerReceiver(brSTA, new IntentFilter(context.getString(R.string.tag_service_to_apps)), "sme.oelmann.permission.SERVICE", null);
    }

    /**
     * Sends AT+PO=0 before unregistering both receivers; any exception raised inside the block is
     * caught and ignored.
     */
    public void destroy() {
        if(brHEXPOCSAGPROC != null) {
            try {
                sendCommand("AT+PO=0");
                LocalBroadcastManager.getInstance(context).unregisterReceiver(brHEXPOCSAGPROC);
                if(brSTA != null) {
                    context.unregisterReceiver(brSTA);
                }
            } catch(Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * Turns one accumulated hex dump into a page: line breaks, the OK status text, spaces and
     * commas are stripped (none of them are hex digits, so no payload is lost), then the rest is
     * converted to bytes. If any pair is not hex the conversion returns null and nothing is stored
     * or broadcast.
     */
    private void decode(String raw) {
        String cleaned = raw.replace("\n", "").replace("\r", "").replace("OK", "").replace(" ", "").replace(",", "");
        byte[] bytes = createPOCSAGByteArrayFromString(cleaned);
        if(bytes != null) {
            // Resets the static parser state; without it counters, rics and bitString would carry
            // over from the previous page.
            prepareParser();
            // Trailing bytes that do not fill a codeword are ignored: 10 bytes give codewords at
            // offsets 0 and 4, and bytes 8 and 9 are dropped.
            for(int i = 0; i <= (bytes.length - 4); i=i+4) {
                parsePOCSAG(new byte[]{bytes[i], bytes[i + 1], bytes[i + 2], bytes[i + 3]});
            }

            // Stores the cleaned hex rather than the input as received.
            storeAndBroadcast(cleaned);
        }
    }

    /**
     * Keeps or drops the page by listSelectedRICs, then notifies, appends one entry to each Memory
     * list and tells listeners via a SERVICE broadcast. The Memory lists are parallel: index i of
     * messages, dates, times, raw and rics belongs to the same page.
     */
    private void storeAndBroadcast(String raw) {
        boolean drop = false;
        if(listSelectedRICs.size() > 0) {
            List<String> sRICs = new ArrayList<>();
            for(Integer ric : rics) {
                sRICs.add(String.valueOf(ric));
            }
            // disjoint is true when no address matches: with filter [1234] a page for 1234 and
            // 5678 is kept, one for 5678 alone is dropped, and a page with no addresses is dropped
            // whenever a filter is set.
            drop = Collections.disjoint(sRICs, listSelectedRICs);
        }

        if(!drop) {
            notification();

            // An empty message still gets an entry, a placeholder string, so the parallel lists
            // stay aligned.
            if(message.length() > 0) {
                Memory.pocsagMessages.add(message);
            } else {
                Memory.pocsagMessages.add(context.getString(R.string.empty_message));
            }
            Memory.dates.add(FileMaker.normalizeDateString());
            Memory.times.add(FileMaker.normalizeTimeString());
            Memory.raw.add(raw);

            // Addresses are joined with a trailing space, so 1234 and 5678 give "1234 5678 ".
            StringBuilder ricsString = new StringBuilder();
            for(Integer ric : rics) {
                ricsString.append(String.valueOf(ric)).append(" ");
            }
            Memory.rics.add(ricsString.toString());

            String extra = "POCSAG_DECODED";
            // The check follows the add, so the 1000th page is cleared along with the rest and
            // listeners receive REMOVE_ALL instead of POCSAG_DECODED.
            if(Memory.pocsagMessages.size() >= 1000) {
                extra = "REMOVE_ALL";
                Memory.dates.clear();
                Memory.pocsagMessages.clear();
                Memory.times.clear();
                Memory.rics.clear();
                Memory.raw.clear();
            }

            globalCounter++;
            if(globalCounter >= 100000) {
                globalCounter = 0;
            }

            Intent intent = new Intent("SERVICE");
            intent.putExtra("SERVICE", extra);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Resets every static parser field and starts detailedInformation with the Batch 1 line. It
     * also creates bitString, detailedInformation and rics, so parsePOCSAG and saveDetails cannot
     * run before its first call.
     */
    public static void prepareParser() {
        collectingData = false;
        codewordsCounter = 0;
        frameCounter = 0;
        batchCounter = 0;
        alarmType = -1;
        bitString = new StringBuilder("");
        detailedInformation = new ArrayList<>();
        message = "";
        rics = new ArrayList<>();

        saveDetails("Batch " + String.valueOf(batchCounter + 1));
    }

    /**
     * Handles one 4-byte codeword by its position: the first two words since prepareParser go to
     * checkFirstFrame, later ones become addresses, message bits or idle markers. Words must
     * arrive in stream order, because frame and batch numbers are derived only from the count of
     * calls.
     */
    public static void parsePOCSAG(byte[] codeword) {
        boolean idle = checkIDLE(codeword);

        // codewordsCounter is not reset per batch, so only the first two words of the whole input
        // take the checkFirstFrame path, not frame 0 of later batches.
        if(codewordsCounter != 0 && codewordsCounter != 1) {
            if(!idle) {
                // A 0 from Parser.getBit at index 0 of the first byte marks an address word;
                // anything else goes to collectData.
                if(Parser.getBit(codeword[0], 0) == 0) {
                    // A new address ends any message in progress, so its collected bits are turned
                    // into text first.
                    if(collectingData) {
                        message = parsePOCSAGString(bitString);
                    }
                    // ByteBuffer reads the four bytes big-endian by default. In the next line the
                    // mask clears the top bit and the shift keeps bits 30 to 13; times 8 plus the
                    // frame number gives the address, so 100 read in frame 3 gives 803.
                    int result = ByteBuffer.wrap(codeword).getInt();
                    //Adresse kommt in der Nachricht achtfach vor mit 8 aufeinanderfolgenden Frame Nummern aufsteigend
                    int RIC = (((result & 2147483647) >> 13) * 8) + frameCounter;
                    // Bits 12 and 11 give a value from 0 to 3: low 13 bits of 0x1800 give 3,
                    // logged as D.
                    alarmType = (result & 8191) >> 11;
                    rics.add(RIC);
                    saveDetails("Frame " + String.valueOf(frameCounter) + " RIC " + String.valueOf(RIC));
                    saveDetails("Fkt.-Adr. " + getAlarmType(alarmType));
                } else {
                    collectData(codeword);
                }
            } else {
                // An idle word also ends a message in progress.
                if(collectingData) {
                    message = parsePOCSAGString(bitString);
                }
                saveDetails("Frame " + String.valueOf(frameCounter) + " ** IDLE **");
            }
        } else {
            if(!idle) {
                checkFirstFrame(codewordsCounter, codeword);
            } else {
                saveDetails("Frame " + String.valueOf(frameCounter) + " ** IDLE **");
            }
        }

        // Every 16 words close a batch. frameCounter is half the word count minus 8 per closed
        // batch: after 15 words it is 7, after 16 or 17 it is 0 in the next batch, so each frame
        // spans two codewords.
        codewordsCounter++;
        if(codewordsCounter % 16 == 0) {
            batchCounter++;
            saveDetails("Batch " + String.valueOf(batchCounter + 1));
        }
        frameCounter = (codewordsCounter / 2) - (batchCounter * 8);
    }

    /**
     * True only for an exact match with this four-byte pattern, which the parser logs as IDLE.
     */
    private static boolean checkIDLE(byte[] codeword) {
        byte[] preparedPOCSAGIDLE = {0x7A, (byte) 0x89, (byte) 0xC1, (byte) 0x97};
        return Arrays.equals(codeword, preparedPOCSAGIDLE);
    }

    /**
     * Interprets the first two codewords (part 0 or 1) by OptionsActivity.pocsagType; a type
     * matching no case logs nothing. Unlike later words, part 0 is decoded without checking the
     * flag bit.
     */
    private static void checkFirstFrame(int part, byte[] codeword) {
        switch(part) {
            case 0:
                switch(OptionsActivity.pocsagType) {
                    // Word 0 is read as an address in frame 0, so no frame number is added.
                    case OptionsActivity.PT_STANDARD://admin rics
                        int result = ByteBuffer.wrap(codeword).getInt();
                        int RIC = ((result & 2147483647) >> 13) * 8;//Adresse kommt in der Nachricht achtfach vor mit 8 aufeinanderfolgenden Frame Nummern aufsteigend
                        alarmType = (result & 8191) >> 11;
                        rics.add(RIC);
                        saveDetails("Frame " + String.valueOf(frameCounter) + " RIC " + String.valueOf(RIC));
                        saveDetails("Fkt.-Adr. " + getAlarmType(alarmType));
                        break;
                    // The system address is only logged: it is not added to rics, so it plays no
                    // part in filtering, and alarmType keeps its previous value.
                    case OptionsActivity.PT_OELMANN://system/DAU rics
                        result = ByteBuffer.wrap(codeword).getInt();
                        int systemRIC = ((result & 2147483647) >> 13) * 8;//Adresse kommt in der Nachricht achtfach vor mit 8 aufeinanderfolgenden Frame Nummern aufsteigend
                        int FKT = (result & 8191) >> 11;
                        saveDetails("Frame " + String.valueOf(frameCounter) + " SYS RIC " + String.valueOf(systemRIC));
                        saveDetails("Fkt.-Adr. " + getAlarmType(FKT));
                        break;
                    case OptionsActivity.PT_HEX:// no rics, just hex
                        saveDetails("Frame " + String.valueOf(frameCounter) + " HEX data " + FileMaker.byteToHEXString(codeword));
                        break;
                }
                break;
            case 1:
                switch(OptionsActivity.pocsagType) {
                    case OptionsActivity.PT_STANDARD://admin rics
                        // collectData still checks the flag bit, so a word 1 without it adds no
                        // bits.
                        collectData(codeword);
                        break;
                    case OptionsActivity.PT_OELMANN://system/DAU rics
                        // Fields from the big-endian int: DAU_ID is bits 30 to 21 (0 to 1023),
                        // control is bits 20 to 16 and DAU_Block bits 15 to 11 (0 to 31 each).
                        int result = ByteBuffer.wrap(codeword).getInt();
                        int DAU_ID = (result & 2147483647) >> 21;
                        int control = (result & 2097151) >> 16;
                        int DAU_Block = (result & 65535) >> 11;
                        saveDetails("Frame " + String.valueOf(frameCounter) + " DAU-ID " + String.valueOf(DAU_ID));
                        saveDetails("Steuerung " + String.valueOf(control));
                        saveDetails("DAU-Block " + String.valueOf(DAU_Block));
                        break;
                    case OptionsActivity.PT_HEX:// no rics, just hex
                        saveDetails("Frame " + String.valueOf(frameCounter) + " HEX data " + FileMaker.byteToHEXString(codeword));
                        break;
                }
                break;
        }
    }

    /**
     * Requires prepareParser to have created detailedInformation.
     */
    private static void saveDetails(String details) {
        detailedInformation.add(details);
    }

    /**
     * Appends 20 bits per data word, in the order Parser.getBit gives them: indices 1 to 7 of byte
     * 0, 0 to 7 of byte 1 and 0 to 4 of byte 2; index 0 of byte 0 is the flag itself, and byte 3
     * and the rest of byte 2 are left out. Bits keep accumulating across words until an address or
     * idle word calls parsePOCSAGString.
     */
    private static void collectData(byte[] codeword) {
        if(Parser.getBit(codeword[0], 0) == 1) {
            collectingData = true;
            int counter = 1;
            while(counter < 8) {
                bitString.append(String.valueOf(Parser.getBit(codeword[0], counter)));
                counter++;
            }
            counter = 0;
            while(counter < 8) {
                bitString.append(String.valueOf(Parser.getBit(codeword[1], counter)));
                counter++;
            }
            counter = 0;
            while(counter < 5) {
                bitString.append(String.valueOf(Parser.getBit(codeword[2], counter)));
                counter++;
            }

            saveDetails("Frame " + String.valueOf(frameCounter) + " ..... ");
        }
    }

    /**
     * Cuts the bits into 7-bit groups, each written with its first bit least significant, hence
     * the reverse: "0100001" becomes 1000010 = 66, the letter B. Leftover bits are dropped, so two
     * words of 40 bits give 5 characters. It also clears collectingData and bitString so the next
     * message starts empty.
     */
    private static String parsePOCSAGString(StringBuilder bits) {
        StringBuilder decodedString = new StringBuilder();
        for (int i = 0; i <= bits.length() - 7; i+=7) {
            String bs = bits.substring(i, i + 7);
            int asciiCode = Integer.parseInt(new StringBuilder(bs).reverse().toString(), 2);
            decodedString.append(Character.toString((char) (asciiCode)));
        }
        saveDetails("Message: " + decodedString);
        collectingData = false;
        bitString = new StringBuilder("");
        return decodedString.toString();
    }

    /**
     * Reads pairs of hex digits after removing whitespace; an odd final digit is ignored and any
     * invalid pair makes the whole result null.
     */
    public static byte[] createPOCSAGByteArrayFromString(String hex) {
        String s = hex.replaceAll("\\s+", "");
        int i = 0;
        List<Byte> listByte = new ArrayList<>();
        byte[] byteArray;
        while(i <= s.length() - 2) {
            String sByte = s.substring(i, i + 2);
            try {
                // Parsing as a short lets values up to FF fit before the cast folds them into a
                // signed byte, so FF gives -1; the 00 prefix makes a pair with a sign, such as -1,
                // fail instead of parsing as a negative number.
                byte b = (byte) Short.parseShort("00" + sByte, 16);
                listByte.add(b);
            } catch(NumberFormatException nfe) {
                nfe.printStackTrace();
                return null;
            }
            i += 2;
        }
        byteArray = new byte[listByte.size()];
        for(int j = 0; j < byteArray.length; j++) {
            byteArray[j] = listByte.get(j);
        }
        return byteArray;
    }

    /**
     * Maps the two-bit function value to A to D; the callers' extraction only yields 0 to 3, and
     * any other value gives an empty string.
     */
    private static String getAlarmType(int value) {
        String alarmName;
        switch(value) {
            case 0:
                alarmName = "A";
                break;
            case 1:
                alarmName = "B";
                break;
            case 2:
                alarmName = "C";
                break;
            case 3:
                alarmName = "D";
                break;
            default:
                alarmName = "";
                break;
        }
        return alarmName;
    }

    /**
     * Reads a message dump from the device in batches: a +PO_DATA reply announces the batch count,
     * each +PO_READ reply carries one batch, and the joined payload is decoded after the last one.
     * lastBatch, requestedBatch and veryRawPOCSAG persist between broadcasts to track the
     * sequence.
     */
    private BroadcastReceiver brHEXPOCSAGPROC = new BroadcastReceiver() {
        private int lastBatch = 0, requestedBatch = 0;
        private String veryRawPOCSAG = "";

        @Override
        public void onReceive(Context context, Intent intent) {
            String rawString = intent.getStringExtra("EXH");
            String convertedString = Parser.convertHEXStringToASCII(rawString);

            if(convertedString.contains("+PO_DATA")) {
                String[] data = Parser.getPOCSAGData(convertedString);
                int batchesCount = 0;
                try {
                    batchesCount = Integer.parseInt(data[1]);
                } catch(NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                // A count that fails to parse stays 0 and the announcement is ignored. For a count
                // of 3, lastBatch is 2 and batches 0, 1 and 2 are requested one reply at a time.
                if(batchesCount > 0) {
                    lastBatch = batchesCount - 1;
                    requestedBatch = 0;
                    // Clears leftovers from a previous read before requesting batch 0.
                    veryRawPOCSAG = "";
                    sendCommand("AT+PO_READ=0");
                }
            } else if(convertedString.contains("+PO_READ")) {
                String[] batch = Parser.getBatch(convertedString);
                int currentBatchNum = -1;
                try {
                    currentBatchNum = Integer.parseInt(batch[1]);
                } catch(NumberFormatException nfe) {
                    nfe.printStackTrace();
                }

                // Replies whose batch number does not parse are ignored.
                if(currentBatchNum != -1) {
                    veryRawPOCSAG = veryRawPOCSAG + batch[2];

                    // The next request is requestedBatch plus one, not the reply's number plus
                    // one, so replies are expected in the order they were requested.
                    if(currentBatchNum < lastBatch) {
                        requestedBatch++;
                        sendCommand("AT+PO_READ=" + String.valueOf(requestedBatch));
                    } else if(currentBatchNum == lastBatch) {
                        // AT+PO=1 is sent even when decoding is disabled; veryRawPOCSAG is not
                        // cleared here but at the next +PO_DATA.
                        sendCommand("AT+PO=1");
                        if(POCSAGProcessor.enabled) {
                            decode(veryRawPOCSAG);
                        }
                    }
                }
            } else if(convertedString.contains("+CME_ERROR: 4")) {
                // Error code 4 is answered with the same AT+PO=0 then AT+PO=1 pair that is sent
                // elsewhere in this class.
                sendCommand("AT+PO=0");
                sendCommand("AT+PO=1");//reset
            }
        }
    };

    /**
     * Handles datagrams from the data service. The text is read as XStream XML only if it mentions
     * OelmannDatagram, and only datagrams whose signal is POCSAG are stored, after which the XML
     * is rebroadcast as hex on HEX.
     */
    private BroadcastReceiver brSTA = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedFromService = intent.getStringExtra(context.getString(R.string.tag_service_to_apps));
            if(receivedFromService.contains("OelmannDatagram")) {
                // XStream starts from no permitted types, and this list adds nulls, primitives,
                // String, collections, maps and everything in the datagram's package and its
                // subpackages; XStream rejects XML naming any other type with an exception.
                XStream xstream = new XStream();
                xstream.addPermission(NoTypePermission.NONE);
                xstream.addPermission(NullPermission.NULL);
                xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
                xstream.allowTypes(new Class[]{String.class});
                xstream.allowTypeHierarchy(Collection.class);
                xstream.allowTypeHierarchy(Map.class);
                xstream.allowTypesByWildcard(new String[]{OelmannDatagram.class.getPackage().getName() + ".**"});
                // Lets the XML use the short element name OelmannDatagram for the class.
                xstream.alias("OelmannDatagram", OelmannDatagram.class);
                OelmannDatagram oelmannDatagram = (OelmannDatagram) xstream.fromXML(receivedFromService);
                if(oelmannDatagram.getType().getSignal().equals("POCSAG")) {//POCSAG
                    getPOCSAGFromDatagram(oelmannDatagram);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("HEX").putExtra("HEX", FileMaker.stringToHEXString(receivedFromService)));
                }
            }
        }
    };

    /**
     * Builds a page straight from a datagram, so after the reset detailedInformation holds only
     * the Batch 1 line. The destination is a comma-separated list; entries that are not plain
     * integers are skipped, so "1234,abc,5678" yields 1234 and 5678, and " 5678" with a space is
     * skipped too. The raw field is stored as an empty string.
     */
    private void getPOCSAGFromDatagram(OelmannDatagram oelmannDatagram) {
        prepareParser();

        String dtg_rics = oelmannDatagram.getDestination();
        message = oelmannDatagram.getMessage().getContent();
        String[] sa_rics = dtg_rics.split(",");
        for(String sa : sa_rics) {
            try {
                rics.add(Integer.parseInt(sa));
            } catch(NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }

        storeAndBroadcast("");
    }

    /**
     * Splits a comma-separated preference, trimming whitespace around commas: "12, 34" gives 12
     * and 34. The LinkedList copy can grow and shrink, unlike the fixed-size list from
     * Arrays.asList. An absent or empty value returns null.
     */
    private List<String> loadListFromSP(String KEY) {
        List<String> list;
        String str = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, "");
        if(str.length() > 0) {
            list = new LinkedList<>(Arrays.asList(str.split("\\s*,\\s*")));
        } else {
            list = null;
        }
        return list;
    }

    /**
     * Posts the new-page notification, which opens POCSAGActivity; when the pocsagSound preference
     * is on (its default) it also sets the notification and music stream volumes and plays the
     * chosen sound. It always uses notification id 0, so a new page replaces the previous
     * notification.
     */
    private void notification() {
        Player player = null;
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pocsag);
        Notification.Builder builder = new Notification.Builder(context);
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before this one is
        // created.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, POCSAGActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setSmallIcon(R.drawable.pocsag)
                .setLargeIcon(bitmap)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.new_pocsag))
                .setContentText(context.getString(R.string.message_received));
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();

        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pocsagSound", true)) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // maxVol is stored as a string and must be numeric for parseInt. Known values map to
            // volume indexes 10 to 1, 20 to 3, 30 to 5, 50 to 8 and 100 to 15; any other number
            // gives 5.
            int valueFromPrefs = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("maxVol", "30"));
            int value;
            switch(valueFromPrefs) {
                case 10:
                    value = 1;
                    break;
                case 20:
                    value = 3;
                    break;
                case 30:
                    value = 5;
                    break;
                case 50:
                    value = 8;
                    break;
                case 100:
                    value = 15;
                    break;
                default:
                    value = 5;
            }
            if(audioManager != null) {
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, value, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
            }

            // loudSound picks the same raw resource for the notification sound and for Player.
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("loudSound", false)) {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.alarm_beep);
                player = new Player(context, R.raw.alarm_beep);
            } else {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.pocsag_received);
                player = new Player(context, R.raw.pocsag_received);
            }
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null) {
            notificationManager.notify(0, notification);
        }
        if(player != null) {
            //plays once, then frees its MediaPlayer
            player.play();
        }
    }

    /**
     * Writes cmd plus a newline to the port through PortUtil, then announces it on the SERVICE
     * broadcast with a CMD: prefix.
     */
    private void sendCommand(String cmd) {
        Intent intent = new Intent("SERVICE");
        intent.putExtra("SERVICE", "CMD: " + cmd);

        // getBytes uses the platform default charset; the commands sent here are ASCII.
        byte[] data = (cmd + "\n").getBytes();
        PortUtil.sendBytes(data);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Feeds the last entry of messageSet through decode, which takes it through the same parsing,
     * filtering, notification and storage as a device read.
     */
    public void testMsg() {
        String tm0 = "4B 5A 07 8081 60 04 F87A 89 C1 97 7A 89 C1 97 7A 89 C1 97 7A 89 C1 977A 89 C1 97 7A 89 C1 97 7A 89 C1 97 7A 89 C1 977A 89 C1 97 7A 89 C1 97 7A 89 C1 97 7A 89 C1 9700 49 83 95F9 A6 6D 4FED C3 74 14E0 8A D5 85BC E5 C3 2895 9A 7E F09F 3C 3B E5E7 4C 10 5F96 ED 1E 69A3 41 B6 FD8A 23 F1 8AFA 69 CD A7BA FA F2 72AF D8 7E 00BF 61 45 58C3 CE 4B EFD9 F3 17 54EA F5 9B E4B3 FB EF 4CC2 89 E5 8FBF 1B 74 3DC6 EE D8 48D8 50 04 D97A 89 C1 97 7A 89 C1 97 7A 89 C1 97 7A 89 C1 977A 89 C1 97 7A 89 C1 97 7A 89 C1 97 7A 89 C1 977A 89 C1 97 7A 89 C1 97 7A 89 C1 97";
        String tm1 = "4B5A0780816004F87A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C19700498395F9A66D4FEDC37414EEC155EA9374F219D974FFF8EDDCBED5D60B8DFADB462783C14BCEC6E0A187BEAE34D59EBDB86B85EC163C55F76C3E0AC3773AEBC1779784E5C5879DAA63C8C4BD3779D89E5B794AA60A999C8F0F4B8FD3CBA68BEEF1D58EB052D83AD822E772AE982C02C7EED9EBDBAEED62E5E386BCE5E5FE31B779C3B694B7607FCEBE71E3AE9E7CB08286EE7AC982CF3CE5D3F88FB77CC4779238793D8F5F378ECFEEBFCEBB260FE0BDB30319DE68DB799041D7A3BFB27437DF197D7497EDDAD48286EE7AC982CF3CFECDD5E6F2F2F870DBB040BECE9B791FA66FDF6487B74D22DD977333D6147C729A66EFB6DC376963EC151364B74F5EB8974FECECDDCBD614E0B8D8D3B462437294BCE5C28A182CE8E34D3C13DB86E82AC163F0C7F6C3C13BB773C2E497796294DC582EC9A63CB9CED3779D96E5B7A128E0A98DCBF0F4D3C5BCBA6FD2EF1D33C8852DDA71822E2994E982C034FEEDDADBBAEEE3A0DE386266DE5FB409F79C1420CB764D42EBE72BA3E9E786CCA86EC8E6982CE0AEDD3FB4DDF7CC1063A387891FF5F34D6AFEEBBFF3B260BD1DDB305AA3E68D9177841D3E51FB275ED2F1979451FEDD8204A86EC8E6982CFD0BECDD7641AF2FDED9BB0448F1E9B7A463E6FD87ACFB74DB8AD97745AA7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197";
        String tm2 = "4B 5A 07 8081 60 04 F800 49 A5 79F9 A6 6D 4FED C3 74 14E0 8A D5 85BC E5 C3 2895 9A 7E F09F 3C 3B E5E7 4C 10 5F96 ED 1E 69B3 41 B1 798A 23 F1 8AFA 69 CD A7BA FA F2 72AF D8 7E 00BF 61 45 58C3 CE 4B EFD9 F3 17 54EA F5 9B E4B3 FB EF 4CC2 89 E5 8FBF 1B 74 3DC6 EE D8 48D8 50 04 D97A 89 C1 97 7A 89 C1 97 7A 89 C1 97 7A 89 C1 977A 89 C1 97 7A 89 C1 97 7A 89 C1 97";
        String tm3 = "4B 5A 07 8081 60 04 F87A 89 C1 97 7A 89 C1 97 7A 89 C1 97 7A 89 C1 9700 49 AB AAF9 A6 6D 4FED C3 74 14E0 8A D5 85BC E5 C3 2895 9A 7E F09F 3C 3B E5E7 4C 10 5F96 ED 1E 69AB 21 B7 0D8A 23 F18AFA69CDA7BAFAF272AFD87E00BF614558C3CE4BEFD9F31754EAF59BE4B3FBEF4CC289E58FBF1B743DC6EED848D85004D97A 89 C1 97 7A 89 C1 97 7A 89 C1 97";
        String tm4 = "4B 5A 07 8081 60 04 F87A 89 C1 97 7A 89 C1 97 7A 89 C1 977A 89 C1 97 7A 89 C1 97 7A 89 C1 9700 49 B6 0FF9A66D4FEDC37414E08AD585BCE5C328959A7EF09F3C3BE5E74C105F96ED1E699B61B28E8A23F18AFA69CDA7BAFAF272AFD87E00BF614558C3CE4BEFD9F31754EAF59BE4B3FBEF4CC289E58FBF1B743DC6EED848D85004D97A89C197";
        String tm5 = "4B 5A 07 8081 60 04 F87A 89 C1 97 7A 89 C1 97 7A 89 C1 97 7A 89 C1 977A 89 C1 97 7A 89 C1 97 7A 89 C1 97 7A 89 C1 9700 49 B8 DCF9 A6 6D 4FED C3 74 14E0 8A D5 85BC E5 C3 28959A7EF09F3C3BE5E74C105F96ED1E69BB11B6F88A23F18AFA69CDA7BAFAF272AFD87E00BF614558C3CE4BEFD9F31754EAF59BE4B3FBEF4CC289E58FBF1B743DC6EED848D85004D97A89C197 7A89C197 7A89C197 7A89C1977A89C197 7A89C197 7A89C197 7A89C1977A89C197 7A89C197 7A89C197 7A89C1977A89C197 7A89C197 7A89C197";
        String test = "7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197OK7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197";
        String tme0 = "7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1970049839595A79814CBDA2F6EB4C7948DF0417534AB64CB529800032F7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197";
        String tme1 = "2328067595A79814CBDA2F6EB4C7948DF0417534AB64CB529800032F7A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197";
        String tm6 = "33A2E4E980C0030D0049A57995A79814CB820967B078D65594A095519D3961CF8BCD34D4B76E1EA7BB7605707A89C1977A89C1977A89C1970049839595A79814CB820967B078D65594A095519D3961CF8BCD34D4B76E1EA7BB7605700049A57995A79814CB820967B078D65594A095519D3961CF8BCD34D4B76E1EA7BB7605707A89C1977A89C1977A89C1977A89C1970049A57995A79814CB820967B078D65594A095519D3961CF8BCD34D4B76E1EA7BB7605707A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1970049A57995A79814CB820967B078D65594A095519D3961CF8BCD34D4B76E1EA7BB7605707A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1970049A57995A79814CB820967B078D65594A095519D3961CF8BCD34D4B76E1EA7BB7605707A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C1977A89C197";

        String holland1 = "7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,0C4485B9,E3F6E81ACBA7F11F,E6CDD1A0,B474D141,BCBC61CE,ACB8207A,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197";
        String holland2 = "7A8DC197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,0C4485B9,E3F6E81ACBA7F11F,E6CDD1A0,B474D141,BCBC61CE,ACB8207A,7A89C197,7A89C197,7A8DC197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197";
        String holland3 = "7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,0C4485B9,E3F6E81ACBA7F11F,E6CDD1A0,B474D141,BCBC61CE,ACB8207A,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197";
        String holland4 = "7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,0C4485B9,E3F6E81ACBA7F11F,E6CDD1A0,B474D140,BCBC61CE,ACB8207A,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197,7A89C197";

        String[] messageSet = {tm0, tm1, tm2, tm3, tm4, tm5, test, tme0, tme1, tm6, holland1, holland2, holland3, holland4};
        decode(messageSet[(messageSet.length - 1)]);
    }
}

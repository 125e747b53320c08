// Stand-in for a host that is not rebuilt: the radio module (a device) on the serial line.
// It speaks the module's side of the AT protocol from its own state (mode, beacon and POCSAG
// configuration, reception on/off, the pages and the beacon it is given) and encodes pages as
// real POCSAG codewords. The app reaches it through a pseudo-terminal pair made by socat:
// the module holds /dev/ttyMT0, the app opens /dev/ttyMT1.

package sme.oelmann.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class RadioModule {
    public static final String MODULE_PORT = "/dev/ttyMT0";
    public static final String APP_PORT = "/dev/ttyMT1";

    static final int IDLE = 0x7A89C197;
    private static final int BCH_POLY = 0x769; // x^10+x^9+x^8+x^6+x^5+x^3+1
    private static final int FUNCTION = 0; // "A", as in the app's own sample pages
    private static final long QUIET_MS = 150;  // gap before an unsolicited line, so it arrives alone

    private final int mode;
    private final String firmware = "1.07", revision = "3";
    private String bcConfig = "1,1,0", poConfig = "1,1,1,465970000";

    // POCSAG reception: queued pages (their codewords), the head is the one announced and read
    private final Deque<int[]> pages = new ArrayDeque<>();
    private boolean reception = true, announced = false, lastBatchRead = false, heard = false;

    // the beacon heard now (null: none) and how many +BC_DATA lines were given for it
    private String beaconCode = null;
    private int beaconRSSI = 0, beaconIncrement = 0;
    private boolean beaconIn = false;

    private final List<String> commands = new ArrayList<>();
    private final Object out = new Object();
    private long lastTraffic = 0;

    private Process socat;
    private RandomAccessFile port;
    private Thread reader;
    private ExecutorService unsolicited;
    private volatile boolean running = false;

    public RadioModule(int mode) {
        this.mode = mode;
    }

    // start with a configuration other than the defaults, e.g. "1,1,1" and "2,1,0,466000000"
    public synchronized void configure(String bcConfig, String poConfig) {
        if (!validBC(bcConfig) || !validPO(poConfig)) {
            throw new IllegalArgumentException("bad config " + bcConfig + " / " + poConfig);
        }
        this.bcConfig = bcConfig;
        this.poConfig = poConfig;
    }

    public void start() throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder("socat", "-d", "-d",
                "pty,raw,echo=0,link=" + MODULE_PORT, "pty,raw,echo=0,link=" + APP_PORT);
        pb.redirectErrorStream(true);
        socat = pb.start();

        // socat tells when both ptys and their links are made; its output is drained afterwards
        final CountDownLatch ready = new CountDownLatch(1);
        final BufferedReader log = new BufferedReader(new InputStreamReader(socat.getInputStream()));
        Thread drain = new Thread(() -> {
            try {
                String line;
                while ((line = log.readLine()) != null) {
                    if (line.contains("starting data transfer loop")) {
                        ready.countDown();
                    }
                }
            } catch (IOException e) {
                // socat ended
            }
        }, "socat-log");
        drain.setDaemon(true);
        drain.start();

        if (!ready.await(5, TimeUnit.SECONDS) || !new File(MODULE_PORT).exists() || !new File(APP_PORT).exists()) {
            socat.destroy();
            throw new IOException("socat did not make " + MODULE_PORT + " and " + APP_PORT);
        }

        port = new RandomAccessFile(MODULE_PORT, "rw");
        unsolicited = Executors.newSingleThreadExecutor();
        running = true;
        reader = new Thread(this::readCommands, "radio-module");
        reader.setDaemon(true);
        reader.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        if (unsolicited != null) {
            unsolicited.shutdownNow();
        }
        if (socat != null) {
            socat.destroy();
            socat.waitFor(5, TimeUnit.SECONDS);
        }
        try {
            if (port != null) {
                port.close();
            }
        } catch (IOException e) {
            // already gone
        }
        if (reader != null) {
            reader.join(2000);
        }
    }

    // queue a page; it is announced when reception is on and no other page is being read
    public void page(int ric, String text) {
        int[] codewords = encode(ric, text);
        synchronized (this) {
            pages.add(codewords);
        }
        later(this::announce);
    }

    // the beacon heard from now on (code null: none); sent once unsolicited when BC unsol is 1
    public void beacon(String code, int rssi, boolean in) {
        synchronized (this) {
            beaconCode = code;
            beaconRSSI = rssi;
            beaconIn = in;
            beaconIncrement = 0;
        }
        later(() -> {
            synchronized (this) {
                if (heard && beaconCode != null && mode != 2 && bcConfig.split(",")[1].equals("1")) {
                    send(beaconData());
                }
            }
        });
    }

    public List<String> commands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    private void readCommands() {
        byte[] buf = new byte[256];
        StringBuilder line = new StringBuilder();
        try {
            int n;
            while (running && (n = port.read(buf)) > 0) {
                for (int i = 0; i < n; i++) {
                    char c = (char) (buf[i] & 0xFF);
                    if (c == '\n') {
                        String cmd = line.toString().trim();
                        line.setLength(0);
                        if (cmd.length() > 0) {
                            synchronized (commands) {
                                commands.add(cmd);
                            }
                            answer(cmd);
                        }
                    } else {
                        line.append(c);
                    }
                }
            }
        } catch (IOException e) {
            // the port went away (stop)
        }
    }

    private synchronized void answer(String cmd) {
        synchronized (out) {
            lastTraffic = System.currentTimeMillis();
        }
        if (cmd.equals("ATZ")) {
            // restart: reception on, a page being read starts over; the config is kept
            reception = true;
            announced = false;
            lastBatchRead = false;
            send("OK");
            later(() -> send("+PWRON:"));
            later(this::announce);
        } else if (cmd.equals("AT+GMM?")) {
            send("+GMM: " + firmware + "," + revision + "," + mode, "OK");
        } else if (cmd.equals("AT+BC_CONFIG?")) {
            send("+BC_CONFIG: " + bcConfig, "OK");
        } else if (cmd.startsWith("AT+BC_CONFIG=") && validBC(value(cmd))) {
            bcConfig = value(cmd);
            send("OK");
        } else if (cmd.equals("AT+PO_CONFIG?")) {
            send("+PO_CONFIG: " + poConfig, "OK");
        } else if (cmd.startsWith("AT+PO_CONFIG=") && validPO(value(cmd))) {
            poConfig = value(cmd);
            send("OK");
        } else if (cmd.startsWith("AT+PO_TYPE=") && number(value(cmd), 0, 4) >= 0) {
            send("OK");
        } else if (cmd.equals("AT+PO=0")) {
            reception = false;
            announced = false;
            send("OK");
        } else if (cmd.equals("AT+PO=1")) {
            // after the last batch was read, the page is done
            if (lastBatchRead) {
                pages.poll();
                lastBatchRead = false;
                announced = false;
            }
            reception = true;
            send("OK");
            later(this::announce);
        } else if (cmd.startsWith("AT+PO_READ=") && !pages.isEmpty()
                && number(value(cmd), 0, pages.peek().length / 16 - 1) >= 0) {
            int[] head = pages.peek();
            int batches = head.length / 16;
            int i = number(value(cmd), 0, batches - 1);
            StringBuilder hex = new StringBuilder();
            for (int k = i * 16; k < i * 16 + 16; k++) {
                hex.append(String.format("%08X", head[k]));
            }
            lastBatchRead = i == batches - 1;
            send("+PO_READ: " + batches + "," + i + "," + hex, "OK");
        } else if (cmd.equals("AT+BC_DATA?")) {
            send(beaconCode != null && mode != 2 ? beaconData() : "+BC_DATA: 0,-1,- - - -,0,0", "OK");
        } else {
            send("ERROR");
        }

        if (!heard) {
            // the app is there: a page that waited for it can be announced now
            heard = true;
            later(this::announce);
        }
    }

    // announces the head page, if there is one to announce
    private synchronized void announce() {
        if (heard && reception && !announced && !pages.isEmpty() && mode != 1) {
            announced = true;
            send("+PO_DATA: 1," + pages.peek().length / 16);
        }
    }

    private String beaconData() {
        beaconIncrement++;
        return "+BC_DATA: 1," + beaconIncrement + "," + beaconCode + "," + beaconRSSI + "," + (beaconIn ? "0" : "1");
    }

    // unsolicited lines go out one after the other, each after a quiet gap on the line
    private void later(final Runnable r) {
        if (unsolicited == null || unsolicited.isShutdown()) {
            return;
        }
        unsolicited.execute(() -> {
            try {
                long wait;
                while ((wait = QUIET_MS - (System.currentTimeMillis() - lastTraffic())) > 0) {
                    Thread.sleep(wait);
                }
            } catch (InterruptedException e) {
                return;
            }
            r.run();
        });
    }

    private long lastTraffic() {
        synchronized (out) {
            return lastTraffic;
        }
    }

    // every line framed "\r\n...\r\n", all lines of a reply in one write
    private void send(String... lines) {
        StringBuilder sb = new StringBuilder();
        for (String l : lines) {
            sb.append("\r\n").append(l).append("\r\n");
        }
        synchronized (out) {
            try {
                port.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                // port gone
            }
            lastTraffic = System.currentTimeMillis();
        }
    }

    private static String value(String cmd) {
        return cmd.substring(cmd.indexOf('=') + 1).trim();
    }

    // the number in s if it lies in [min, max], else -1
    private static int number(String s, int min, int max) {
        try {
            int n = Integer.parseInt(s.trim());
            return n >= min && n <= max ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean validBC(String cfg) {
        String[] f = cfg.split(",");
        return f.length == 3 && number(f[0], 0, 1) >= 0 && number(f[1], 0, 1) >= 0 && number(f[2], 0, 1) >= 0;
    }

    private static boolean validPO(String cfg) {
        String[] f = cfg.split(",");
        return f.length == 4 && number(f[0], 0, 2) >= 0 && number(f[1], 0, 1) >= 0 && number(f[2], 0, 1) >= 0
                && number(f[3], 1, Integer.MAX_VALUE) >= 0;
    }

    // POCSAG transmission of one page, in batches of 16 codewords (8 frames of 2, no sync word):
    // idles, the address in the first codeword of frame ric & 7, the message words right after
    // it (running on into later batches), then idles to the end of the batch (at least one)
    static int[] encode(int ric, String text) {
        if (ric < 0 || ric > 0x1FFFFF) {
            throw new IllegalArgumentException("RIC out of range: " + ric);
        }
        // 7-bit characters, least significant bit first, in 20-bit message fields; the last
        // field is filled up with 0 bits
        List<Integer> fields = new ArrayList<>();
        int field = 0, used = 0;
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i) < 128 ? text.charAt(i) : '?';
            for (int b = 0; b < 7; b++) {
                field = (field << 1) | ((c >> b) & 1);
                if (++used == 20) {
                    fields.add(field);
                    field = 0;
                    used = 0;
                }
            }
        }
        if (used > 0) {
            fields.add(field << (20 - used));
        }

        int first = (ric & 7) * 2;
        int count = first + 1 + fields.size() + 1;
        int[] cw = new int[(count + 15) / 16 * 16];
        for (int i = 0; i < cw.length; i++) {
            cw[i] = IDLE;
        }
        cw[first] = codeword(((ric >> 3) << 2) | FUNCTION);
        for (int i = 0; i < fields.size(); i++) {
            cw[first + 1 + i] = codeword((1 << 20) | fields.get(i));
        }
        return cw;
    }

    // 21 data bits -> data, BCH(31,21) check bits, even parity
    static int codeword(int data21) {
        long rest = (long) data21 << 10;
        for (int i = 30; i >= 10; i--) {
            if (((rest >> i) & 1) != 0) {
                rest ^= (long) BCH_POLY << (i - 10);
            }
        }
        int cw = (data21 << 11) | ((int) rest << 1);
        return Integer.bitCount(cw) % 2 == 1 ? cw | 1 : cw;
    }

    // standalone: java sme.oelmann.stubs.RadioModule <mode>, then lines on stdin:
    // "page <ric> <text>", "beacon <code> <rssi> <in|out>", "quit"
    public static void main(String[] args) throws Exception {
        RadioModule module = new RadioModule(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        module.start();
        System.out.println("radio module on " + MODULE_PORT + ", the app opens " + APP_PORT);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String[] w = line.trim().split("\\s+");
            try {
                if (w[0].equals("page") && w.length >= 2) {
                    String[] p = line.trim().split("\\s+", 3);
                    module.page(Integer.parseInt(w[1]), p.length == 3 ? p[2] : "");
                } else if (w[0].equals("beacon") && w.length >= 4) {
                    // the code may hold spaces ("1 2 3 4"): all words between "beacon" and the rssi
                    String code = String.join(" ", Arrays.copyOfRange(w, 1, w.length - 2));
                    module.beacon(code, Integer.parseInt(w[w.length - 2]), w[w.length - 1].equals("in"));
                } else {
                    System.out.println("page <ric> <text> | beacon <code> <rssi> <in|out> | quit");
                }
            } catch (NumberFormatException e) {
                System.out.println("not a number: " + e.getMessage());
            }
        }
        module.stop();
    }
}

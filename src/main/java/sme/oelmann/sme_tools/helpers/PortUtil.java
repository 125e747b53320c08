package sme.oelmann.sme_tools.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sme.oelmann.sme_tools.Dashboard;

/**
 * The serial port to the module. Opened and closed by the native library (native-lib, loaded by
 * the Dashboard); what arrives goes out as hex text on the local broadcasts "EXH" and "HEX".
 */
public class PortUtil {
    private Context context;
    private PowerManager.WakeLock wakeLock;

    //serial devices of /dev, {""} when none
    public static String[] ports = {""};
    //"" while closed
    public static String openedPort = "";
    /**
     * Baud rate of the last successful open; closing the port does not reset it.
     */
    public static int currentBaudrate;

    //one port for the whole app
    private static FileDescriptor fd;
    private static FileInputStream inputStream;
    /**
     * volatile, so a thread calling sendBytes sees the stream that openPort set or closePort
     * cleared.
     */
    private static volatile FileOutputStream outputStream;
    private static ReadThread readThread;

    //a reply is whole when it ends with CR LF and nothing more came for this time (ms)
    private static final long REPLY_GAP = 50;
    //without CR LF at its end it is sent after this time (ms)
    private static final long REPLY_TIMEOUT = 500;
    /**
     * Sleep (ms) between polls of available() when nothing came; it is also the step of the gap
     * and timeout checks.
     */
    private static final long READ_PAUSE = 10;

    private static native FileDescriptor open(String path, int baudrate) throws IOException;

    private static native void close(FileDescriptor fd);

    public PortUtil(Context context) {
        this.context = context;
        // destroy() must unregister this receiver, or it outlives this object and can still reopen
        // the port.
        LocalBroadcastManager.getInstance(context).registerReceiver(brRestorePort, new IntentFilter("SERVICE"));
    }

    //Settings changed the port or baud rate: an open port is reopened with the stored ones
    private BroadcastReceiver brRestorePort = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if("RESTORE_PORT".equals(intent.getStringExtra("SERVICE")) && !openedPort.equals("")) {
                String port = PreferenceManager.getDefaultSharedPreferences(context).getString("ports", Dashboard.defaultPort);
                String baudrate = PreferenceManager.getDefaultSharedPreferences(context).getString("comBaudrate", "38400");
                // A stored baud rate that is no number makes parseInt throw NumberFormatException
                // here.
                openPort(port, Integer.parseInt(baudrate));
            }
        }
    };

    /**
     * Fills ports with the serial devices: /dev entries named tty + capital letters + digits
     * (ttyS0, ttyMT1, ttyUSB0), sorted.
     */
    public static void countPorts() {
        List<String> list = new ArrayList<>();
        // /dev may not be listable (null): then no ports are found.
        String[] names = new File("/dev").list();
        if(names != null) {
            for(String name : names) {
                if(name.matches("^tty[A-Z]+[0-9]+$")) {
                    list.add("/dev/" + name);
                }
            }
        }
        // Sorted as text: /dev/ttyS10 comes before /dev/ttyS2.
        Collections.sort(list);

        if(list.isEmpty()) {
            // Never an empty array, so ports[0] always exists.
            ports = new String[]{""};
        } else {
            ports = list.toArray(new String[0]);
        }
    }

    /**
     * Opens the port at the baud rate and starts reading; an open port is closed first. On a
     * failure the port stays closed (openedPort "").
     */
    public void openPort(String port, int baud) {
        // Closing first also stops the old read thread, so two threads never read one descriptor.
        closePort();

        try {
            FileDescriptor descriptor = open(port, baud);
            // A null descriptor leaves everything closed, as closePort left it.
            if(descriptor == null) {
                return;
            }
            fd = descriptor;
            inputStream = new FileInputStream(fd);
            outputStream = new FileOutputStream(fd);
        } catch(IOException e) {
            e.printStackTrace();
            return;
        }

        // Set only after both streams exist, so openedPort "" still means closed on every failure
        // path.
        openedPort = port;
        currentBaudrate = baud;

        // Application context, as the thread runs until closePort and may outlive the screen that
        // opened the port.
        readThread = new ReadThread(context.getApplicationContext(), inputStream);
        readThread.start();
    }

    /**
     * Stops the reading and closes the port.
     */
    public void closePort() {
        if(readThread != null) {
            // interrupt ends the loop at its next check or sleep. join waits at most 500 ms, and
            // closing goes on either way.
            readThread.interrupt();
            try {
                readThread.join(500);
            } catch(InterruptedException e) {
                // Keeps the interrupt flag set for the caller.
                Thread.currentThread().interrupt();
            }
            readThread = null;
        }

        // Cleared before closing, so sendBytes calls from now on do nothing.
        FileOutputStream out = outputStream;
        outputStream = null;
        try {
            if(inputStream != null) {
                inputStream.close();
            }
            if(out != null) {
                out.close();
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        inputStream = null;

        //the streams may not own the descriptor (Android): close it here
        if(fd != null) {
            close(fd);
            fd = null;
        }

        openedPort = "";
    }

    /**
     * The end of the port's user: reading stops, the port closes, the wake lock is freed.
     */
    public void destroy() {
        // Unregistered first, so a late RESTORE_PORT cannot reopen the port that is being closed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(brRestorePort);
        closePort();
        releaseWakeLock();
    }

    /**
     * Writes to the open port; nothing happens while it is closed.
     */
    public static void sendBytes(byte[] data) {
        // The volatile field is read once, so it cannot turn null between the check and the write.
        // A write to a stream closed just then ends in a printed IOException.
        FileOutputStream out = outputStream;
        if(out == null) {
            return;
        }
        try {
            out.write(data);
            out.flush();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    //keeps the CPU running while the port is in use
    public void enableWakeLock() {
        // One wake lock per PortUtil, made on first use. Because acquire is skipped while the lock
        // is held, one release frees it.
        if(wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(powerManager == null) {
                return;
            }
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sme_tools:port");
        }
        if(!wakeLock.isHeld()) {
            // No timeout: held until releaseWakeLock or destroy.
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        if(wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Reads what arrives and sends it a whole reply at a time.
     */
    private static class ReadThread extends Thread {
        private Context context;
        private FileInputStream in;

        ReadThread(Context context, FileInputStream in) {
            this.context = context;
            this.in = in;
        }

        @Override
        public void run() {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // Time of the last read. Gap and timeout are measured from it.
            long lastReceived = 0;

            try {
                while(!isInterrupted()) {
                    //only what is there is read, so the thread never blocks in read
                    int available = in.available();
                    // available() is also 0 on a quiet port. Then the loop checks whether the
                    // reply is complete, and sleeps.
                    if(available > 0) {
                        byte[] buffer = new byte[available];
                        int n = in.read(buffer);
                        // End of stream: the thread ends, and collected bytes not yet sent are
                        // dropped.
                        if(n == -1) {
                            break;
                        }
                        reply.write(buffer, 0, n);
                        lastReceived = System.currentTimeMillis();
                    } else {
                        if(reply.size() > 0) {
                            long quiet = System.currentTimeMillis() - lastReceived;
                            // "OK\r\n" goes out 50 ms after its last byte, "OK" without CR LF
                            // after 500 ms. Data that keeps coming without such a pause is held
                            // until it stops.
                            if((quiet >= REPLY_GAP && endsWithCRLF(reply.toByteArray())) || quiet >= REPLY_TIMEOUT) {
                                send(reply.toByteArray());
                                reply.reset();
                            }
                        }
                        Thread.sleep(READ_PAUSE);
                    }
                }
            } catch(InterruptedException e) {
                //closePort
            } catch(IOException e) {
                //port closed or gone
                e.printStackTrace();
            }
        }

        private boolean endsWithCRLF(byte[] bytes) {
            // Fewer than two bytes never count as ending with CR LF.
            return bytes.length >= 2 && bytes[bytes.length - 2] == '\r' && bytes[bytes.length - 1] == '\n';
        }

        //hex text to the processors ("EXH") and the screens ("HEX"), extra under the same name
        private void send(byte[] bytes) {
            String hex = FileMaker.byteToHEXString(bytes);
            // Both broadcasts carry the same hex text.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("EXH").putExtra("EXH", hex));
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("HEX").putExtra("HEX", hex));
        }
    }
}

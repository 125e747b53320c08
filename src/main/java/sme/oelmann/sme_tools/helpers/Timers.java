/*
 * Runs periodic work through java.util.Timer, posting each tick back through a Handler so
 * onTimeAction and the counter update run on the thread that called createTimer. Each timer owns
 * one slot in the static counters list, counts ticks there, and calls timeoutAction when the count
 * passes its timeout. Actions send local broadcasts, write the AT+BC_DATA? query to the port, or
 * build a synthetic beacon line from static state shared by all instances. counters must be filled
 * before any timer ticks.
 */
package sme.oelmann.sme_tools.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import sme.oelmann.sme_tools.OptionsActivity;

public class Timers {
    private Context context;

    //own (timer) definitions
    public static final int TIMER_SIMPLE = 0;
    /**
     * Request codes select the per-tick and timeout behavior; a code missing from a switch does
     * nothing in that step.
     */
    public static final int TIMER_BC_REQUEST = 1;
    public static final int TIMER_LOOP = 2;
    public static final int TIMER_BC_GEN = 3;
    public static final int TIMER_LONG_CLICK = 4;

    //timer helper things
    public static List<Integer> counters;

    //beacon generator stuff
    static String curCode;
    /**
     * Beacon generator state, shared across every Timers instance.
     */
    static String curRSSI;
    /**
     * mute and unsol both true suppress the beacon poll. The timeout of a TIMER_BC_REQUEST timer
     * clears mute.
     */
    static boolean mute = false;
    static boolean unsol = true;
    public static boolean polling = true;

    /**
     * increment is the beacon sequence number; heldTicks counts how long it has been held at a
     * multiple of 82.
     */
    public static int increment = 0, heldTicks = 0;

    public Timers(Context context){
        this.context = context;
    }

    /**
     * Creates timer (initialization and start)
     */
    public Timer createTimer(final int freq, final int requestCode, final int indexOfCounter, final int timeout){
        Timer timer = new Timer();
        // A Handler created without a Looper argument binds to the calling thread, so createTimer
        // must be called on a thread with a Looper, such as the main thread.
        final Handler handler = new Handler();

        // The first tick runs immediately, and the following ticks run freq milliseconds apart.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTimeAction(requestCode);
                        // remove with an int argument removes by index, so the slot is replaced in
                        // place. indexOfCounter must already exist in counters.
                        int x = counters.get(indexOfCounter) + 1;
                        counters.remove(indexOfCounter);
                        counters.add(indexOfCounter, x);

                        // Example with timeout 3: the slot counts 1, 2, 3, 4; at 4 it resets to 0
                        // and the timeout fires, so the timeout fires every fourth tick. A timeout
                        // of 0 fires on every tick.
                        if(x > timeout){
                            x = 0;
                            counters.remove(indexOfCounter);
                            counters.add(indexOfCounter, x);

                            timeoutAction(requestCode);
                        }
                    }
                });
            }
        }, 0, freq);

        // The caller owns the returned Timer and must cancel it to stop the ticks.
        return timer;
    }

    private void onTimeAction(int requestCode){
        switch (requestCode)
        {
            case TIMER_BC_REQUEST:
                // The poll is sent only in beacon or combined module mode, with polling on, the
                // processor enabled, and mute and unsol not both set.
                if(((OptionsActivity.moduleMode == OptionsActivity.MM_BEACON || OptionsActivity.moduleMode == OptionsActivity.MM_BOTH) && !(mute && unsol) && polling && BeaconProcessor.enabled)){
                    sendCommand("AT+BC_DATA?");
                }
                break;

            case TIMER_LOOP:
                sendIntent("LOOP", "SERVICE");
                break;

            case TIMER_BC_GEN:
                generateBeacon();
                break;
        }
    }

    private void timeoutAction(int requestCode){
        switch (requestCode)
        {
            case TIMER_SIMPLE:
                sendIntent("TIMER_SIMPLE_TIMEOUT", "SERVICE");
                break;

            case TIMER_BC_REQUEST:
                mute = false;
                break;

            case TIMER_LONG_CLICK:
                sendIntent("TIMER_LONG_CLICK_TIMEOUT", "SERVICE");
                break;
        }
    }

    private void generateBeacon(){
        //beacon generator
        increment++;
        // At each multiple of 82 the counter is stepped back, so increment is held there; after
        // 20 such ticks it is let past.
        if(increment % 82 == 0){ //jump
            // Example: 81 steps to 82, is pushed back to 81 and heldTicks becomes 1. This repeats
            // until the twentieth hold, which resets heldTicks and lets 82 through.
            increment--;
            heldTicks++;
            if(heldTicks == 20){
                heldTicks = 0;
                increment++;
            }
        }
        // RSSI changes on every value divisible by 10 and the code on every value divisible by 40.
        // Held values stay at 81, which matches neither, so nothing changes while held.
        if(increment % (1000 / 100) == 0){ //switch rssi
            curRSSI = BeaconProcessor.getRSSI(curCode);
        }
        if(increment % (4000 / 100) == 0){ //switch code
            curCode = BeaconProcessor.changeCode(curCode);
        }

        String intExt;
        // The last field is "0" only for demoCode1 and "1" for any other code.
        if(curCode.equals(BeaconProcessor.demoCode1)){
            intExt = "0"; //En
        }
        else{
            intExt = "1"; //Ex
        }

        // Example line: "+BC_DATA: 1,40,<code>,<rssi>,0" when increment is 40 and the code is
        // demoCode1.
        String bcData = "+BC_DATA: 1," + String.valueOf(increment) + "," + curCode + "," + curRSSI + "," + intExt;

        // 0d 0a is CR LF, so the hex text frames the line as a device response would be framed.
        String hexBC = "0d 0a " + FileMaker.byteToHEXString(bcData.getBytes()) + " 0d 0a";

        // The same hex text is broadcast under both the EXH and HEX actions.
        sendIntent(hexBC, "EXH");
        sendIntent(hexBC, "HEX");
    }

    private void sendIntent(final String message, final String broadcastTag){
        //make broadcast
        Intent intent = new Intent(broadcastTag);
        // The tag is both the intent action and the extra key, so receivers read the extra under
        // the action they registered for.
        intent.putExtra(broadcastTag, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void sendCommand(String cmd) {
        //make broadcast
        Intent intent = new Intent("SERVICE");
        intent.putExtra("SERVICE", "CMD: " + cmd);

        // The command goes to the port with a trailing newline, and the SERVICE broadcast reports
        // it with a "CMD: " prefix. getBytes uses the platform default charset.
        byte[] data = (cmd + "\n").getBytes();
        PortUtil.sendBytes(data);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

package sme.oelmann.sme_tools.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Random;
import java.util.Timer;

/**
 * Reads the beacon data of the module (+BC_DATA), keeps the current beacon and tells the
 * Dashboard about it. Polls the module through the TIMER_BC_REQUEST timer.
 */
public class BeaconProcessor {
    private Context context;
    private Timer timerRequest;
    private ToneGenerator toneGenerator;

    /**
     * While this is false, the receiver drops all data, but the request timer started in init
     * keeps running.
     */
    public static boolean enabled = false;
    //"- - - -" and "-1": no beacon
    public static String code = "- - - -";
    public static String increment = "-1";

    //codes of the beacon generator (Timers.TIMER_BC_GEN): demoCode1 is "in", the other "out"
    public static final String demoCode1 = "1234";
    private static final String demoCode2 = "5678";

    private static Random random = new Random();

    public BeaconProcessor(Context context) {
        this.context = context;
        // Every instance registers a receiver and starts a timer, so each must be ended with
        // destroy().
        init();
    }

    private void init() {
        //beacon generator start values
        Timers.curCode = demoCode1;
        Timers.curRSSI = getRSSI(demoCode1);
        Timers.polling = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("beaconPolling", true);

        // This listens on "EXH", not the "HEX" action the screens use.
        LocalBroadcastManager.getInstance(context).registerReceiver(brHEXBEACON, new IntentFilter("EXH"));

        //poll every second; the timeout (counter index 1) clears mute
        timerRequest = new Timers(context).createTimer(1000, Timers.TIMER_BC_REQUEST, Timers.TIMER_BC_REQUEST, 5);
    }

    public void destroy() {
        if(timerRequest != null) {
            timerRequest.cancel();
            timerRequest = null;
        }

        if(brHEXBEACON != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(brHEXBEACON);
            } catch(Exception e) {
                e.getMessage();
            }
        }

        if(toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * The other demo code.
     */
    public static String changeCode(String currentCode) {
        // Any code other than demoCode1, including null, maps to demoCode1.
        if(demoCode1.equals(currentCode)) {
            return demoCode2;
        }
        return demoCode1;
    }

    /**
     * A made-up RSSI: -60..-70 for demoCode1, -80..-90 for the other code.
     */
    public static String getRSSI(String beaconCode) {
        int level = demoCode1.equals(beaconCode) ? -60 : -80;
        // nextInt(11) gives 0..10, so -60 yields -60..-70 and -80 yields -80..-90.
        return String.valueOf(level - random.nextInt(11));
    }

    private void process(String[] data) {
        //flag, increment, code, rssi, in/out
        if(data.length < 5) {
            return;
        }

        if(data[0].equals("1")) {
            // The code is compared before it is stored, so the beep sounds only when the code
            // changes. The first beacon after "- - - -" counts as a change.
            boolean changed = !data[2].equals(code);
            code = data[2];
            increment = data[1];

            sendIntent("BEACON_CODE: " + code);
            //0 = in, 1 = out
            if(data[4].equals("0")) {
                sendIntent("BEACON_COLOR: BLUE");
            } else {
                sendIntent("BEACON_COLOR: GREY");
            }

            if(changed && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("beaconSound", true)) {
                beep();
            }
        } else {
            //no beacon
            code = "- - - -";
            increment = "-1";
            sendIntent("BEACON_CODE: " + code);
        }
    }

    private void beep() {
        try {
            // The generator is made on the first beep and reused. destroy() releases it.
            if(toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            }
            // The beep lasts 150 ms.
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        } catch(RuntimeException e) {
            //no tone on this device
            e.printStackTrace();
        }
    }

    private void sendIntent(String message) {
        Intent intent = new Intent("SERVICE");
        intent.putExtra("SERVICE", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private BroadcastReceiver brHEXBEACON = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!enabled) {
                return;
            }

            String convertedString = Parser.convertHEXStringToASCII(intent.getStringExtra("EXH"));
            if(!convertedString.contains("+BC_DATA:")) {
                return;
            }

            //beacon data flows: no polling until the request timer's timeout, while unsolicited
            //responses are on
            Timers.mute = true;
            Timers.unsol = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("unsolicitedResponcesBeacon", true);

            //every +BC_DATA line, in order
            for(String line : convertedString.split("\n")) {
                if(line.contains("+BC_DATA:")) {
                    process(Parser.getBeaconData(line));
                }
            }
        }
    };
}

/*
 * Builds the module's AT configuration commands from the default shared preferences and sends
 * them. Each config method reads its preferences, turns switches into "1" or "0" and choices into
 * codes, then calls sendCommand. sendCommand writes the command with a newline through PortUtil
 * and broadcasts "CMD: " plus the command on the local SERVICE action, where listening screens can
 * show it. configPOCSAGDecoder also updates the static OptionsActivity.pocsagType.
 */
package sme.oelmann.sme_tools.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import sme.oelmann.sme_tools.OptionsActivity;
import sme.oelmann.sme_tools.R;

/**
 * Sets the module from the preferences.
 */
public class Configurator {
    private Context context;

    public Configurator(Context context) {
        this.context = context;
    }

    /**
     * AT+BC_CONFIG=1,<unsolicited>,<polarity>
     */
    public void configBeacon() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored values the command is "AT+BC_CONFIG=1,1,0".
        String unsol = sp.getBoolean("unsolicitedResponcesBeacon", true) ? "1" : "0";
        String pol = sp.getBoolean("beaconPolarity", false) ? "1" : "0";

        sendCommand("AT+BC_CONFIG=1," + unsol + "," + pol);
    }

    /**
     * AT+PO_CONFIG=<baud code>,<unsolicited>,<polarity>,<frequency in Hz>
     */
    public void configPOCSAG() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        //baud code: 0 = 512, 1 = 1200, 2 = 2400
        String baudCode;
        // Any value other than "512" or "2400", including the default "1200", gives code 1.
        switch(sp.getString("baudrate", "1200")) {
            case "512":
                baudCode = "0";
                break;
            case "2400":
                baudCode = "2";
                break;
            default:
                baudCode = "1";
                break;
        }
        String unsol = sp.getBoolean("unsolicitedResponces", true) ? "1" : "0";
        String pol = sp.getBoolean("pocsagPolarity", true) ? "1" : "0";

        //MHz to Hz, as the options screen compares it
        int freqHz;
        try {
            // For example, "465.970" times 1000000 is about 465970000, and rounding removes
            // floating-point error such as 465969999.99. Math.round gives a long; values above
            // about 2147 MHz do not fit the int cast.
            freqHz = (int) Math.round(Double.parseDouble(sp.getString("freq", "465.970")) * 1000000);
        } catch(NumberFormatException nfe) {
            //no valid frequency: nothing is sent
            nfe.printStackTrace();
            return;
        }

        // With no stored values this sends "AT+PO_CONFIG=1,1,1,465970000".
        sendCommand("AT+PO_CONFIG=" + baudCode + "," + unsol + "," + pol + "," + String.valueOf(freqHz));
    }

    /**
     * Sets OptionsActivity.pocsagType from the pocsagType preference and sends it: AT+PO_TYPE=<n>
     */
    public void configPOCSAGDecoder() {
        String type = PreferenceManager.getDefaultSharedPreferences(context).getString("pocsagType", context.getString(R.string.none));

        int pocsagType;
        // The preference is compared with string resources, so it matches only the texts of the
        // current language.
        if(type.equals(context.getString(R.string.pt_oelmann))) {
            pocsagType = OptionsActivity.PT_OELMANN;
        } else if(type.equals(context.getString(R.string.pt_hex))) {
            pocsagType = OptionsActivity.PT_HEX;
        } else if(type.equals(context.getString(R.string.pt_motorola))) {
            pocsagType = OptionsActivity.PT_MOTOROLA;
        } else if(type.equals(context.getString(R.string.pt_swissphone))) {
            pocsagType = OptionsActivity.PT_SWISSPHONE;
        } else {
            //none and standard
            pocsagType = OptionsActivity.PT_STANDARD;
        }

        // The static type is set before the command is sent, whether or not the module accepts it.
        OptionsActivity.pocsagType = pocsagType;
        sendCommand("AT+PO_TYPE=" + String.valueOf(pocsagType));
    }

    private void sendCommand(String cmd) {
        Intent intent = new Intent("SERVICE");
        intent.putExtra("SERVICE", "CMD: " + cmd);

        // The bytes are written before the broadcast, so the echo follows the write.
        byte[] data = (cmd + "\n").getBytes();
        PortUtil.sendBytes(data);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

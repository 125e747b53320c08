/*
 * Plays the sos sound resource whenever a broadcast arrives, unless the hardwareSound preference
 * is off or Dashboard.isExited is true. An unset preference defaults to playing, and each
 * broadcast gets its own Player.
 */
package sme.oelmann.sme_tools.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import sme.oelmann.sme_tools.Dashboard;
import sme.oelmann.sme_tools.R;
import sme.oelmann.sme_tools.helpers.Player;

public class SOSReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hardwareSound", true)) {
            if(!Dashboard.isExited) {
                Player p = new Player(context, R.raw.sos);
                p.play();
            }
        }
    }
}

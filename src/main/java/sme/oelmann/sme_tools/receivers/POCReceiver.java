/*
 * Plays the poc sound resource when a broadcast arrives, but only if the hardwareSound preference
 * is on and Dashboard.isExited is false. An unset preference counts as on, and a new Player is
 * built for each broadcast.
 */
package sme.oelmann.sme_tools.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import sme.oelmann.sme_tools.Dashboard;
import sme.oelmann.sme_tools.R;
import sme.oelmann.sme_tools.helpers.Player;

public class POCReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hardwareSound", true)) {
            if(!Dashboard.isExited) {
                Player p = new Player(context, R.raw.poc);
                p.play();
            }
        }
    }
}

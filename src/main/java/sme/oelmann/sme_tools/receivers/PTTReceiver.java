/*
 * Plays the ptt sound resource on each received broadcast, guarded by the hardwareSound preference
 * (on when unset) and by Dashboard.isExited being false. A fresh Player is created every time.
 */
package sme.oelmann.sme_tools.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import sme.oelmann.sme_tools.Dashboard;
import sme.oelmann.sme_tools.R;
import sme.oelmann.sme_tools.helpers.Player;

public class PTTReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hardwareSound", true)) {
            if(!Dashboard.isExited) {
                Player p = new Player(context, R.raw.ptt);
                p.play();
            }
        }
    }
}

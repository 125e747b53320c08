/*
 * Shows the latest beacon (code, increment, RSSI, in/out) and switches a beacon generator on and
 * off. onCreate first shows the code and increment kept in BeaconProcessor's static fields. While
 * the screen is in front, brHEX turns each local "HEX" broadcast into text and passes valid
 * +BC_DATA fields to showBeacon. The receiver is registered in onResume and unregistered in
 * onPause, so beacons arriving while the screen is hidden are not shown. The switch starts or
 * cancels a Timers timer with TIMER_BC_GEN and records the state in Dashboard.demoIsRunning, which
 * sets the switch when the screen is opened again.
 */
package sme.oelmann.sme_tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Timer;

import sme.oelmann.sme_tools.helpers.BeaconProcessor;
import sme.oelmann.sme_tools.helpers.Parser;
import sme.oelmann.sme_tools.helpers.Timers;

/**
 * Beacon monitor: the current beacon as it arrives, and the beacon generator on/off
 */

public class BeaconCodeActivity extends AppCompatActivity {

    // the generator runs on after this screen is closed, until it is switched off
    private static Timer timerGenerator;

    /**
     * Set in onCreate; showBeacon writes to them, so it can only run after they are found.
     */
    private TextView tvCode, tvIncrement, tvRSSI, tvInOut;

    // beacon data from the port (or the generator)
    private BroadcastReceiver brHEX = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is hex text, and the beacon line is looked for only after converting it.
            String out = Parser.convertHEXStringToASCII(intent.getStringExtra("HEX"));

            // Any other text from the port is ignored here.
            if (out.contains("+BC_DATA:")) {
                // valid flag, increment, code, rssi, in/out
                String[] fields = Parser.getBeaconData(out);

                // fields[0] "1" is the valid flag. With fewer than five fields or any other flag,
                // the beacon shown last stays on screen. Code is fields[2] and increment
                // fields[1], so the order differs from the field order.
                if (fields.length >= 5 && fields[0].equals("1")) {
                    showBeacon(fields[2], fields[1], fields[3], fields[4]);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_beacon_code);

        // custom action bar layout
        View view = View.inflate(this, R.layout.actionbar, null);
        TextView tv = (TextView) view.findViewById(R.id.tvTitle);
        tv.setText(getString(R.string.beacon_monitor));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setCustomView(view);

            view.setLayoutParams(new Toolbar.LayoutParams(
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        tvCode = (TextView) findViewById(R.id.tvBeaconCode);
        tvIncrement = (TextView) findViewById(R.id.tvBeaconIncrement);
        tvRSSI = (TextView) findViewById(R.id.tvBeaconRSSI);
        tvInOut = (TextView) findViewById(R.id.tvBeaconInOut);
        Switch swGenerator = (Switch) findViewById(R.id.swBeaconGenerator);

        // the last beacon the processor kept; RSSI and in/out come with the next one
        showBeacon(BeaconProcessor.code, BeaconProcessor.increment, "", "");

        // set before the listener, so opening the screen does not touch the generator
        swGenerator.setChecked(Dashboard.demoIsRunning);

        swGenerator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    Dashboard.demoIsRunning = true;

                    // The null check keeps a second timer from starting, since the static timer
                    // can still be running from an earlier visit to this screen.
                    if (timerGenerator == null) {
                        // Built with the application context, so the timer keeps no link to this
                        // activity after the screen closes.
                        timerGenerator = new Timers(getApplicationContext()).createTimer(100,
                                Timers.TIMER_BC_GEN, Timers.TIMER_BC_GEN, Integer.MAX_VALUE);
                    }
                } else {
                    // A cancelled java.util.Timer cannot schedule again, so the field is cleared
                    // and the next switch-on builds a new timer.
                    if (timerGenerator != null) {
                        timerGenerator.cancel();
                        timerGenerator = null;
                    }

                    Dashboard.demoIsRunning = false;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(brHEX, new IntentFilter("HEX"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brHEX);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * For example, the call from onCreate passes "" for rssi and inOut, so both show "-" until a
     * real beacon arrives.
     */
    private void showBeacon(String code, String increment, String rssi, String inOut) {
        // "- - - -" and "-1" mean no beacon yet
        tvCode.setText(code);
        // "-1" is the no-beacon increment, shown as "-".
        tvIncrement.setText(increment.equals("-1") ? "-" : increment);
        tvRSSI.setText(rssi.isEmpty() ? "-" : rssi);

        // "0" is in and "1" is out; anything else, including the empty value, shows "-".
        if (inOut.equals("0")) {
            tvInOut.setText(getString(R.string.beacon_in));
        } else if (inOut.equals("1")) {
            tvInOut.setText(getString(R.string.beacon_out));
        } else {
            tvInOut.setText("-");
        }
    }
}

/*
 * Checks the beacon path from end to end: a RadioModule in mode 1 answers the Dashboard's
 * AT+BC_DATA? polls, and the tests watch the current-beacon tile, the beacon screen, the poll
 * count and the request timer's counter. One test follows the first polled code into both views,
 * one checks that polling pauses under mute with unsolicited replies and then resumes, and one
 * checks the generator and the beacon switch. Each test starts from Harness.reset().
 */
package sme.oelmann.sme_tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Switch;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.Collections;

import sme.oelmann.sme_tools.helpers.Timers;
import sme.oelmann.stubs.RadioModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    /**
     * These are set by start and openBeaconScreen, and tearDown skips the null ones, so a test
     * that fails early still frees what it made.
     */
    private RadioModule module;
    private ActivityController<Dashboard> controller;
    private ActivityController<BeaconCodeActivity> screen;
    private Dashboard dashboard;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            // the generator outlives its screen until it is switched off
            ((Switch) screen.get().findViewById(R.id.swBeaconGenerator)).setChecked(false);
            // Order of teardown: the beacon screen, then the Dashboard, then the module it talks
            // to.
            screen.pause().stop().destroy();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (module != null) {
            module.stop();
        }
    }

    // the Dashboard from its start with the module stand-in in mode 1 (beacon only)
    private TextView start(String beaconCode) throws Exception {
        module = new RadioModule(1);
        if (beaconCode != null) {
            // given before the module runs, so only the poll can bring it
            module.beacon(beaconCode, -65, true);
        }
        module.start();
        // A fresh StringBuilder goes in, and the returned controller is kept for tearDown.
        controller = SerialPortTest.startDashboard(new StringBuilder());
        dashboard = controller.get();
        return (TextView) dashboard.findViewById(R.id.tvCurrentBeacon);
    }

    // the beacon monitor tile opens the beacon screen
    private BeaconCodeActivity openBeaconScreen() {
        dashboard.findViewById(R.id.tvBeacon_Mon).performClick();
        // Robolectric only records the started intent, so the screen is built from it by hand, and
        // the class check guards the tile's target.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(BeaconCodeActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(BeaconCodeActivity.class, intent).setup();
        return screen.get();
    }

    private static String text(BeaconCodeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int polls() {
        // Counts only the exact AT+BC_DATA? commands that the module received, so other commands
        // do not count.
        return Collections.frequency(module.commands(), "AT+BC_DATA?");
    }

    private static int requestCounter() {
        // A value lower than the one read a round earlier means the timer started over, which the
        // mute test takes as the request timeout.
        return Timers.counters.get(Timers.TIMER_BC_REQUEST);
    }

    @Test
    public void pollBringsModuleBeaconToDashboardAndBeaconScreen() throws Exception {
        TextView current = start("4711");
        Harness.idleUntil(() -> current.getText().toString().equals("4711"));
        assertTrue(polls() >= 1);
        // "in": BEACON_COLOR: BLUE; a new code beeps
        assertEquals(ContextCompat.getColor(dashboard, R.color.colorgrey50), current.getCurrentTextColor());
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());

        BeaconCodeActivity beacon = openBeaconScreen();
        assertEquals("4711", text(beacon, R.id.tvBeaconCode));
        assertEquals("1", text(beacon, R.id.tvBeaconIncrement));
    }

    @Test
    public void pollPausesWhileMuteAndUnsolUntilRequestTimeout() throws Exception {
        TextView current = start("4711");
        Harness.idleUntil(() -> current.getText().toString().equals("4711"));
        // This is the poll count at the first display, and the later checks compare against it.
        int polls = polls();

        // the answer set mute, unsolicited replies are on: silent until the request timer times out
        int[] last = {requestCounter()};
        Harness.idleUntil(() -> {
            int x = requestCounter();
            // The one-element array lets the lambda keep the last reading; for example, 5 then 0
            // ends the wait.
            boolean timedOut = x < last[0];
            last[0] = x;
            return timedOut;
        });
        // No poll went out during the whole wait up to the timeout.
        assertEquals(polls, polls());

        // it resumes; with unsolicited replies off, mute alone does not stop it: one poll a second,
        // three more well within the wait (with them on, one a timeout: 18 s)
        PreferenceManager.getDefaultSharedPreferences(dashboard).edit()
                .putBoolean("unsolicitedResponcesBeacon", false).commit();
        // First exactly one new poll must arrive, then at least three more.
        Harness.idleUntil(() -> polls() == polls + 1);
        Harness.idleUntil(() -> polls() >= polls + 4);
    }

    @Test
    public void generatorChangesCodesAndBeaconSwitchOffStopsProcessing() throws Exception {
        TextView current = start(null);
        Switch swBeacon = (Switch) dashboard.findViewById(R.id.swBeacon);
        Harness.idleUntil(swBeacon::isChecked);
        // The one-element array lets the receiver count each SERVICE broadcast whose extra starts
        // with "BEACON_CODE: ".
        int[] codes = {0};
        LocalBroadcastManager.getInstance(dashboard).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("SERVICE").startsWith("BEACON_CODE: ")) {
                    codes[0]++;
                }
            }
        }, new IntentFilter("SERVICE"));

        BeaconCodeActivity beacon = openBeaconScreen();
        ((Switch) beacon.findViewById(R.id.swBeaconGenerator)).setChecked(true);
        // The flag is already set right after setChecked, before the looper has run.
        assertTrue(Dashboard.demoIsRunning);

        // demoCode1 is "in", the other code "out"; the code changes every 40 ticks of 100 ms
        Harness.idleUntil(() -> text(beacon, R.id.tvBeaconCode).equals("1234") && current.getText().toString().equals("1234"));
        assertEquals(beacon.getString(R.string.beacon_in), text(beacon, R.id.tvBeaconInOut));
        assertEquals(ContextCompat.getColor(dashboard, R.color.colorgrey50), current.getCurrentTextColor());
        Harness.idleUntil(() -> text(beacon, R.id.tvBeaconCode).equals("5678") && current.getText().toString().equals("5678"));
        assertEquals(beacon.getString(R.string.beacon_out), text(beacon, R.id.tvBeaconInOut));
        assertEquals(ContextCompat.getColor(dashboard, R.color.colorindigoaccent700), current.getCurrentTextColor());

        // beacon switch off: the screen still shows the generator, the processor tells nothing more
        swBeacon.performClick();
        assertFalse(swBeacon.isChecked());
        // A short idle lets broadcasts already queued arrive before the count is taken.
        Harness.idleFor(50);
        int told = codes[0];
        int increment = Integer.parseInt(text(beacon, R.id.tvBeaconIncrement));
        // Five more increments prove the generator still runs, while the count and the tile stay
        // unchanged.
        Harness.idleUntil(() -> Integer.parseInt(text(beacon, R.id.tvBeaconIncrement)) >= increment + 5);
        assertEquals(told, codes[0]);
        assertEquals("5678", current.getText().toString());
    }
}

package sme.oelmann.sme_tools;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import sme.oelmann.sme_tools.helpers.BeaconProcessor;
import sme.oelmann.sme_tools.helpers.POCSAGProcessor;
import sme.oelmann.sme_tools.helpers.TerminalBuffer;
import sme.oelmann.sme_tools.helpers.Timers;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app's static state as a fresh process has it, and a wait that lets
 * the main looper run.
 */
final class Harness {
    private Harness() {
    }

    // the statics of a fresh start (the sandbox keeps them from test to test)
    static void reset() {
        // LocalBroadcastManager keeps the application of the first test; its receivers would
        // read that one's preferences (a fresh process makes it anew)
        try {
            // The private singleton field is cleared by reflection; if it cannot be found, the
            // test fails rather than running with the stale instance.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Dashboard.firstLoad = true;
        Dashboard.isExited = true;
        Dashboard.demoIsRunning = false;
        OptionsActivity.moduleMode = -1;
        OptionsActivity.beaconOnOff = 0;
        OptionsActivity.POCSAGOnOff = 0;
        OptionsActivity.portState = 0;
        OptionsActivity.beaconState = 0;
        OptionsActivity.pocsagState = 0;
        OptionsActivity.FLAG_REBOOT = false;
        OptionsActivity.performClick = false;
        OptionsActivity.MODULE_FIRMWARE = "- - - -";
        OptionsActivity.MODULE_REVISION = "- - - -";
        POCSAGProcessor.enabled = false;
        POCSAGProcessor.globalCounter = 0;
        BeaconProcessor.enabled = false;
        BeaconProcessor.code = "- - - -";
        BeaconProcessor.increment = "-1";
        Timers.polling = true;
        Timers.increment = 0;
        Timers.heldTicks = 0;
        TerminalBuffer.setTermBuffer(null);
    }

    // runs the main looper until the condition holds; fails after ten seconds
    static void idleUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, not looper time, so waiting on other threads is covered
        // too.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each round runs only the main-looper work that is already due, then checks the
            // condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The 20 ms pause gives other threads time to post their work to the looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // runs the main looper for a while
    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The looper runs in rounds about 20 ms apart until the time is up; the check follows an
        // idle, so even 0 ms gives one round.
        idleUntil(() -> System.currentTimeMillis() >= end);
    }
}

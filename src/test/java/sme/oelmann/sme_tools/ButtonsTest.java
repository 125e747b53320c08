/*
 * Checks the Dashboard's three sound buttons, its lock button and its hardware keys while a
 * RadioModule is running. Each raw sound gets a 1000 ms media entry in ShadowMediaPlayer. A create
 * listener collects every player the app makes into players, and assertPlays takes them out one at
 * a time. The tests cover sounds from clicks and from key broadcasts, their gating by
 * hardwareSound and by quitting, locking by a held touch timed by TIMER_LONG_CLICK, and button
 * colours while a key is held.
 */
package sme.oelmann.sme_tools;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import sme.oelmann.sme_tools.helpers.Timers;
import sme.oelmann.stubs.RadioModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ButtonsTest {
    /**
     * BUTTONS and SOUNDS are parallel, so index i is a button and the sound it plays; the key test
     * uses the same order for its codes and colours.
     */
    private static final int[] BUTTONS = {R.id.bSOS, R.id.bPOC, R.id.bPTT};
    private static final int[] SOUNDS = {R.raw.sos, R.raw.poc, R.raw.ptt};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The create listener fills this list in creation order, and the tests expect it empty between
     * checks.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private RadioModule module;
    private ActivityController<Dashboard> controller;
    private Dashboard dashboard;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        // the raw sounds, as MediaPlayer.create(context, resId) names them here
        for (int sound : SOUNDS) {
            // Without a media entry the shadow player cannot prepare that source; 1000 is the
            // duration in ms and 0 the preparation delay.
            ShadowMediaPlayer.addMediaInfo(source(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        module = new RadioModule(0);
        module.start();
        controller = SerialPortTest.startDashboard(new StringBuilder());
        dashboard = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (module != null) {
            module.stop();
        }
    }

    private DataSource source(int sound) {
        return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound);
    }

    // the one player made since the last call: playing the sound
    private ShadowMediaPlayer assertPlays(int sound) {
        // Exactly one player must have been made since the last call, so two players or none fail
        // here.
        assertEquals(1, players.size());
        ShadowMediaPlayer player = players.remove(0);
        assertEquals(source(sound), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        return player;
    }

    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single event at point (1, 1) with equal down and event times, where the action decides
        // whether it is a press or a release.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    private int lockImage() {
        ImageButton ibLock = (ImageButton) dashboard.findViewById(R.id.ibLock);
        // The drawable's resource id tells the lock image from the unlock image.
        return shadowOf(ibLock.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void buttonsAndKeyBroadcastsPlayTheirSounds() {
        String[] keys = {"sme.oelmann.sme_tools.KEY_SOS", "sme.oelmann.sme_tools.KEY_POC", "sme.oelmann.sme_tools.KEY_PTT"};
        ShadowMediaPlayer last = null;
        for (int i = 0; i < 3; i++) {
            dashboard.findViewById(BUTTONS[i]).performClick();
            assertPlays(SOUNDS[i]);

            // the manifest's receiver for the device's key broadcast
            app.sendBroadcast(new Intent(keys[i]).setPackage(app.getPackageName()));
            // Unlike a click, the broadcast's sound only comes after the looper has run.
            Harness.idleUntil(() -> !players.isEmpty());
            last = assertPlays(SOUNDS[i]);
        }
        // played once, then freed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, last.getState());

        // no key sounds with hardwareSound off, nor after the app was quit
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hardwareSound", false).commit();
        for (String key : keys) {
            app.sendBroadcast(new Intent(key).setPackage(app.getPackageName()));
        }
        Harness.idleFor(100);
        assertTrue(players.isEmpty());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hardwareSound", true).commit();
        shadowOf(dashboard).clickMenuItem(R.id.mQuit);
        for (String key : keys) {
            app.sendBroadcast(new Intent(key).setPackage(app.getPackageName()));
        }
        Harness.idleFor(100);
        assertTrue(players.isEmpty());
    }

    @Test
    public void holdingLockUntilTimeoutLocksAndSecondHoldUnlocks() {
        View ibLock = dashboard.findViewById(R.id.ibLock);
        View bSOS = dashboard.findViewById(R.id.bSOS);

        // released after two of the long-click timer's ticks: not locked, the count starts over
        touch(ibLock, MotionEvent.ACTION_DOWN);
        // Two ticks of the one-second timer are not enough to lock, and releasing resets its
        // counter to 0.
        Harness.idleUntil(() -> Timers.counters.get(Timers.TIMER_LONG_CLICK) >= 2);
        touch(ibLock, MotionEvent.ACTION_UP);
        assertEquals(0, (int) Timers.counters.get(Timers.TIMER_LONG_CLICK));
        // the timer is stopped: no more ticks (one a second)
        Harness.idleFor(1500);
        assertEquals(0, (int) Timers.counters.get(Timers.TIMER_LONG_CLICK));
        assertEquals(R.drawable.unlock, lockImage());
        assertFalse(ShadowToast.showedToast(app.getString(R.string.screen_locked)));

        // held until the timeout: locked; the buttons only answer with the touch message
        touch(ibLock, MotionEvent.ACTION_DOWN);
        Harness.idleUntil(() -> app.getString(R.string.screen_locked).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.lock, lockImage());
        touch(ibLock, MotionEvent.ACTION_UP);
        // A click and a touch are both tried, and neither plays a sound while the screen is
        // locked.
        bSOS.performClick();
        touch(bSOS, MotionEvent.ACTION_DOWN);
        assertEquals(app.getString(R.string.touch_message), ShadowToast.getTextOfLatestToast());
        assertTrue(players.isEmpty());

        // a second hold unlocks
        touch(ibLock, MotionEvent.ACTION_DOWN);
        Harness.idleUntil(() -> app.getString(R.string.screen_unlocked).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.drawable.unlock, lockImage());
        touch(ibLock, MotionEvent.ACTION_UP);
        // After unlocking, a click plays again, as the only player since the last check.
        bSOS.performClick();
        assertPlays(R.raw.sos);
    }

    @Test
    public void hardwareKeysColourButtonsWhileHeld() {
        int[] codes = {Dashboard.KEYCODE_SOS, Dashboard.KEYCODE_POC, Dashboard.KEYCODE_PTT};
        int[] colours = {R.color.colorred400, R.color.colorpurple400, R.color.colororange400};
        int grey = ContextCompat.getColor(dashboard, R.color.colorgrey400);
        for (int i = 0; i < 3; i++) {
            View button = dashboard.findViewById(BUTTONS[i]);
            // Both key events return true; the button shows its colour while the key is down and
            // turns grey400 once it is up.
            assertTrue(dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codes[i])));
            assertEquals(ContextCompat.getColor(dashboard, colours[i]), ((ColorDrawable) button.getBackground()).getColor());
            assertTrue(dashboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codes[i])));
            assertEquals(grey, ((ColorDrawable) button.getBackground()).getColor());
        }
    }
}

/*
 * Starts the launcher activity WelcomeActivity under Robolectric and checks its first-start flow,
 * later starts, the company link, the forward when a Dashboard already exists, and touch handling.
 * launch resolves the package's launch Intent, asserts it names WelcomeActivity, and waits for the
 * start button to become visible. On a first start, the start button only opens a dialog. Its
 * positive button stores "direct" as the data source and clears kVERY_FIRST_LOAD before the
 * Dashboard starts. With the flag already false, the button starts the Dashboard at once.
 */
package sme.oelmann.sme_tools;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Harness.reset();
    }

    @After
    public void tearDown() {
        // the welcome screen's crash handler would end the test JVM
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private WelcomeActivity launch() {
        // Resolved from the manifest, so the test also checks which activity is the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // The start button is not visible right after setup; the wait ends once it is.
        Harness.idleUntil(() -> welcome.findViewById(R.id.bStart).getVisibility() == View.VISIBLE);
        return welcome;
    }

    @Test
    public void launcherShowsStartAndFirstLoadStoresDirect() {
        WelcomeActivity welcome = launch();
        assertEquals("v. 1.0", ((TextView) welcome.findViewById(R.id.tvVersion)).getText().toString());
        // Pins the build date format to dd.MM.yyyy, the text tvBuildDate must show.
        assertTrue(BuildConfig.BUILD_DATE.matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        assertEquals(BuildConfig.BUILD_DATE, ((TextView) welcome.findViewById(R.id.tvBuildDate)).getText().toString());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.tvCompany).getVisibility());

        welcome.findViewById(R.id.bStart).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing starts until the dialog is confirmed.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idleFor(50);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals(app.getString(R.string.direct), sp.getString("kDATA_SOURCE", null));
        assertFalse(sp.getBoolean("kVERY_FIRST_LOAD", true));
        assertEquals(Dashboard.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterStartsGoStraightToDashboardAndCompanyOpensBrowser() {
        // Preset so this launch counts as a later start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("kVERY_FIRST_LOAD", false).commit();
        WelcomeActivity welcome = launch();
        welcome.findViewById(R.id.bStart).performClick();
        assertEquals(Dashboard.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // A later start must show no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        welcome.findViewById(R.id.tvCompany).performClick();
        Intent browser = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());

        // launched again while the Dashboard runs: it forwards and closes itself
        Dashboard.firstLoad = false;
        // Built without the launch Intent, since forwarding does not depend on it.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(Dashboard.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void touchWithPerformClickOptionClicksOnce() {
        // Static option read by the touch handling, set before launch so the start button picks it
        // up.
        OptionsActivity.performClick = true;
        View start = launch().findViewById(R.id.bStart);
        ButtonsTest.touch(start, MotionEvent.ACTION_DOWN);
        ButtonsTest.touch(start, MotionEvent.ACTION_UP);
        Harness.idleFor(50);
        // One dialog, so the down and up pair clicked once rather than twice.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}

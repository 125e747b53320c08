/*
 * Exercises OptionsActivity's preference screen under Robolectric: the dialog that compares the
 * app's settings with those the RadioModule reports and saves either side, baudrate changes,
 * refusing an empty frequency, the restart prompt for a new data source, resetting all settings
 * and the log-files dialog. Tests that need a module start one in mode 0 and let the Dashboard
 * configure it. They then change the module's settings directly, so opening Settings from the menu
 * shows the mismatch dialog. sent counts how often a command reached the module, which lets a test
 * wait for exactly one more. tearDown destroys Settings, then the Dashboard (already stopped when
 * Settings opened), then stops the module.
 */
package sme.oelmann.sme_tools;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;

import sme.oelmann.sme_tools.helpers.FileMaker;
import sme.oelmann.sme_tools.helpers.PortUtil;
import sme.oelmann.stubs.RadioModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The POCSAG configuration sent with the default settings: frequency 465.970 becomes 465970000
     * and baudrate 1200 the leading 1; a later test shows that 2400 makes it 2.
     */
    private static final String PO = "AT+PO_CONFIG=1,1,1,465970000";
    private final StringBuilder shown = new StringBuilder();
    private RadioModule module;
    private ActivityController<Dashboard> dashboard;
    private ActivityController<OptionsActivity> options;

    @Before
    public void setUp() {
        Harness.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (options != null) {
            options.pause().stop().destroy();
        }
        if (dashboard != null) {
            // stopped while the settings were on top
            dashboard.destroy();
        }
        if (module != null) {
            module.stop();
        }
    }

    private int sent(String command) {
        // How many times this exact command is in the module's command list; tests compare it
        // before and after an action.
        return Collections.frequency(module.commands(), command);
    }

    private Preference pref(String key) {
        // Looked up again on every call, so it follows the current OptionsActivity after a test
        // builds a new one.
        return ((PreferenceFragment) options.get().getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    // a click on the preference (its listener)
    private void click(String key) {
        // Calls the click listener directly rather than clicking a view; this only works for a
        // preference that has a listener set.
        pref(key).getOnPreferenceClickListener().onPreferenceClick(pref(key));
    }

    private static String text(AlertDialog dialog, int id) {
        // Used with R.id.alertTitle and android.R.id.message to read a dialog's title and text.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // the Dashboard configures the module in mode 0, something else sets the module otherwise,
    // then Settings is opened from the menu: the mismatch dialog
    private AlertDialog openSettingsWithMismatch() throws Exception {
        module = new RadioModule(0);
        module.start();
        dashboard = SerialPortTest.startDashboard(shown);
        // Waits for the module's power-on line and then for a PO_CONFIG written after it, that is,
        // until the Dashboard has configured the module after its reset.
        Harness.idleUntil(() -> shown.indexOf("> +PWRON:") >= 0 && shown.lastIndexOf("< AT+PO_CONFIG=") > shown.indexOf("> +PWRON:"));
        // Then waits until every PO_CONFIG line in the text has reached the module. split with
        // limit -1 keeps a trailing empty piece, so the piece count minus one is the number of
        // occurrences; two lines give three pieces.
        Harness.idleUntil(() -> shown.toString().split("< AT\\+PO_CONFIG=", -1).length - 1 == sent(PO));
        // The module now reports beacon inversion on and POCSAG at 466000000 with inversion off,
        // so both differ from the app.
        module.configure("1,1,1", "1,1,0,466000000");

        shadowOf(dashboard.get()).clickMenuItem(R.id.mSettings);
        Intent intent = shadowOf(dashboard.get()).getNextStartedActivity();
        // Paused and stopped as if Settings covered it; tearDown then only destroys it.
        dashboard.pause().stop();
        options = Robolectric.buildActivity(OptionsActivity.class, intent).setup();
        // The mismatch dialog appears once the module's settings have been compared, not during
        // setup.
        Harness.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.settings_mismatch), text(dialog, R.id.alertTitle));
        return dialog;
    }

    @Test
    public void mismatchDialogListsDifferencesAndSaveCurrentTakesModuleValues() throws Exception {
        AlertDialog dialog = openSettingsWithMismatch();
        String message = text(dialog, android.R.id.message);
        // beacon inversion off in the app, on in the module; POCSAG frequency and inversion
        assertTrue(message, message.contains("Beacon settings:\n\nData inversion\nApp \u2718\nModule \u2714\n"));
        assertTrue(message, message.contains("POCSAG monitor settings:\n\nFrequency:\nApp 465.970\nModule 466.000\n"
                + "Data inversion\nApp \u2714\nModule \u2718"));
        // Baudrate and unsolicited responses agree on both sides, so those sections are left out.
        assertFalse(message, message.contains("Baudrate") || message.contains("Unsolicited"));

        // Positive takes the module's values into the stored preferences and into the preferences
        // shown, summary and text alike.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idleFor(50);
        assertEquals("466.000", sp.getString("freq", null));
        assertEquals("466.000", pref("freq").getSummary());
        assertEquals("466.000", ((EditTextPreference) pref("freq")).getText());
        // Each getBoolean default is the opposite of the expected value, so a missing key fails
        // the check.
        assertFalse(sp.getBoolean("pocsagPolarity", true) || ((CheckBoxPreference) pref("pocsagPolarity")).isChecked());
        assertTrue(sp.getBoolean("beaconPolarity", false) && ((CheckBoxPreference) pref("beaconPolarity")).isChecked());
    }

    @Test
    public void resetCurrentSendsTheAppConfig() throws Exception {
        AlertDialog dialog = openSettingsWithMismatch();
        // Counts taken before the click, because the Dashboard already sent both commands during
        // setup.
        int po = sent(PO), bc = sent("AT+BC_CONFIG=1,1,0");

        // Negative resends the app's configuration, one more PO_CONFIG and one more BC_CONFIG, and
        // leaves the preferences unchanged.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Harness.idleUntil(() -> sent(PO) == po + 1 && sent("AT+BC_CONFIG=1,1,0") == bc + 1);
        assertEquals("465.970", sp.getString("freq", null));
        assertTrue(sp.getBoolean("pocsagPolarity", false));
    }

    @Test
    public void newBaudratesReopenThePortAndConfigureTheModule() throws Exception {
        openSettingsWithMismatch();
        ((ListPreference) pref("comBaudrate")).setValue("9600");
        // The port is reopened at 9600, on the port the module listens on.
        Harness.idleFor(50);
        assertEquals(9600, PortUtil.currentBaudrate);
        assertEquals(RadioModule.APP_PORT, PortUtil.openedPort);

        ((ListPreference) pref("baudrate")).setValue("2400");
        // The new POCSAG baudrate 2400 turns the leading field into 2.
        Harness.idleUntil(() -> sent("AT+PO_CONFIG=2,1,1,465970000") == 1);
    }

    @Test
    public void emptyFrequencyIsRefusedAndSettingsOpensAgain() throws Exception {
        AlertDialog mismatch = openSettingsWithMismatch();
        // Neutral saves neither side, so the mismatch is still there when Settings opens again.
        mismatch.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // the frequency's dialog, emptied, OK
        EditTextPreference freq = (EditTextPreference) pref("freq");
        // onClick opens the preference's edit dialog; it is not public, hence the reflection.
        ReflectionHelpers.callInstanceMethod(freq, "onClick");
        freq.getEditText().setText("");
        ((android.app.AlertDialog) freq.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idleFor(50);
        // The empty value is refused: the stored and the shown frequency both keep 465.970.
        assertEquals("465.970", sp.getString("freq", null));
        assertEquals("465.970", freq.getText());

        options.pause().stop().destroy();
        // A new OptionsActivity, built without the Dashboard's intent, compares the settings
        // again.
        options = Robolectric.buildActivity(OptionsActivity.class).setup();
        // Waits for a dialog other than the old one.
        Harness.idleUntil(() -> ShadowDialog.getLatestDialog() != mismatch && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String message = text((AlertDialog) ShadowDialog.getLatestDialog(), android.R.id.message);
        assertTrue(message, message.contains("Frequency:\nApp 465.970\nModule 466.000\n"));
    }

    @Test
    public void dataSourceChangeAsksForRestartAndCancelPutsTheOldSourceBack() {
        options = Robolectric.buildActivity(OptionsActivity.class).setup();
        ListPreference source = (ListPreference) pref("kDATA_SOURCE");
        String direct = app.getString(R.string.direct), service = app.getString(R.string.oelmann_service);

        // the user picks the service in the list
        click("kDATA_SOURCE");
        // The list was opened by the click; setValue makes the pick, and the restart question
        // follows it.
        source.setValue(service);
        AlertDialog reboot = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.reboot), text(reboot, android.R.id.message));

        // Cancel closes the question without opening another dialog and puts direct back, both in
        // the store and in the list.
        reboot.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Harness.idleFor(50);
        assertSame(reboot, ShadowDialog.getLatestDialog());
        assertFalse(reboot.isShowing());
        assertEquals(direct, sp.getString("kDATA_SOURCE", null));
        assertEquals(direct, source.getValue());

        // a new pick asks again; OK closes the screen for the restart
        click("kDATA_SOURCE");
        source.setValue(service);
        // Each pick opens a new question.
        assertNotSame(reboot, ShadowDialog.getLatestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idleFor(50);
        // OK sets FLAG_REBOOT and finishes the screen.
        assertTrue(OptionsActivity.FLAG_REBOOT);
        assertTrue(options.get().isFinishing());
    }

    @Test
    public void resetSettingsRestoresEveryDefault() {
        // key, default, another value
        String[] strings = {"ports", Dashboard.defaultPort, "/dev/ttyUSB9", "comBaudrate", "38400", "9600",
                "loopFreq", "1", "5", "baudrate", "1200", "2400", "freq", "465.970", "466.000", "maxVol", "30", "100",
                "pocsagType", app.getString(R.string.none), app.getString(R.string.pt_motorola),
                "kDATA_SOURCE", app.getString(R.string.direct), app.getString(R.string.oelmann_service)};
        // trues holds checkboxes whose default is on, falses those whose default is off; each is
        // first set to the opposite.
        String[] trues = {"connectOnStart", "beaconSound", "pocsagSound", "unsolicitedResponces",
                "unsolicitedResponcesBeacon", "pocsagPolarity", "hardwareSound"};
        String[] falses = {"beaconPolarity", "loudSound"};
        // beaconPolling is set off and must stay off, because the reset leaves it alone.
        SharedPreferences.Editor edit = sp.edit().putBoolean("beaconPolling", false);
        // strings holds triples of key, default and other value, so the loops step by three:
        // "baudrate" is first set to "2400" and must come back as "1200".
        for (int i = 0; i < strings.length; i += 3) {
            edit.putString(strings[i], strings[i + 2]);
        }
        for (String key : trues) {
            edit.putBoolean(key, false);
        }
        for (String key : falses) {
            edit.putBoolean(key, true);
        }
        edit.commit();
        options = Robolectric.buildActivity(OptionsActivity.class).setup();

        // The reset asks first; the positive button applies it.
        click("resetSettings");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idleFor(50);
        for (int i = 0; i < strings.length; i += 3) {
            // Each string preference's stored value and its summary must both be back at the
            // default.
            assertEquals(strings[i], strings[i + 1], sp.getString(strings[i], null));
            assertEquals(strings[i], strings[i + 1], pref(strings[i]).getSummary());
        }
        for (String key : trues) {
            assertTrue(key, sp.getBoolean(key, false) && ((CheckBoxPreference) pref(key)).isChecked());
        }
        for (String key : falses) {
            assertFalse(key, sp.getBoolean(key, true) || ((CheckBoxPreference) pref(key)).isChecked());
        }
        assertEquals("465.970", ((EditTextPreference) pref("freq")).getText());
        // polling is kept; the data source went back to direct, which needs a restart
        assertFalse(sp.getBoolean("beaconPolling", true));
        // kDATA_SOURCE went from the service back to direct, so the reset ends with the restart
        // question.
        assertEquals(app.getString(R.string.reboot), text((AlertDialog) ShadowDialog.getLatestDialog(), android.R.id.message));
    }

    @Test
    public void logFilesDialogListsShowsAndDeletesTxtFiles() {
        // Makes two .txt logs and an .xml book, which the dialog must not list or delete.
        FileMaker.createAppDir(app.getExternalCacheDir().getAbsolutePath());
        File crash = new File(FileMaker.dir + "tools_exceptions.txt");
        File other = new File(FileMaker.dir + "z_log.txt");
        File book = new File(FileMaker.dir + "ric_book.xml");
        FileMaker.saveText("java.lang.RuntimeException: boom\n", crash.getPath());
        FileMaker.saveText("log", other.getPath());
        FileMaker.saveText("<rics/>", book.getPath());
        options = Robolectric.buildActivity(OptionsActivity.class).setup();

        click("logFiles");
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Lets the list lay out its rows before they are read.
        Harness.idleFor(50);
        ListView lv = (ListView) list.findViewById(R.id.lvGeneral);
        // Only the two .txt files get rows.
        assertEquals(2, lv.getChildCount());
        assertEquals("tools_exceptions.txt", ((TextView) lv.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        assertEquals("z_log.txt", ((TextView) lv.getChildAt(1).findViewById(R.id.tvName)).getText().toString());

        // Details shows the file's whole text in an edit field.
        lv.getChildAt(0).findViewById(R.id.imgButtonDetails).performClick();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("java.lang.RuntimeException: boom\n", ((EditText) details.findViewById(R.id.etDetailed)).getText().toString());
        details.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Harness.idleFor(50);

        // Remove deletes the file and drops its row at once.
        lv.getChildAt(0).findViewById(R.id.imgButtonRemove).performClick();
        assertFalse(crash.exists());
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("z_log.txt", lv.getAdapter().getItem(0));

        // Neutral deletes every remaining .txt file, keeps the .xml and confirms with a toast.
        list.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Harness.idleFor(50);
        assertFalse(other.exists());
        assertTrue(book.exists());
        assertEquals(app.getString(R.string.log_files_deleted), ShadowToast.getTextOfLatestToast());

        // no log files left: no dialog
        assertSame(details, ShadowDialog.getLatestDialog());
        // With no .txt file left, the click opens no dialog, so the latest one is still the
        // details dialog.
        click("logFiles");
        assertSame(details, ShadowDialog.getLatestDialog());
    }
}

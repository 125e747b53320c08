/*
 * Drives the three screens reached from the Dashboard (About, the serial terminal and the
 * Bluetooth device scan) under Robolectric and checks what each one shows. Each test builds the
 * Dashboard through SerialPortTest.startDashboard, which appends every terminal insert to shown.
 * It then clicks a menu item or view and passes the started Intent to open. open pauses and stops
 * the Dashboard before building the new screen, so tearDown destroys the screen fully but the
 * Dashboard only needs destroy. The terminal and scan tests start a RadioModule first, because it
 * creates the pseudo-terminal pair the Dashboard opens.
 */
package sme.oelmann.sme_tools;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

import sme.oelmann.stubs.DataService;
import sme.oelmann.stubs.RadioModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receives every inserted piece of Dashboard terminal text through the watcher that
     * startDashboard attaches, so earlier output stays checkable after the terminal clears itself.
     */
    private final StringBuilder shown = new StringBuilder();
    private RadioModule module;
    private ActivityController<Dashboard> dashboard;
    /**
     * Wildcard so open can store any screen type; it stays null when a test opens none, which
     * tearDown checks.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() {
        Harness.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) {
            // The screen is on top, so it goes through pause and stop before destroy, the reverse
            // of how open built it.
            screen.pause().stop().destroy();
        }
        if (dashboard != null) {
            // stopped while the screen was on top
            dashboard.destroy();
        }
        // Stopped after both activities are destroyed, so the pseudo-terminals socat made outlive
        // everything that used them.
        if (module != null) {
            module.stop();
        }
    }

    // the Dashboard from its start with the module stand-in in mode 0, configured
    private void startWithModule() throws Exception {
        module = new RadioModule(0);
        module.start();
        dashboard = SerialPortTest.startDashboard(shown);
        // The condition needs a "+PWRON:" reply and an AT+PO_CONFIG= command shown after it.
        // lastIndexOf compared with the first "+PWRON:" rules out a configuration written before
        // the ATZ reset.
        Harness.idleUntil(() -> shown.indexOf("> +PWRON:") >= 0 && shown.lastIndexOf("< AT+PO_CONFIG=") > shown.indexOf("> +PWRON:"));
    }

    // the screen the Dashboard started; the Dashboard below it is paused and stopped
    private <T extends Activity> T open(Class<T> type) {
        // Takes the Intent the Dashboard started. It is reused in buildActivity below, so its
        // extras, such as the terminal text, reach the screen.
        Intent intent = shadowOf(dashboard.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Mirrors Android, which pauses and stops the calling activity once another one covers it.
        dashboard.pause().stop();
        // setup() runs create, start, postCreate, resume and visible, so the returned screen has
        // its views populated.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller;
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        // Casts to TextView, so ids of other view types throw ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionBuildDateAndReportedFirmware() {
        // Choosing the service as data source makes the Dashboard ask DataService for module data
        // instead of using the serial port.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("kDATA_SOURCE", app.getString(R.string.oelmann_service)).commit();
        // DataService answers "2.15,7,0", meaning firmware 2.15, revision 7, mode 0. It only
        // answers after the open-port command, so the wait below also proves the port request went
        // out.
        DataService.register(app, "2.15,7,0");
        dashboard = SerialPortTest.startDashboard(shown);
        Harness.idleUntil(() -> "2.15".equals(OptionsActivity.MODULE_FIRMWARE));

        shadowOf(dashboard.get()).clickMenuItem(R.id.mAbout);
        AboutActivity about = open(AboutActivity.class);
        assertEquals("1.0", text(about, R.id.tvAboutVersion));
        assertEquals(BuildConfig.BUILD_DATE, text(about, R.id.tvAboutBuildDate));
        assertEquals("2.15", text(about, R.id.tvAboutFirmware));
        assertEquals("7", text(about, R.id.tvAboutRevision));
    }

    @Test
    public void serialMonitorSendsTypedCommandShowsReplyAndLoops() throws Exception {
        // The loop interval in seconds, checked against the measured gap at the end.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("loopFreq", "2").commit();
        startWithModule();
        dashboard.get().findViewById(R.id.tvSerial_Mon).performClick();
        // the terminal as it was handed on, then all that is shown from now on (it wipes itself past 350)
        String before = ((EditText) dashboard.get().findViewById(R.id.etTerminal)).getText().toString();
        TermActivity term = open(TermActivity.class);
        EditText etTerm = (EditText) term.findViewById(R.id.etTerm);
        // The terminal starts with the Dashboard's text. A non-empty before keeps this check from
        // passing trivially.
        assertTrue(before.length() > 0 && etTerm.getText().toString().startsWith(before));
        StringBuilder seen = new StringBuilder();
        etTerm.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                seen.append(s.subSequence(start, start + count));
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Baseline count, because configuring the module already sent AT+GMM? once.
        int gmm = Collections.frequency(module.commands(), "AT+GMM?");
        ((EditText) term.findViewById(R.id.etCommand)).setText("AT+GMM?");
        term.findViewById(R.id.bSend).performClick();
        // Requires the sent line and then the module's reply after it, in that order.
        Harness.idleUntil(() -> seen.indexOf("< AT+GMM?") >= 0 && seen.indexOf("> +GMM: 1.07,3,0") > seen.indexOf("< AT+GMM?"));
        // Exactly one more, so one Send click writes the command once.
        assertEquals(gmm + 1, Collections.frequency(module.commands(), "AT+GMM?"));

        // the loop sends at once, then every loopFreq seconds
        ((Switch) term.findViewById(R.id.swLoop)).setChecked(true);
        // gmm + 2 is the send made as soon as the switch turns on.
        Harness.idleUntil(() -> Collections.frequency(module.commands(), "AT+GMM?") == gmm + 2);
        long first = System.currentTimeMillis();
        Harness.idleUntil(() -> Collections.frequency(module.commands(), "AT+GMM?") == gmm + 3);
        long interval = System.currentTimeMillis() - first;
        // With loopFreq 2 the gap should be near 2000 ms, and 1500 leaves slack for polling. The
        // measured value is the failure message.
        assertTrue(String.valueOf(interval), interval > 1500);
    }

    @Test
    public void bluetoothMonitorListsFoundDevices() throws Exception {
        startWithModule();
        dashboard.get().findViewById(R.id.tvBluetooth_Mon).performClick();
        DeviceScanActivity scan = open(DeviceScanActivity.class);
        assertEquals(app.getString(R.string.bt_scanning), text(scan, R.id.tvScanState));

        // The Pager address is found twice; the expected count of 2 shows that a repeated address
        // adds no second entry.
        String[][] found = {{"00:11:22:33:44:55", "Pager"}, {"66:77:88:99:AA:BB", "Headset"}, {"00:11:22:33:44:55", "Pager"}};
        for (String[] d : found) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(d[0]);
            shadowOf(device).setName(d[1]);
            // Sent through the application context, so any receiver the scan screen registered for
            // ACTION_FOUND gets it.
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Harness.idleFor(50);

        ListAdapter list = ((ListView) scan.findViewById(R.id.lvDevices)).getAdapter();
        assertEquals(2, list.getCount());
        // Each entry is the name, a newline and the address, in the order devices were first
        // found.
        assertEquals("Pager\n00:11:22:33:44:55", list.getItem(0));
        assertEquals("Headset\n66:77:88:99:AA:BB", list.getItem(1));
        assertEquals(app.getString(R.string.bt_scan_finished), text(scan, R.id.tvScanState));
    }
}

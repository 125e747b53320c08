/*
 * Drives the Dashboard under Robolectric with its data coming from a registered DataService
 * instead of a serial port. The service answers the module-data query, and its pages end up in
 * Memory, in the Dashboard's stack counter, in the text collected in shown and on the POCSAG
 * screen. Each test starts from Harness.reset() with the data source preference set to the
 * service. tearDown destroys the POCSAG screen, then the Dashboard, then unregisters the service's
 * broadcast receiver, so the next test finds no receiver left over.
 */
package sme.oelmann.sme_tools;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ImageView;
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

import java.util.Collections;

import sme.oelmann.sme_tools.helpers.Memory;
import sme.oelmann.stubs.DataService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DataService service;
    private ActivityController<Dashboard> controller;
    private ActivityController<POCSAGActivity> pocsag;
    private final StringBuilder shown = new StringBuilder();

    @Before
    public void setUp() {
        // Restores the statics an earlier test in the same sandbox left behind; the assertions on
        // OptionsActivity fields depend on them starting at "- - - -" and -1.
        Harness.reset();
        // as the first-load dialog leaves it when the service is picked
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("kDATA_SOURCE", app.getString(R.string.oelmann_service))
                .putBoolean("kVERY_FIRST_LOAD", false).commit();
    }

    @After
    public void tearDown() {
        // The POCSAG screen goes before the Dashboard that started it; a controller stays null
        // when its test never built it.
        if (pocsag != null) {
            pocsag.pause().stop().destroy();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Stays null in the test that sends its reply by hand.
        if (service != null) {
            app.unregisterReceiver(service);
        }
    }

    private Dashboard start() {
        // shown collects the text the Dashboard writes, which the tests search for datagram lines.
        controller = SerialPortTest.startDashboard(shown);
        return controller.get();
    }

    private static int light(Dashboard dashboard, int id) {
        // The resource id the drawable was created from, so a status light can be compared with
        // R.drawable.shape_green.
        return shadowOf(((ImageView) dashboard.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean checked(Dashboard dashboard, int id) {
        return ((Switch) dashboard.findViewById(id)).isChecked();
    }

    @Test
    public void serviceSetsUpDashboardAndHandsOnPages() {
        // The reply "1.07,3,0" is read as firmware, revision and module mode, as the assertions
        // below show.
        service = DataService.register(app, "1.07,3,0");
        Dashboard dashboard = start();
        // Module data arrives through broadcasts handled on the main looper, so the test polls
        // until both the RS light and the POCSAG switch have changed.
        Harness.idleUntil(() -> light(dashboard, R.id.ivRS) == R.drawable.shape_green && checked(dashboard, R.id.swPOCSAG));

        assertEquals("1.07", OptionsActivity.MODULE_FIRMWARE);
        assertEquals("3", OptionsActivity.MODULE_REVISION);
        assertEquals(0, OptionsActivity.moduleMode);
        assertTrue(checked(dashboard, R.id.swBeacon));
        // The Dashboard sent both the open-port and the get-module-data commands to the service.
        assertTrue(service.commands().contains(app.getString(R.string.command_open_port)));
        assertTrue(service.commands().contains(app.getString(R.string.command_get_module_data)));

        service.page("1234567,7654321", "Hello from the service");
        // The page also arrives by broadcast, hence the wait instead of an immediate check.
        Harness.idleUntil(() -> Memory.pocsagMessages.size() == 1);
        assertEquals("Hello from the service", Memory.pocsagMessages.get(0));
        // RICs are stored space-separated with a trailing space: "1234567,7654321" becomes
        // "1234567 7654321 ".
        assertEquals("1234567 7654321 ", Memory.rics.get(0));
        // the five lists stay parallel (the POCSAG screen deletes by index in all of them)
        assertEquals(1, Memory.raw.size());
        assertEquals("0-1", ((TextView) dashboard.findViewById(R.id.tvCurrentPOCSAGStackSize)).getText().toString());
        String text = shown.toString();
        assertTrue(text, text.contains("<OelmannDatagram>"));
        assertTrue(text, text.contains("<destination>1234567,7654321</destination>"));
        assertTrue(text, text.contains("<content>Hello from the service</content>"));

        dashboard.findViewById(R.id.tvPOCSAG_Mon).performClick();
        // Robolectric does not start the activity on its own; the intent the click produced is
        // used to build it.
        pocsag = Robolectric.buildActivity(POCSAGActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        assertEquals("Hello from the service", ((TextView) pocsag.get().findViewById(R.id.etPOCSAG)).getText().toString());
        // With two RICs the screen shows the first one followed by "...".
        assertEquals("1234567...", ((TextView) pocsag.get().findViewById(R.id.tvRIC)).getText().toString());
    }

    @Test
    public void shortModuleDataChangesNothingButLightsService() {
        // no service registered: the test gives the one reply
        Dashboard dashboard = start();
        // Gives the Dashboard time to send its query; with no reply, the RS light is not green.
        Harness.idleFor(50);
        assertNotEquals(R.drawable.shape_green, light(dashboard, R.id.ivRS));

        // The reply has two fields instead of three, which lights the indicator but is not taken
        // as module data: firmware, revision and mode keep their reset values, and both switches
        // stay off.
        app.sendBroadcast(new Intent(DataService.OUT).putExtra(DataService.OUT, "MODULE_DATA:1.07,3"));
        Harness.idleFor(50);
        assertEquals(R.drawable.shape_green, light(dashboard, R.id.ivRS));
        assertEquals("- - - -", OptionsActivity.MODULE_FIRMWARE);
        assertEquals("- - - -", OptionsActivity.MODULE_REVISION);
        assertEquals(-1, OptionsActivity.moduleMode);
        assertFalse(checked(dashboard, R.id.swBeacon));
        assertFalse(checked(dashboard, R.id.swPOCSAG));
    }

    @Test
    public void datagramOfOtherSignalIsIgnored() {
        service = DataService.register(app, "1.07,3,0");
        start();
        Harness.idleFor(50);

        // A datagram of the BEACON signal is neither stored nor written to the terminal text.
        service.send("BEACON", "1234567", "Not a page");
        Harness.idleFor(50);
        assertTrue(Memory.pocsagMessages.isEmpty());
        assertTrue(Memory.raw.isEmpty());
        assertFalse(shown.toString(), shown.toString().contains("OelmannDatagram"));

        // a page after it is taken: the one before was seen and let go
        service.page("1234567", "Page");
        Harness.idleUntil(() -> Memory.pocsagMessages.size() == 1);
        // Exactly one entry shows that the earlier datagram left nothing in the list.
        assertEquals(Collections.singletonList("Page"), Memory.pocsagMessages);
    }
}

/*
 * Checks the Dashboard's serial side against RadioModule, which answers AT commands across a socat
 * pseudo-terminal pair. It covers opening the port, the ATZ reset and the configuration after it,
 * the port dialog, quitting, how the mode field of +GMM sets the Beacon and POCSAG switches, and
 * the Parser readers. The module must be started before the Dashboard, because RadioModule.start
 * returns only once both pty links exist. Terminal text collects in shown, where "<" lines are
 * commands sent and ">" lines are module replies. module.commands() lists what actually reached
 * the module.
 */
package sme.oelmann.sme_tools;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import sme.oelmann.sme_tools.helpers.Parser;
import sme.oelmann.sme_tools.helpers.PortUtil;
import sme.oelmann.stubs.RadioModule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    private RadioModule module;
    private ActivityController<Dashboard> controller;
    // all that the terminal showed, since it wipes itself past 350 characters
    private final StringBuilder shown = new StringBuilder();

    @Before
    public void setUp() {
        Harness.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Also called mid-test by moduleModeDecidesSwitchesAndLights between modes, so that socat
        // ends and the next RadioModule can create the same links.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (module != null) {
            module.stop();
        }
    }

    // the Dashboard from its start with the module stand-in in the given mode on the port
    static ActivityController<Dashboard> startDashboard(StringBuilder shown) {
        // Only create() runs here, so the watcher is in place before start and resume, and their
        // terminal output is recorded.
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class).create();
        ((EditText) controller.get().findViewById(R.id.etTerminal)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the inserted range is appended. When the terminal clears itself, count is
                // 0, so shown keeps growing.
                shown.append(s.subSequence(start, start + count));
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Returns the activity resumed and visible, which the menu clicks and dialogs in the tests
        // rely on.
        return controller.start().resume().visible();
    }

    private Dashboard start(int mode) throws Exception {
        // RadioModule puts mode into the third field of its +GMM reply, which the Dashboard reads
        // to pick the switches.
        module = new RadioModule(mode);
        module.start();
        controller = startDashboard(shown);
        return controller.get();
    }

    private static int light(Dashboard dashboard, int id) {
        Drawable drawable = ((ImageView) dashboard.findViewById(id)).getDrawable();
        // Robolectric records which resource the drawable was made from, so lights compare
        // directly with R.drawable.shape_green or shape_red.
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void dashboardOpensPortResetsAndConfiguresModule() throws Exception {
        Dashboard dashboard = start(0);
        Harness.idleUntil(() -> shown.indexOf("> +PWRON:") >= 0 && shown.lastIndexOf("< AT+PO_CONFIG=") > shown.indexOf("> +PWRON:"));

        // The Dashboard opened the app end of the pseudo-terminal pair at 38400 baud.
        assertEquals(RadioModule.APP_PORT + "/38400", ((TextView) dashboard.findViewById(R.id.tvOpenedPort)).getText().toString());
        String text = shown.toString();
        assertTrue(text, text.contains("< ATZ"));
        assertTrue(text, text.contains("> +PWRON:"));
        assertTrue(text, text.contains("< AT+GMM?"));
        assertTrue(text, text.contains("> +GMM: 1.07,3,0"));
        // The values written match RadioModule's defaults, bcConfig "1,1,0" and poConfig
        // "1,1,1,465970000".
        assertTrue(text, text.contains("< AT+BC_CONFIG=1,1,0"));
        assertTrue(text, text.contains("< AT+PO_CONFIG=1,1,1,465970000"));
        assertTrue(((Switch) dashboard.findViewById(R.id.swBeacon)).isChecked());
        assertTrue(((Switch) dashboard.findViewById(R.id.swPOCSAG)).isChecked());
        assertEquals(R.drawable.shape_green, light(dashboard, R.id.ivRS));
        assertEquals(R.drawable.shape_green, light(dashboard, R.id.ivBeacon));
        assertEquals(R.drawable.shape_green, light(dashboard, R.id.ivPOCSAG));
        // Confirms the configuration reached the module, not just the terminal.
        assertTrue(module.commands().contains("AT+PO_CONFIG=1,1,1,465970000"));

        // paused and resumed (as by a permission prompt): a broadcast is still handled once
        controller.pause().resume();
        // sendBroadcastSync delivers on the calling thread before returning, so the count below
        // needs no wait.
        LocalBroadcastManager.getInstance(dashboard).sendBroadcastSync(new Intent("SERVICE").putExtra("SERVICE", "CMD: AT+ONCE"));
        // Splitting with limit -1 keeps empty pieces, so n occurrences give n + 1 parts. For
        // example, 2 parts means exactly one "< AT+ONCE", while a receiver registered again on
        // resume would show it twice.
        assertEquals(2, shown.toString().split("< AT\\+ONCE", -1).length);
    }

    @Test
    public void portDialogClosesAndReopensAndQuitResetsModule() throws Exception {
        Dashboard dashboard = start(0);
        Harness.idleUntil(() -> shown.indexOf("< AT+PO_CONFIG=") >= 0);

        // This menu item opens the port dialog, read back as the latest dialog.
        shadowOf(dashboard).clickMenuItem(R.id.mOpenClose);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RadioModule.APP_PORT, ((TextView) dialog.findViewById(R.id.tvSerialPort)).getText().toString());
        assertEquals("38400", ((TextView) dialog.findViewById(R.id.tvBaudrate)).getText().toString());
        Switch swOn = (Switch) dialog.findViewById(R.id.swOn);
        assertTrue(swOn.isChecked());

        // Switching off closes the port: openedPort empties, the port label clears and the RS
        // light turns red.
        swOn.setChecked(false);
        assertEquals("", PortUtil.openedPort);
        assertEquals("", ((TextView) dashboard.findViewById(R.id.tvOpenedPort)).getText().toString());
        assertEquals(R.drawable.shape_red, light(dashboard, R.id.ivRS));

        // a device with this one port
        PortUtil.ports = new String[]{RadioModule.APP_PORT};
        // Baseline, since the start already sent ATZ.
        int atz = countATZ();
        swOn.setChecked(true);
        assertEquals(RadioModule.APP_PORT, PortUtil.openedPort);
        assertEquals(R.drawable.shape_green, light(dashboard, R.id.ivRS));
        // Reopening resets the module again, adding one ATZ.
        Harness.idleUntil(() -> countATZ() == atz + 1);

        shadowOf(dashboard).clickMenuItem(R.id.mQuit);
        // Quitting sends a further ATZ before the activity finishes.
        Harness.idleUntil(() -> countATZ() == atz + 2);
        assertTrue(dashboard.isFinishing());
        assertTrue(Dashboard.isExited);
    }

    private int countATZ() {
        // The module trims each line before recording it, so only bare "ATZ" commands count.
        return Collections.frequency(module.commands(), "ATZ");
    }

    @Test
    public void moduleModeDecidesSwitchesAndLights() throws Exception {
        Dashboard dashboard = start(1);
        // In mode 1 RadioModule never announces pages, and the app turns the POCSAG switch off and
        // skips PO_CONFIG.
        Harness.idleUntil(() -> shown.indexOf("< AT+BC_CONFIG=") >= 0);
        assertTrue(((Switch) dashboard.findViewById(R.id.swBeacon)).isChecked());
        assertFalse(((Switch) dashboard.findViewById(R.id.swPOCSAG)).isChecked());
        assertEquals(R.drawable.shape_red, light(dashboard, R.id.ivPOCSAG));
        assertFalse(module.commands().toString().contains("AT+PO_CONFIG="));
        tearDown();

        // Called again for each new module, as in setUp.
        Harness.reset();
        dashboard = start(2);
        Harness.idleUntil(() -> shown.indexOf("< AT+PO_CONFIG=") >= 0);
        assertFalse(((Switch) dashboard.findViewById(R.id.swBeacon)).isChecked());
        assertTrue(((Switch) dashboard.findViewById(R.id.swPOCSAG)).isChecked());
        assertEquals(R.drawable.shape_red, light(dashboard, R.id.ivBeacon));
        // In mode 2 RadioModule reports no beacon data, and the app turns the Beacon switch off
        // and skips BC_CONFIG.
        assertFalse(module.commands().toString().contains("AT+BC_CONFIG="));
        tearDown();

        Harness.reset();
        dashboard = start(7);
        // A mode outside 0 to 2 makes the app show this toast and leave both switches off and both
        // lights red.
        Harness.idleUntil(() -> "Error reading module data!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((Switch) dashboard.findViewById(R.id.swBeacon)).isChecked());
        assertFalse(((Switch) dashboard.findViewById(R.id.swPOCSAG)).isChecked());
        assertEquals(R.drawable.shape_red, light(dashboard, R.id.ivBeacon));
        assertEquals(R.drawable.shape_red, light(dashboard, R.id.ivPOCSAG));
    }

    @Test
    public void readersTakeTheirLineOutOfMultiLineReplies() {
        // The "+PO_CONFIG:" line follows an earlier OK, so the reader must find its own line among
        // others.
        String reply = "\r\nOK\r\n\r\n+PO_CONFIG: 2,0,1,466000000\r\n\r\nOK\r\n";
        assertArrayEquals(new String[]{"2", "0", "1", "466000000"}, Parser.getPOCSAGCfg(reply));
        assertArrayEquals(new String[]{"1.07", "3", "0"}, Parser.getGMMData("\r\n+PWRON:\r\n+GMM: 1.07,3,0\r\nOK\r\n"));
        // getBatch reads the +PO_READ line (batches, index, hex codewords) and ignores the
        // +PO_DATA line before it.
        assertArrayEquals(new String[]{"2", "1", "7A89C197"}, Parser.getBatch("+PO_DATA: 1,2\r\n+PO_READ: 2,1,7A89C197\r\n"));
        assertEquals("1", Parser.getBeaconCfg("+BC_CONFIG: 1,0,1\r\nOK")[2]);
        // A reply without the data line gives an empty array.
        assertEquals(0, Parser.getPOCSAGData("\r\nOK\r\n").length);
        assertEquals("+GMM: 1", Parser.convertHEXStringToASCII("2b 47 4d 4d 3a 20 31"));
        // Index 0 reads the most significant bit of 0x80 and index 7 the least, so bits are
        // counted from the top.
        assertEquals(1, Parser.getBit((byte) 0x80, 0));
        assertEquals(0, Parser.getBit((byte) 0x80, 7));
    }
}

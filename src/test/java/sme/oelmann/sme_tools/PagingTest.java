/*
 * Sends pages from the RadioModule in mode 0 through the Dashboard and checks what the POCSAG
 * decoding leaves in Memory: messages, RICs and raw lists kept in step, the stack counter, the
 * notification and sound, the RIC filter and decoding across batches. It also checks the RIC
 * book's limits and message deletion on the POCSAG screen. start waits until the module has
 * reported power-on, the Dashboard has sent a PO_CONFIG after it and POCSAGProcessor is enabled,
 * so pages sent afterwards get read. openPOCSAG clicks the monitor and builds the screen from the
 * intent that click started.
 */
package sme.oelmann.sme_tools;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sme.oelmann.sme_tools.helpers.Memory;
import sme.oelmann.sme_tools.helpers.POCSAGProcessor;
import sme.oelmann.stubs.RadioModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RadioModule module;
    private ActivityController<Dashboard> controller;
    private ActivityController<POCSAGActivity> pocsag;
    private final StringBuilder shown = new StringBuilder();

    @Before
    public void setUp() {
        Harness.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (pocsag != null) {
            pocsag.pause().stop().destroy();
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (module != null) {
            module.stop();
        }
    }

    // the Dashboard with the stand-in in mode 0, once the module was reset and POCSAG configured
    private Dashboard start() throws Exception {
        module = new RadioModule(0);
        module.start();
        controller = SerialPortTest.startDashboard(shown);
        Harness.idleUntil(() -> shown.indexOf("> +PWRON:") >= 0
                && shown.lastIndexOf("< AT+PO_CONFIG=") > shown.indexOf("> +PWRON:") && POCSAGProcessor.enabled);
        return controller.get();
    }

    // the POCSAG screen as the Dashboard's POCSAG monitor opens it
    private POCSAGActivity openPOCSAG(Dashboard dashboard) {
        dashboard.findViewById(R.id.tvPOCSAG_Mon).performClick();
        pocsag = Robolectric.buildActivity(POCSAGActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        return pocsag.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(POCSAGActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void twoPagesAreStoredNotifiedAndShownNewestFirst() throws Exception {
        // Gives the received-page sound a length of 1000 ms with no preparation delay, so
        // ShadowMediaPlayer can play it to the end; the listener collects every player created.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.pocsag_received),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Dashboard dashboard = start();
        // 1234560 lies in frame 0, its text runs over seven message words
        module.page(1234560, "Fire at main street!");
        module.page(1234567, "Hello");
        // Pages are decoded as the main looper runs, so the test polls.
        Harness.idleUntil(() -> Memory.pocsagMessages.size() == 2);

        assertEquals(Arrays.asList("Fire at main street!", "Hello"), Memory.pocsagMessages);
        // Each RIC is stored with a trailing space.
        assertEquals(Arrays.asList("1234560 ", "1234567 "), Memory.rics);
        assertEquals("0-2", text(dashboard, R.id.tvCurrentPOCSAGStackSize));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 carries the new-page title.
        assertEquals(app.getString(R.string.new_pocsag), shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        // each page's sound is played, then freed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of looper time is past the one-second sound, so both players have reached
        // END.
        assertEquals(2, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }

        POCSAGActivity screen = openPOCSAG(dashboard);
        assertEquals("Hello", text(screen, R.id.etPOCSAG));
        // A single RIC is shown without the trailing space and without "...".
        assertEquals("1234567", text(screen, R.id.tvRIC));
        // The newest page is shown and an older one exists, so back is enabled.
        assertEquals(R.drawable.back_enabled, image(screen, R.id.ivBack));

        // paused and resumed: the terminal is not shown twice
        String state = text(screen, R.id.etPOCSAG_State);
        pocsag.pause().resume();
        // Pausing and resuming leaves the terminal text as it was.
        assertEquals(state, text(screen, R.id.etPOCSAG_State));
    }

    @Test
    public void ricFilterKeepsSelectedAndDropsOthers() throws Exception {
        // selectedRICsList holds the RICs to keep, each followed by a comma; only 1234567 is in
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("selectedRICsList", "1234567,").commit();
        start();
        module.page(1234560, "Dropped");
        module.page(1234567, "Hello");
        Harness.idleUntil(() -> Memory.pocsagMessages.size() == 1);

        assertEquals(Collections.singletonList("Hello"), Memory.pocsagMessages);
        assertEquals(Collections.singletonList("1234567 "), Memory.rics);
        // the five lists stay parallel: nothing of the dropped page is kept
        assertEquals(1, Memory.raw.size());
        // globalCounter counts only the page that was kept.
        assertEquals(1, POCSAGProcessor.globalCounter);
    }

    @Test
    public void multiWordTextAcrossBatchesIsDecoded() throws Exception {
        Dashboard dashboard = start();
        // frame 7: the address is the 15th codeword, twelve message words run into the second batch
        module.page(1654327, "Multi-word page across two batches");
        Harness.idleUntil(() -> Memory.pocsagMessages.size() == 1);
        assertEquals("Multi-word page across two batches", Memory.pocsagMessages.get(0));
        assertEquals("1654327 ", Memory.rics.get(0));
        // The command list shows that AT+PO_READ=1 reached the module.
        assertTrue(module.commands().contains("AT+PO_READ=1"));

        // the built-in sample: address in frame 7, six message words across the batch border
        POCSAGProcessor processor = new POCSAGProcessor(dashboard);
        // A processor made on the Dashboard decodes its built-in sample into Memory at index 1;
        // destroy is called right after.
        processor.testMsg();
        processor.destroy();
        // Unlike the module's pages, the sample's text ends in a space.
        assertEquals("controllebericht ", Memory.pocsagMessages.get(1));
        assertEquals("200999 ", Memory.rics.get(1));
    }

    @Test
    public void ricBookRefusesEmptyDuplicateAndSixtyFifth() throws Exception {
        // a stored book of 63 RICs "1".."63"
        StringBuilder rics = new StringBuilder();
        // The RICs "1" to "63", each followed by a comma, go into both lists, so each RIC gets a
        // name equal to itself.
        for (int i = 1; i <= 63; i++) {
            rics.append(i).append(",");
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("RICList", rics.toString()).putString("nameList", rics.toString()).commit();
        POCSAGActivity screen = openPOCSAG(start());

        shadowOf(screen).clickMenuItem(R.id.mRIC_TABLE_P);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText ric = (EditText) dialog.findViewById(R.id.etRIC_d);
        EditText name = (EditText) dialog.findViewById(R.id.etName_d);
        ListView book = (ListView) dialog.findViewById(R.id.lvRICBook);
        View add = dialog.findViewById(R.id.bAdd);

        // A RIC without a name is refused with a toast.
        ric.setText("64");
        add.performClick();
        assertEquals(app.getString(R.string.empty_field), ShadowToast.getTextOfLatestToast());
        // a comma would split the stored name
        name.setText("Fire, station");
        add.performClick();
        // The name with a comma was not added either; the book still has 63.
        assertEquals(63, book.getAdapter().getCount());
        // RIC 5 is already in the book.
        ric.setText("5");
        name.setText("dup");
        add.performClick();
        assertEquals(app.getString(R.string.ric_contains), ShadowToast.getTextOfLatestToast());

        // The successful 64th entry must show no toast.
        int toasts = ShadowToast.shownToastCount();
        ric.setText("64");
        add.performClick();
        assertEquals(64, book.getAdapter().getCount());
        // Entries read "RIC [name]"; the 64th is at index 63.
        assertEquals("64 [dup]", book.getAdapter().getItem(63));
        assertEquals(toasts, ShadowToast.shownToastCount());

        ric.setText("65");
        add.performClick();
        // 64 is the limit, so the 65th is refused.
        assertEquals(app.getString(R.string.max_number), ShadowToast.getTextOfLatestToast());
        assertEquals(64, book.getAdapter().getCount());
    }

    @Test
    public void deleteCurrentAtLastAndFirstKeepsListsParallel() throws Exception {
        Dashboard dashboard = start();
        // The RICs step by 8, so all three fall in frame 0 (RIC mod 8).
        module.page(1000000, "First");
        module.page(1000008, "Midst");
        module.page(1000016, "Final");
        Harness.idleUntil(() -> Memory.pocsagMessages.size() == 3);
        POCSAGActivity screen = openPOCSAG(dashboard);
        // The newest page is shown first.
        assertEquals("Final", text(screen, R.id.etPOCSAG));

        // the newest (last) one: the view steps back to the one before
        deleteCurrent(screen);
        // Deleting the current message removes it from Memory.
        assertEquals(Arrays.asList("First", "Midst"), Memory.pocsagMessages);
        assertEquals("Midst", text(screen, R.id.etPOCSAG));
        // Now at the newest, forward is disabled.
        assertEquals(R.drawable.forward_disabled, image(screen, R.id.ivForward));

        // the first one: the view stays at the front, on the message that followed
        screen.findViewById(R.id.ivBack).performClick();
        assertEquals("First", text(screen, R.id.etPOCSAG));
        assertEquals(R.drawable.back_disabled, image(screen, R.id.ivBack));
        deleteCurrent(screen);
        assertEquals(Collections.singletonList("Midst"), Memory.pocsagMessages);
        // Messages, RICs and raw each lost the same entry.
        assertEquals(Collections.singletonList("1000008 "), Memory.rics);
        assertEquals(1, Memory.raw.size());
        assertEquals("Midst", text(screen, R.id.etPOCSAG));
        assertEquals("1000008", text(screen, R.id.tvRIC));
    }

    private static void deleteCurrent(POCSAGActivity screen) {
        // bDel asks first; the negative button is the one that deletes.
        screen.findViewById(R.id.bDel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Harness.idleFor(50);
    }
}

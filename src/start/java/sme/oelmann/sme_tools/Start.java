/*
 * Drives the app under Robolectric from its launcher entry, through the welcome screen and the
 * first-load dialog, to the dashboard, while a RadioModule answers on the serial side. A PNG of
 * each step is saved under target/screens. The system property source picks the path: "service"
 * registers a DataService reply and presses the dialog's negative button, and any other value
 * presses the positive one. Each wait runs the main looper until the view needed next is ready.
 * The finally block stops the module whatever fails.
 */
package sme.oelmann.sme_tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import sme.oelmann.stubs.DataService;
import sme.oelmann.stubs.RadioModule;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (its host here), as Android's launcher would start it, with
 * the radio-module stand-in on the serial port. Not part of the test set: README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        RadioModule module = new RadioModule(0);
        module.start();
        try {
            screens.mkdirs();
            // the manifest's MAIN/LAUNCHER entry
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The class comes from the launch intent, so the run follows whichever activity the
            // manifest marks as launcher.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity welcome = Robolectric.buildActivity(launcher, launch).setup().get();
            idle(welcome.findViewById(R.id.bStart)::isShown);
            save(welcome, "1-welcome");

            welcome.findViewById(R.id.bStart).performClick();
            // The dialog appears only after the looper runs, so the wait polls for it before it is
            // read.
            idle(() -> ShadowDialog.getLatestDialog() != null);
            Dialog firstLoad = ShadowDialog.getLatestDialog();
            save(firstLoad.getWindow().getDecorView(), "2-first-load");
            // Direct, or the data service (-Dsource=service) with its stand-in
            boolean service = "service".equals(System.getProperty("source"));
            if (service) {
                DataService.register(RuntimeEnvironment.getApplication(), "1.07,3,0");
            }
            ((AlertDialog) firstLoad).getButton(service ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
            // The button's click only posts work, and idling here lets the welcome screen start
            // its next activity before that activity is fetched.
            shadowOf(Looper.getMainLooper()).idle();

            Intent next = shadowOf(welcome).getNextStartedActivity();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            Activity dashboard = controller.get();
            EditText terminal = dashboard.findViewById(R.id.etTerminal);
            // On the service path the wait ends once MODULE_FIRMWARE no longer starts with "-",
            // and otherwise once the terminal shows AT+PO_CONFIG=. After 10 s the screen is saved
            // anyway.
            idle(() -> service ? !OptionsActivity.MODULE_FIRMWARE.startsWith("-") : terminal.getText().toString().contains("AT+PO_CONFIG="));
            save(dashboard, "3-dashboard");
            System.out.println("Dashboard terminal:\n" + terminal.getText());
            System.out.println("Screens saved in " + screens.getAbsolutePath());
            controller.pause().stop().destroy();
        } finally {
            module.stop();
        }
    }

    // lets the main looper run until the condition holds (at most 10 s)
    private static void idle(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The looper runs once before the first check, with 20 ms sleeps between rounds so other
        // threads can deliver. A timeout throws nothing, so the later steps decide the outcome.
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    }

    private void save(Activity activity, String name) throws Exception {
        save(activity.getWindow().getDecorView(), name);
    }

    private void save(View view, String name) throws Exception {
        // The view must be laid out already, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

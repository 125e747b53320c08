/*
 * Main screen that drives a serial radio module, either directly through a serial port or through
 * an external service, depending on the data-source preference. onCreate resets shared static
 * stores, requests storage permission and wires listeners. In direct mode it opens a port itself;
 * otherwise it asks the service to open one. Three receivers, registered in onResume and removed
 * in onPause, feed terminal text, POCSAG stack counts, beacon codes and module-mode data into the
 * UI. A module mode goes through processGMM into setControls, which syncs the beacon and POCSAG
 * switches with flags shared with OptionsActivity. Terminal text is saved to TerminalBuffer before
 * leaving the screen and restored on resume.
 */
package sme.oelmann.sme_tools;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;

import sme.oelmann.sme_tools.helpers.BeaconProcessor;
import sme.oelmann.sme_tools.helpers.Configurator;
import sme.oelmann.sme_tools.helpers.FileMaker;
import sme.oelmann.sme_tools.helpers.Memory;
import sme.oelmann.sme_tools.helpers.POCSAGProcessor;
import sme.oelmann.sme_tools.helpers.Parser;
import sme.oelmann.sme_tools.helpers.Player;
import sme.oelmann.sme_tools.helpers.PortUtil;
import sme.oelmann.sme_tools.helpers.SMEAnimator;
import sme.oelmann.sme_tools.helpers.TerminalBuffer;
import sme.oelmann.sme_tools.helpers.Timers;
import sme.oelmann.sme_tools.interfaces.SafeAppendable;
import sme.oelmann.sme_tools.view.StateTextView;

/*
 * Main activity
 */

public class Dashboard extends AppCompatActivity implements
        View.OnTouchListener,
        View.OnClickListener,
        SafeAppendable {

    // key codes of the hardware buttons
    public static final int KEYCODE_SOS  = 300;
    public static final int KEYCODE_POC  = 301;
    public static final int KEYCODE_PTT  = 302;

    /**
     * Request code matched in onRequestPermissionsResult to recognise the storage permission
     * answer.
     */
    private final int PERMISSIONS_REQUEST_READ_AND_WRITE = 100;

    /**
     * Static, so it outlives the activity: onCreate recreates the Memory lists only while this is
     * true, and onResume sets it false, so stored POCSAG data survives when the activity is
     * recreated.
     */
    public static boolean firstLoad = true;
    /**
     * Set false once onCreate finishes setup, and set true again by the Quit menu item and by the
     * double back press.
     */
    public static boolean isExited = true;
    /**
     * Cleared in onDestroy; this class sets it nowhere else.
     */
    public static boolean demoIsRunning = false;

    /**
     * Toggled by lockScreen; while true, back() ignores the back key.
     */
    private boolean screenLocked = false;
    /**
     * True only while the port dialog is open. actionOpenPort touches swOn only when this is set,
     * because swOn is null until the first dialog is built.
     */
    private boolean isDialogPortShown = false;
    /**
     * False in service mode; onPrepareOptionsMenu then disables the first menu item.
     */
    private boolean isDirect = true;

    /**
     * Set by the dialog switch so actionOpenPort opens the port even when connectOnStart is off;
     * actionOpenPort always resets it at its end.
     */
    private boolean forcedOpen = false;

    private Context ctx;
    private EditText etTerminal;
    private PortUtil pu;
    private Button bSOS, bPOC, bPTT;
    private ImageButton ibLock;
    private Switch swOn;
    private Switch swBeacon, swPOCSAG;
    private POCSAGProcessor pp;
    private BeaconProcessor bp;
    private Configurator configurator;
    private TextView tvSerialMonitor, tvPOCSAGMonitor, tvBeaconMonitor, tvBluetoothMonitor, tvOpenedPort, tvCurrentBeacon, tvCurrentPOCSAGStackSize;
    private StateTextView stvState;

    /**
     * Time of the last unconfirmed back press in milliseconds. Starting at 0 means the first press
     * always shows the toast, because 0 + 2000 is in the past.
     */
    private long back_pressed;

    /**
     * Running only between ACTION_DOWN on the lock button and its release or a lock toggle; null
     * otherwise.
     */
    private Timer timerLongClick;

    /**
     * Fallback for the "ports" preference. onCreate keeps /dev/ttyMT1 when it is detected,
     * otherwise uses the first detected port, or the no-ports string when none is found.
     */
    public static String defaultPort = "/dev/ttyMT1";


    static {
        // Runs when the class is loaded, before any instance exists, so the JNI library is
        // available to all code that follows.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Memory lists are created only on the first load, so messages collected earlier are not
        // thrown away when the screen is recreated.
        if (firstLoad) {
            Memory.pocsagMessages = new ArrayList<>();
            Memory.dates = new ArrayList<>();
            Memory.times = new ArrayList<>();
            Memory.rics = new ArrayList<>();
            Memory.raw = new ArrayList<>();
        }

        // Stays -1 until processGMM assigns a mode from a GMM reply or from service module data.
        OptionsActivity.moduleMode = -1;

        // main layout
        setContentView(R.layout.dashboard);

        // custom action bar layout
        View actionBar = View.inflate(this, R.layout.actionbar, null);
        TextView actionBarText = (TextView) actionBar.findViewById(R.id.tvTitle);
        actionBarText.setText(getString(R.string.sme_tools_dashboard));

        // getSupportActionBar returns null when the theme has no action bar; the custom title is
        // then skipped.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(actionBar);
            actionBar.setLayoutParams(new Toolbar.LayoutParams(
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        }

        // save the reference to the activity context
        ctx = this;

        // we dont want more than one instance of the application
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // An intent that only brings an existing task to the front finishes this new instance.
            // All setup is in the else branch, so onDestroy must cope with fields that were never
            // set.
            finish();
        } else {
            // read/write permission
            int permissionCheck_Write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheck_Read = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);

            // Both permissions are requested together if either one is missing; the answer arrives
            // in onRequestPermissionsResult.
            if (permissionCheck_Write != PackageManager.PERMISSION_GRANTED || permissionCheck_Read != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, PERMISSIONS_REQUEST_READ_AND_WRITE);
            }



            // Five zeroed counter slots. onTouch later resets the long-click slot by index, so the
            // list must already hold that index.
            Timers.counters = new ArrayList<>();
            Timers.counters.add(0, 0);
            Timers.counters.add(1, 0);
            Timers.counters.add(2, 0);
            Timers.counters.add(3, 0);
            Timers.counters.add(4, 0);

            // init all UI elements
            bSOS = (Button) findViewById(R.id.bSOS);
            bPOC = (Button) findViewById(R.id.bPOC);
            bPTT = (Button) findViewById(R.id.bPTT);
            etTerminal = (EditText) findViewById(R.id.etTerminal);
            ibLock = (ImageButton) findViewById(R.id.ibLock);
            swBeacon = (Switch) findViewById(R.id.swBeacon);
            swPOCSAG = (Switch) findViewById(R.id.swPOCSAG);
            tvBeaconMonitor = (TextView) findViewById(R.id.tvBeacon_Mon);
            tvBluetoothMonitor = (TextView) findViewById(R.id.tvBluetooth_Mon);
            tvCurrentBeacon = (TextView) findViewById(R.id.tvCurrentBeacon);
            tvOpenedPort = (TextView) findViewById(R.id.tvOpenedPort);
            tvCurrentPOCSAGStackSize = (TextView) findViewById(R.id.tvCurrentPOCSAGStackSize);
            tvPOCSAGMonitor = (TextView) findViewById(R.id.tvPOCSAG_Mon);
            tvSerialMonitor = (TextView) findViewById(R.id.tvSerial_Mon);
            stvState = (StateTextView) findViewById(R.id.stvState);

            etTerminal.setTextSize(10.0F);

            // clickable
            bSOS.setOnClickListener(this);
            bPTT.setOnClickListener(this);
            bPOC.setOnClickListener(this);
            tvBeaconMonitor.setOnClickListener(this);
            tvSerialMonitor.setOnClickListener(this);
            tvPOCSAGMonitor.setOnClickListener(this);
            tvBluetoothMonitor.setOnClickListener(this);
            // animation touchable
            bSOS.setOnTouchListener(this);
            bPTT.setOnTouchListener(this);
            bPOC.setOnTouchListener(this);
            ibLock.setOnTouchListener(this);
            tvBeaconMonitor.setOnTouchListener(this);
            tvSerialMonitor.setOnTouchListener(this);
            tvPOCSAGMonitor.setOnTouchListener(this);
            tvBluetoothMonitor.setOnTouchListener(this);

            configurator = new Configurator(ctx);

            // getExternalCacheDir returns null when external storage is unavailable; the app
            // folder is then not created here.
            if (getExternalCacheDir() != null) {
                FileMaker.createAppDir(getExternalCacheDir().getAbsolutePath());
            }

            // preparation
            pu = new PortUtil(this);
            // Fills PortUtil.ports, which the direct-mode branch below reads; an empty first entry
            // means no port was found.
            PortUtil.countPorts();

            // check data source
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // The data source defaults to direct when the preference was never stored.
            String dataSource = sp.getString("kDATA_SOURCE", getString(R.string.direct));

            // direct access: ask the service to release the port
            if(dataSource.equals(getString(R.string.direct))) {

                // Asks the external service to release the port so this app can open it directly.
                sendBroadcast(new Intent("sme.oelmann.oelmannservice.in").putExtra("sme.oelmann.oelmannservice.in", getString(R.string.command_release_port)));

                if (!PortUtil.ports[0].equals("")) {
                    boolean isMT1 = false;

                    // Example: ports {"/dev/ttyS0", "/dev/ttyMT1"} keep /dev/ttyMT1 as the
                    // default, while {"/dev/ttyS0"} makes /dev/ttyS0 the default.
                    for (String port : PortUtil.ports) {
                        if (port.equals("/dev/ttyMT1")) {
                            isMT1 = true;
                        }
                    }

                    if (!isMT1) {
                        defaultPort = PortUtil.ports[0];
                    }
                } else {
                    defaultPort = getString(R.string.no_ports);
                }

                // forcedOpen is still false here, so the port opens only if connectOnStart is
                // enabled.
                actionOpenPort();

                isDirect = true;
            } else {
                // Both start as unconfigured so the first module data from the service can set the
                // switches through setControls.
                OptionsActivity.beaconOnOff = OptionsActivity.OO_UNCONFIGURED;
                OptionsActivity.POCSAGOnOff = OptionsActivity.OO_UNCONFIGURED;

                sendBroadcast(new Intent("sme.oelmann.oelmannservice.in").putExtra("sme.oelmann.oelmannservice.in", getString(R.string.command_open_port)));

                // The serial monitor is greyed out and disabled because the port belongs to the
                // service in this mode.
                tvSerialMonitor.setEnabled(false);
                tvSerialMonitor.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorgrey400));
                stvState.setTvPortService(this.getString(R.string.service));
                isDirect = false;
            }

            // The wake lock taken here is released through pu in onDestroy.
            pu.enableWakeLock();
            pp = new POCSAGProcessor(this);
            bp = new BeaconProcessor(this);


            isExited = false;

            // FLAG_REBOOT is shown once as a toast and then cleared; onResume finishes the
            // activity while it is still set.
            if (OptionsActivity.FLAG_REBOOT) {
                Toast.makeText(this, R.string.app_is_rebooted, Toast.LENGTH_SHORT).show();
            }

            OptionsActivity.FLAG_REBOOT = false;

            // Runs for user taps and also for setChecked calls in setControls that change the
            // state. It keeps the monitor colour, the enabled state, the shared on/off flag and
            // BeaconProcessor.enabled in step.
            swBeacon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(final CompoundButton compoundButton, boolean b) {
                    if (b) {
                        tvBeaconMonitor.setBackgroundColor(
                                ContextCompat.getColor(getApplicationContext(),
                                R.color.colorindigoaccent700));
                        OptionsActivity.beaconOnOff = OptionsActivity.OO_ON_BY_SWITCH;
                    }
                    else {
                        tvBeaconMonitor.setBackgroundColor(
                                ContextCompat.getColor(getApplicationContext(),
                                R.color.colorgrey400));
                        OptionsActivity.beaconOnOff = OptionsActivity.OO_OFF_BY_SWITCH;
                    }

                    tvBeaconMonitor.setEnabled(b);
                    BeaconProcessor.enabled = b;
                }
            });

            // Same pattern as the beacon switch, for the POCSAG monitor, flag and
            // POCSAGProcessor.enabled.
            swPOCSAG.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        tvPOCSAGMonitor.setBackgroundColor(
                                ContextCompat.getColor(getApplicationContext(),
                                R.color.colorteal400));
                        OptionsActivity.POCSAGOnOff = OptionsActivity.OO_ON_BY_SWITCH;
                    }
                    else {
                        tvPOCSAGMonitor.setBackgroundColor(
                                ContextCompat.getColor(getApplicationContext(),
                                R.color.colorgrey400));
                        OptionsActivity.POCSAGOnOff = OptionsActivity.OO_OFF_BY_SWITCH;
                    }

                    tvPOCSAGMonitor.setEnabled(b);
                    POCSAGProcessor.enabled = b;
                }
            });



            Log.i("iii", "just a test log");
        }

    }

    // handle the processed hex data
    private BroadcastReceiver brHEX = new BroadcastReceiver() {
        // Handles local "HEX" broadcasts: decodes the hex payload to ASCII, reacts to module
        // replies, then logs the text in the terminal.
        @Override
        public void onReceive(Context context, Intent intent) {
            String hex = intent.getStringExtra("HEX");

            String out = Parser.convertHEXStringToASCII(hex);

            // A +GMM reply carries the module mode in its third field. true makes setControls send
            // the beacon/POCSAG configuration through Configurator.
            if (out.contains("+GMM:")) {
                String[] numbers = Parser.getGMMData(out);

                processGMM(numbers[2], true);

            } else if (out.contains("+PWRON:")) {
                // we send the command, the receiver processes the received data
                sendCommand("AT+GMM?");
            }

            // Blank lines are collapsed first, then every line break gets a timestamp and the " >
            // " incoming marker. Example: "OK\r\n\r\n" becomes "OK\r\n", then "OK\r\n<time> > ".
            String buffer = out.replace("\r\n\r\n", "\r\n");
            buffer = buffer.replace("\r\n", "\r\n" + FileMaker.normalizeDateTimeString() + " > ");
            safeAppend(etTerminal, buffer);
        }
    };

    /**
     * Handles local "SERVICE" broadcasts. Branches are tested in order on substrings, so only the
     * first match runs; a message holding both BEACON_COLOR: and BEACON_CODE is treated as a
     * colour message.
     */
    private BroadcastReceiver brService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String rcv = intent.getStringExtra("SERVICE");

            if (rcv.contains("POCSAG_DECODED")) {
                // The size check avoids dividing by zero.
                if (Memory.dates.size() > 0) {
                    // Integer division gives the stack indicator. Example: globalCounter 12 with 4
                    // dates gives 12/4 - 1 = 2, shown as "2-4".
                    String buf = String.valueOf((POCSAGProcessor.globalCounter/Memory.dates.size()) - 1) + "-" + String.valueOf(Memory.dates.size());

                    tvCurrentPOCSAGStackSize.setText(buf);
                }
            } else if (rcv.contains("CMD: ")) {
                safeAppend(etTerminal, "\n");
                // Text after "CMD: " is logged with the " < " outgoing marker.
                safeAppend(etTerminal, FileMaker.normalizeDateTimeString() + " < " + rcv.substring(rcv.indexOf("CMD: ") + "CMD: ".length()));
            } else if (rcv.contains("BEACON_COLOR:")) {
                if (rcv.contains("BLUE")) {
                    tvCurrentBeacon.setTextColor(
                            ContextCompat.getColor(context, R.color.colorgrey50));
                }
                else if (rcv.contains("GREY")) {
                    tvCurrentBeacon.setTextColor(
                            ContextCompat.getColor(context, R.color.colorindigoaccent700));
                }
            }
            else if (rcv.contains("BEACON_CODE")) {
                // The beacon code is the text after "BEACON_CODE: ".
                tvCurrentBeacon.setText(rcv.substring(rcv.indexOf("BEACON_CODE: ") + "BEACON_CODE: ".length()));
            }
            else if (rcv.contains("TIMER_LONG_CLICK_TIMEOUT")) {
                // The long-click timeout toggles the lock state through lockScreen.
                lockScreen();
            }
        }
    };

    // messages from the external service
    private BroadcastReceiver brFromOelmannService = new BroadcastReceiver() {
        // Handles system broadcasts from the external service. It is registered with a permission,
        // so only senders holding that permission are delivered.
        @Override
        public void onReceive(Context context, Intent intent) {
            String serviceMsg = intent.getStringExtra("sme.oelmann.oelmannservice.out");
            String numbers[];

            if (serviceMsg == null) {
                return;
            }

            // Either message marks the service as alive on the state indicator.
            if (serviceMsg.contains("PORT_IS_OPENED") || serviceMsg.contains("MODULE_DATA")) {

                if (serviceMsg.contains("MODULE_DATA")) {
                    // Text after the first colon is split on commas. Example: "MODULE_DATA:a,b,1"
                    // gives firmware "a", revision "b" and mode "1", which is beacon only. Fewer
                    // than three fields leave the mode untouched.
                    String buf = serviceMsg.substring(serviceMsg.indexOf(":") + 1);
                    numbers = buf.split(",");

                    if (numbers.length >= 3) {
                        OptionsActivity.MODULE_FIRMWARE = numbers[0];
                        OptionsActivity.MODULE_REVISION = numbers[1];

                        // false means no configuration is sent through Configurator for service
                        // data.
                        processGMM(numbers[2], false);
                    }
                }

                stvState.updateServiceIndicator(true);
                stvState.setServiceIsAlive(true);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // finish() does not return from this method. The receivers below are still registered, and
        // onPause removes them.
        if(OptionsActivity.FLAG_REBOOT)
            finish();

        // The two local receivers get in-app broadcasts; the third listens for the external
        // service on a system-wide action.
        LocalBroadcastManager.getInstance(this).registerReceiver(brHEX, new IntentFilter("HEX"));
        LocalBroadcastManager.getInstance(this).registerReceiver(brService, new IntentFilter("SERVICE"));
        registerReceiver(brFromOelmannService, new IntentFilter("sme.oelmann.oelmannservice.out"), "sme.oelmann.permission.SERVICE", null);

        // ask the service for the module data
        sendBroadcast(new Intent("sme.oelmann.oelmannservice.in").putExtra("sme.oelmann.oelmannservice.in", getString(R.string.command_get_module_data)));

        // activity is coming back
        // read stored serial buffer and put it into the empty terminal
        Editable s = TerminalBuffer.getTermBuffer();

        // The terminal is emptied before the saved text is appended, so returning to this screen
        // does not duplicate the log.
        if (s != null) {
            etTerminal.setText("");
            safeAppend(etTerminal, s.toString());
        }

        // activity is no more the first activity
        firstLoad = false;

        // did we receive any POCSAG messages?
        if (Memory.rics != null) {

            // show the stack size indicator
            if (Memory.dates.size() > 0) {
                // Same indicator formula as in brService: globalCounter / count - 1, then the
                // count.
                String buf = String.valueOf((POCSAGProcessor.globalCounter/Memory.dates.size()) - 1) + "-" + String.valueOf(Memory.dates.size());
                tvCurrentPOCSAGStackSize.setText(buf);
            }
            else {
                tvCurrentPOCSAGStackSize.setText("");
            }
        }


        // Only in direct mode, and only while neither feature has been configured yet, is the
        // module asked for its mode. In service mode the module data comes from the service
        // instead.
        if (OptionsActivity.beaconOnOff == OptionsActivity.OO_UNCONFIGURED && OptionsActivity.POCSAGOnOff == OptionsActivity.OO_UNCONFIGURED && PreferenceManager.getDefaultSharedPreferences(this).getString("kDATA_SOURCE", getString(R.string.direct)).equals(getString(R.string.direct)))
            sendCommand("AT+GMM?");
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Exceptions from unregistering, such as a receiver that is not registered, are caught and
        // ignored.
        if (brHEX != null && brService != null && brFromOelmannService != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(brHEX);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(brService);
                unregisterReceiver(brFromOelmannService);
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The stored buffer is replaced with the emptied terminal text, so a later onResume shows
        // an empty log.
        if (etTerminal != null) {
            etTerminal.setText("");
            TerminalBuffer.setTermBuffer(etTerminal.getText());
        }

        // The null checks cover the path where onCreate finished early and never created these
        // objects.
        if (pp != null) {
            pp.destroy();
        }

        if (bp != null) {
            bp.destroy();
        }

        // Processors and the port helper are shut down, then the port is closed, then the wake
        // lock taken in onCreate is released.
        if (pu != null) {
            pu.destroy();
            pu.closePort();
            pu.releaseWakeLock();
        }

        demoIsRunning = false;

        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(nManager != null) {
            // Removes every notification posted by this app.
            nManager.cancelAll();
        }

        if (stvState != null) {
            stvState.setServiceIsAlive(false);
        }
    }

    /**
     * Animates each touchable element from its idle colour to its pressed colour on ACTION_DOWN,
     * and back on ACTION_UP.
     */
    @Override
    public boolean onTouch(final View v, MotionEvent me) {

        //
        // animation of the touchable elements
        //

        if (me.getAction() == MotionEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.bPOC: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorgrey400), ContextCompat.getColor(this, R.color.colorpurple400));
                    break;
                }

                case R.id.bPTT: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorgrey400), ContextCompat.getColor(this, R.color.colororange400));
                    break;
                }

                case R.id.bSOS: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorgrey400), ContextCompat.getColor(this, R.color.colorred400));
                    break;
                }

                case R.id.ibLock: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorPrimaryDark), ContextCompat.getColor(this, R.color.colorindigoaccent100));

                    // timer for the long press on the lock button
                    timerLongClick = new Timers(ctx).createTimer(1000, Timers.TIMER_LONG_CLICK, Timers.TIMER_LONG_CLICK, 3);
                    break;
                }

                case R.id.tvBeacon_Mon: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorindigoaccent700), ContextCompat.getColor(this, R.color.colorindigoaccent100));
                    break;
                }

                case R.id.tvBluetooth_Mon: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorblue500), ContextCompat.getColor(this, R.color.colorblue100));
                    break;
                }

                case R.id.tvPOCSAG_Mon: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorteal400), ContextCompat.getColor(this, R.color.colorteal100));
                    break;
                }

                case R.id.tvSerial_Mon: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colordeeppurple500), ContextCompat.getColor(this, R.color.colordeeppurple100));
                    break;
                }
            }

        } else if (me.getAction() == MotionEvent.ACTION_UP) {
            // With the performClick option set, the click is dispatched here on release, and the
            // return value below consumes the event.
            if (OptionsActivity.performClick) {
                v.performClick();
            }
            switch (v.getId()) {
                case R.id.bPOC: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorpurple400), ContextCompat.getColor(this, R.color.colorgrey400));
                    break;
                }

                case R.id.bPTT: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colororange400), ContextCompat.getColor(this, R.color.colorgrey400));
                    break;
                }

                case R.id.bSOS: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorred400), ContextCompat.getColor(this, R.color.colorgrey400));
                    break;
                }

                case R.id.ibLock: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorindigoaccent100), ContextCompat.getColor(this, R.color.colorPrimaryDark));

                    if(timerLongClick != null) {
                        // Removing and re-adding at the same index resets the long-click counter
                        // to 0 while the list keeps its five slots and order.
                        Timers.counters.remove(Timers.TIMER_LONG_CLICK);
                        Timers.counters.add(Timers.TIMER_LONG_CLICK, 0);

                        timerLongClick.cancel();
                        timerLongClick = null;
                    }

                    break;
                }

                case R.id.tvBeacon_Mon: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorindigoaccent100), ContextCompat.getColor(this, R.color.colorindigoaccent700));
                    break;
                }

                case R.id.tvBluetooth_Mon: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorblue100), ContextCompat.getColor(this, R.color.colorblue500));
                    break;
                }

                case R.id.tvPOCSAG_Mon: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorteal100), ContextCompat.getColor(this, R.color.colorteal400));
                    break;
                }

                case R.id.tvSerial_Mon: {
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colordeeppurple100), ContextCompat.getColor(this, R.color.colordeeppurple500));
                    break;
                }
            }
        }

        // False lets the registered OnClickListener still receive the click; a release that was
        // already clicked above is consumed, so it does not click twice.
        return OptionsActivity.performClick && me.getAction() == MotionEvent.ACTION_UP;
    }

    @Override
    public void onClick(View v) {
        // The three action buttons play their sound. The monitors open their screens through
        // startNewWindow, which saves the terminal first.
        switch (v.getId()) {
            case R.id.bPOC: {
                final Player p = new Player(ctx, R.raw.poc);
                p.play();
                break;
            }

            case R.id.bPTT: {
                final Player p = new Player(ctx, R.raw.ptt);
                p.play();
                break;
            }

            case R.id.bSOS: {
                final Player p = new Player(ctx, R.raw.sos);
                p.play();
                break;
            }

            case R.id.tvBeacon_Mon: {
                startNewWindow(BeaconCodeActivity.class);
                break;
            }

            case R.id.tvBluetooth_Mon: {
                startNewWindow(DeviceScanActivity.class);
                break;
            }

            case R.id.tvPOCSAG_Mon: {
                startNewWindow(POCSAGActivity.class);
                break;
            }

            case R.id.tvSerial_Mon: {
                startNewWindow(TermActivity.class);
                break;
            }

            default: {

            }
        }
    }

    /**
     * Colours a hardware button while it is held. Returning true for every key code consumes all
     * key-downs, including back; the back key is handled only in onKeyUp.
     */
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        switch (keyCode) {
            case KEYCODE_SOS: {
                bSOS.setBackgroundColor(ContextCompat.getColor(this, R.color.colorred400));
                break;
            }

            case KEYCODE_POC: {
                bPOC.setBackgroundColor(ContextCompat.getColor(this,R.color.colorpurple400));
                break;
            }

            case KEYCODE_PTT: {
                bPTT.setBackgroundColor(ContextCompat.getColor(this,R.color.colororange400));
                break;
            }
        }

        return true;
    }

    /**
     * Restores the idle colours. Back is routed to back(), which needs a second press within two
     * seconds.
     */
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        switch (keyCode) {
            case KEYCODE_SOS: {
                bSOS.setBackgroundColor(ContextCompat.getColor(this, R.color.colorgrey400));
                break;
            }

            case KEYCODE_POC: {
                bPOC.setBackgroundColor(ContextCompat.getColor(this,R.color.colorgrey400));
                break;
            }

            case KEYCODE_PTT: {
                bPTT.setBackgroundColor(ContextCompat.getColor(this,R.color.colorgrey400));
                break;
            }

            case KeyEvent.KEYCODE_BACK: {
                back();
                break;
            }
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In service mode the item at index 0 is disabled, each time the menu is prepared.
        if (!isDirect) {
            menu.getItem(0).setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.mAbout: {
                // about
                startNewWindow(AboutActivity.class);
                break;
            }

            case R.id.mOpenClose: {
                // open or close port

                dialogOpenClose();

                break;
            }

            // Quitting resets the shared beacon values and sends ATZ to the module before the
            // activity finishes; back() uses the same sequence.
            case R.id.mQuit: {
                isExited = true;

                BeaconProcessor.increment = "-1";
                BeaconProcessor.code = "- - - -";

                sendCommand("ATZ");

                // quit
                finish();
                break;
            }

            case R.id.mSettings: {
                // settings
                startNewWindow(OptionsActivity.class);
                break;
            }

            // Ids not handled here go to the default handling, and its result is returned.
            default: {
                ret = super.onOptionsItemSelected(item);
                break;
            }
        }

        return ret;
    }

    // (If the request is cancelled, the result arrays are empty)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_AND_WRITE: {
                // Only the first result, the write permission, decides whether the app folder is
                // created.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // everything ok
                    FileMaker.createAppDir(getExternalCacheDir().getAbsolutePath());

                } else {

                    Toast.makeText(this, R.string.unable_make_dir, Toast.LENGTH_SHORT).show();
                    // no permisssion
                }

                return;
            }
        }
    }

    // clears the terminal when it grows too long, then appends the text
    @Override
    public void safeAppend(EditText editText, String text) {
        // Once the terminal holds more than 350 characters it is cleared before appending, so it
        // only shows recent text. Example: with 351 characters present, appending "OK" leaves just
        // "OK". The appended text itself is never shortened.
        if (editText.getText().length() > 350) {
            editText.setText("");
        }

        editText.append(text);
    }



    // evaluates the module mode (GMM) and sets the controls accordingly
    private void processGMM(String gmm, boolean showMessage) {

        // "0" enables both features, "1" only the beacon and "2" only POCSAG. Any other value
        // turns both off and shows an error, leaving moduleMode unchanged.
        switch (gmm) {

            case "0": {
                OptionsActivity.moduleMode = OptionsActivity.MM_BOTH;
                setControls(true, true, showMessage);
                break;
            }

            case "1": {
                OptionsActivity.moduleMode = OptionsActivity.MM_BEACON;
                setControls(true, false, showMessage);
                break;
            }

            case "2": {
                OptionsActivity.moduleMode = OptionsActivity.MM_POCSAG;
                setControls(false, true, showMessage);
                break;
            }

            default: {
                setControls(false, false, showMessage);

                Toast.makeText(this, "Error reading module data!", Toast.LENGTH_SHORT).show();
                break;
            }
        }

        // Refreshes the state indicator and the port/baud text after every mode change.
        actualizateStatusBar();
    }

    /**
     * beaconState and pocsagState are always set to 1 or -1. The shared on/off flags change only
     * while they are unconfigured, and the switches and processors are updated only if at least
     * one flag changed.
     */
    private void setControls(boolean beaconOnOff, boolean POCSAGOnOff, boolean sendToSerial) {
        boolean flag = false;

        if(beaconOnOff) {
            if (sendToSerial) {
                configurator.configBeacon();
            }

            OptionsActivity.beaconState = 1;

            // beaconOnOff - sync this variable with the user options
            if (OptionsActivity.beaconOnOff == OptionsActivity.OO_UNCONFIGURED) {
                OptionsActivity.beaconOnOff = OptionsActivity.OO_ON_BY_GMM;
                // Example: both unconfigured and mode "1" gives beacon ON_BY_GMM and POCSAG
                // OFF_BY_GMM. flag is true, so the beacon switch is checked and POCSAG unchecked.
                // Later calls find both configured and leave the UI alone.
                flag = true;
            }
        } else {
            OptionsActivity.beaconState = -1;
                    if (OptionsActivity.beaconOnOff == OptionsActivity.OO_UNCONFIGURED) {
                        OptionsActivity.beaconOnOff = OptionsActivity.OO_OFF_BY_GMM;
                        flag = true;
            }
        }

        if(POCSAGOnOff) {
            if (sendToSerial) {
                configurator.configPOCSAG();
            }

            OptionsActivity.pocsagState = 1;

            if (OptionsActivity.POCSAGOnOff == OptionsActivity.OO_UNCONFIGURED) {
                OptionsActivity.POCSAGOnOff = OptionsActivity.OO_ON_BY_GMM;
                flag = true;
            }

        } else {
            OptionsActivity.pocsagState = -1;

            if (OptionsActivity.POCSAGOnOff == OptionsActivity.OO_UNCONFIGURED) {
                OptionsActivity.POCSAGOnOff = OptionsActivity.OO_OFF_BY_GMM;
                flag = true;
            }
        }

        if (flag) {
            // setChecked fires the switch listeners when the state changes, and they set their own
            // on/off values.
            swBeacon.setChecked(beaconOnOff);
            swPOCSAG.setChecked(POCSAGOnOff);
            tvBeaconMonitor.setEnabled(beaconOnOff);
            tvPOCSAGMonitor.setEnabled(POCSAGOnOff);
            BeaconProcessor.enabled = beaconOnOff;
            POCSAGProcessor.enabled = POCSAGOnOff;

            // beacon button color
            if(beaconOnOff) {
                tvBeaconMonitor.setBackgroundColor(
                        ContextCompat.getColor(getApplicationContext(),
                        R.color.colorindigoaccent700));
            } else {
                tvBeaconMonitor.setBackgroundColor(
                        ContextCompat.getColor(getApplicationContext(),
                        R.color.colorgrey400));
            }

            // POCSAG button color
            if(POCSAGOnOff) {
                tvPOCSAGMonitor.setBackgroundColor(
                        ContextCompat.getColor(getApplicationContext(),
                                R.color.colorteal400));
            } else {
                tvPOCSAGMonitor.setBackgroundColor(
                        ContextCompat.getColor(getApplicationContext(),
                                R.color.colorgrey400));

            }
        }
    }

    /**
     * Logs the command with a timestamp and the " < " outgoing marker and saves the buffer before
     * sending. Example: "ATZ" goes out as the bytes of "ATZ\n", encoded with the platform default
     * charset.
     */
    private void sendCommand(String cmd) {
        // new line with the sent command
        safeAppend(etTerminal, "\n" + FileMaker.normalizeDateTimeString() + " < " + cmd);

        // store the last serial buffer
        TerminalBuffer.setTermBuffer(etTerminal.getText());

        byte[] cmd_bytes = (cmd + "\n").getBytes();
        PortUtil.sendBytes(cmd_bytes);
    }

    // opens a new window and saves the terminal buffer
    private void startNewWindow(Class destination) {
        // The saved buffer is what onResume restores when the user comes back. The beacon code
        // text is cleared on every navigation.
        TerminalBuffer.setTermBuffer(etTerminal.getText());

        tvCurrentBeacon.setText("");
        startActivity(new Intent(this, destination));
    }

    private void actualizateStatusBar() {

        // update the state indicator
        stvState.update();

        // refresh opened ports + baudrate text information
        if (PortUtil.openedPort.equals("")) {
            tvOpenedPort.setText("");
        } else {
            String buf = PortUtil.openedPort + "/" + PortUtil.currentBaudrate;
            tvOpenedPort.setText(buf);
        }
    }

    // opens the configured serial port, on start or on demand from the port dialog
    private void actionOpenPort() {
        // only if a port was found (an empty first entry means none)
        if (!PortUtil.ports[0].equals("")) {

            // 'connectOnStart' can be turned on / off in the options menu
            boolean isOnStart = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("connectOnStart", true);

            // if forcedOpen is set to true, it will be opened on purpose,
            // using the user dialog
            if (!isOnStart && !forcedOpen) {
                // connectOnStart is off and the call did not come from the dialog, so nothing is
                // opened. The dialog switch, if shown, is turned back off.
                if (isDialogPortShown) {
                    swOn.setChecked(false);
                    swOn.setText(getString(R.string.off));
                    OptionsActivity.portState = -2;
                }
            }

            // open the port automatically on start or on purpose from the dialog
            else {
                // read the latest port from the preferences
                String curPort = PreferenceManager.getDefaultSharedPreferences(this).getString("ports", Dashboard.defaultPort);

                // The baud rate defaults to 38400. Integer.parseInt throws NumberFormatException
                // if the stored value is not numeric.
                String baudrate = PreferenceManager.getDefaultSharedPreferences(this).getString("comBaudrate", "38400");

                // open that determined port
                pu.openPort(curPort, Integer.parseInt(baudrate));

                // reset the module
                sendCommand("ATZ");

                // A port was opened and the module reset with ATZ; the shared portState records
                // this.
                OptionsActivity.portState = 2;

                // inform the user about the current state
                actualizateStatusBar();

                // when the user pressed the dialog button 'open&close',
                // it is necessary to change the on/off switch with the correct state
                // of the serial port
                if (isDialogPortShown) {
                    swOn.setChecked(true);
                    swOn.setText(getString(R.string.on));
                }

            }

        }
        // otherwise only inform the user about the current state
        else {
            // No port exists, so even a forced open fails. The dialog switch is unchecked, which
            // runs its listener's close branch.
            if (isDialogPortShown) {
                swOn.setChecked(false);
                swOn.setText(getString(R.string.off));
                OptionsActivity.portState = -2;
            }

            actualizateStatusBar();
        }


        // Reset so the next automatic call obeys connectOnStart again.
        forcedOpen = false;
    }

    /**
     * Builds a dialog that cannot be cancelled. Only its Quit button closes it and clears
     * isDialogPortShown.
     */
    private void dialogOpenClose() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_port, null);

        dialog.setView(view);

        final TextView tvPort = (TextView) view.findViewById(R.id.tvSerialPort);
        final TextView tvBaudrate = (TextView) view.findViewById(R.id.tvBaudrate);
        // swOn is replaced with each new dialog's switch, so actionOpenPort always updates the
        // switch that is currently shown.
        swOn = (Switch) view.findViewById(R.id.swOn);

        String setting = PreferenceManager.getDefaultSharedPreferences(this).getString("ports", Dashboard.defaultPort);
        tvPort.setText(setting);

        setting = PreferenceManager.getDefaultSharedPreferences(this).getString("comBaudrate", "38400");
        tvBaudrate.setText(setting);

        dialog.setPositiveButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                isDialogPortShown = false;
                dialogInterface.dismiss();
            }
        });

        dialog.setCancelable(false);
        swOn.setText(getString(R.string.off));

        // An open port is shown before the listener is attached, so showing it reopens nothing.
        if (!PortUtil.openedPort.equals("")) {
            swOn.setChecked(true);
            swOn.setText(getString(R.string.on));
        }

        // Checking forces an open through actionOpenPort. Unchecking closes the port, refreshes
        // the status bar and records the closed state.
        swOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    forcedOpen = true;
                    actionOpenPort();

                } else {
                    forcedOpen = false;
                    pu.closePort();

                    actualizateStatusBar();
                    swOn.setText(getString(R.string.off));

                    OptionsActivity.portState = -2;
                    stvState.update();
                }
            }
        });

        // Set before showing, so actionOpenPort can update swOn while the dialog is open.
        isDialogPortShown = true;
        dialog.create().show();
    }

    // lock / unlock ui elements
    private void lockScreen() {
        // Locking removes click listeners, swaps touch listeners for otlNull and makes both
        // switches unclickable. Unlocking restores this activity as the listener. ibLock keeps its
        // touch listener in both states so it can unlock again.
        if (!screenLocked) {
            ibLock.setImageDrawable(getDrawable(R.drawable.lock));

            screenLocked = true;

            Toast.makeText(getApplicationContext(), getString(R.string.screen_locked), Toast.LENGTH_SHORT).show();

            bSOS.setOnClickListener(null);
            bPTT.setOnClickListener(null);
            bPOC.setOnClickListener(null);
            tvBeaconMonitor.setOnClickListener(null);
            tvSerialMonitor.setOnClickListener(null);
            tvPOCSAGMonitor.setOnClickListener(null);
            tvBluetoothMonitor.setOnClickListener(null);

            bSOS.setOnTouchListener(otlNull());
            bPOC.setOnTouchListener(otlNull());
            bPTT.setOnTouchListener(otlNull());
            tvBeaconMonitor.setOnTouchListener(otlNull());
            tvPOCSAGMonitor.setOnTouchListener(otlNull());
            tvBluetoothMonitor.setOnTouchListener(otlNull());
            tvSerialMonitor.setOnTouchListener(otlNull());

            swBeacon.setClickable(false);
            swPOCSAG.setClickable(false);
        } else {
            ibLock.setImageDrawable(getDrawable(R.drawable.unlock));

            screenLocked = false;

            Toast.makeText(getApplicationContext(), getString(R.string.screen_unlocked), Toast.LENGTH_SHORT).show();

            bSOS.setOnClickListener(this);
            bPTT.setOnClickListener(this);
            bPOC.setOnClickListener(this);
            tvBeaconMonitor.setOnClickListener(this);
            tvSerialMonitor.setOnClickListener(this);
            tvPOCSAGMonitor.setOnClickListener(this);
            tvBluetoothMonitor.setOnClickListener(this);

            bSOS.setOnTouchListener(this);
            bPOC.setOnTouchListener(this);
            bPTT.setOnTouchListener(this);
            tvBeaconMonitor.setOnTouchListener(this);
            tvPOCSAGMonitor.setOnTouchListener(this);
            tvBluetoothMonitor.setOnTouchListener(this);
            tvSerialMonitor.setOnTouchListener(this);

            swBeacon.setClickable(true);
            swPOCSAG.setClickable(true);
        }

        // stop the long click timer
        if(timerLongClick != null) {
            // Cancelled after each toggle so a held button does not toggle again from the same
            // timer.
            timerLongClick.cancel();
            timerLongClick = null;
        }
    }

    // touch listener for the locked state: informs the user
    // that the ui elements are locked
    private View.OnTouchListener otlNull() {
        // Each call returns a new listener. It runs for every motion event of a touch, so one tap
        // shows the toast on both down and up. Returning false leaves the event unconsumed.
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.performClick();

                Toast toastTouchMessage = Toast.makeText(getApplicationContext(), R.string.touch_message, Toast.LENGTH_SHORT);
                toastTouchMessage.show();

                return false;
            }
        };
    }

    // the back button has to be pressed twice within two seconds to quit
    private void back() {
        // Back presses do nothing while locked. Example: a first press at 10000 ms stores that
        // time; a second at 11500 ms is within 12000, so the app quits. A press at 12500 ms shows
        // the toast again and restarts the window.
        if (!screenLocked) {
            if (back_pressed + 2000 > System.currentTimeMillis()) {
                super.onBackPressed();

                isExited = true;

                BeaconProcessor.increment = "-1";
                BeaconProcessor.code = "- - - -";

                sendCommand("ATZ");

                // quit
                finish();
            } else {
                Toast.makeText(this, R.string.press_again, Toast.LENGTH_SHORT).show();

                back_pressed = System.currentTimeMillis();
            }
        }
    }
}

/*
 * Shows the app's settings screen and keeps the stored preferences, the on-screen summaries and an
 * attached serial module in step. OptionsActivity only hosts PrefFragment. The fragment loads the
 * preference XML, fills summaries from the default SharedPreferences, and disables entries that
 * don't fit the static moduleMode or the chosen data source. It then queries the module with
 * AT+BC_CONFIG? and/or AT+PO_CONFIG?. Replies arrive as local "HEX" broadcasts and are compared
 * with the stored values; mismatches are collected as HTML entries in differences and offered in
 * one dialog, which can adopt the module's values or push the app's values. Preference edits made
 * while the fragment is resumed reach onSharedPreferenceChanged, which refreshes summaries and
 * forwards changes to the Configurator, to the port service broadcast or to a restart prompt.
 */
package sme.oelmann.sme_tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import sme.oelmann.sme_tools.adapters.ImageListAdapter;
import sme.oelmann.sme_tools.helpers.Configurator;
import sme.oelmann.sme_tools.helpers.FileMaker;
import sme.oelmann.sme_tools.helpers.Parser;
import sme.oelmann.sme_tools.helpers.PortUtil;
import sme.oelmann.sme_tools.helpers.PrefLP;
import sme.oelmann.sme_tools.helpers.PrefNP;
import sme.oelmann.sme_tools.helpers.Timers;

/**
 * Activity is presenting preference screens.
 */

public class OptionsActivity extends PreferenceActivity {

    // keys to save shared preferences
    public static final String kPORTS = "ports";
    /**
     * PrefFragment casts each findPreference result to a fixed widget type. Each key must
     * therefore name an entry of that type in R.xml.prefs, or onCreate fails on a null or on a
     * ClassCastException. The same strings are the SharedPreferences keys read and written
     * throughout the fragment.
     */
    public static final String kSTART_CONNECTION = "connectOnStart";
    public static final String kBAUDRATE = "comBaudrate";
    public static final String kRESET_SETTINGS = "resetSettings";
    public static final String kFREQ = "freq";
    public static final String kBEACON_POLLING = "beaconPolling";
    public static final String kBEACON_SOUND = "beaconSound";
    public static final String kPOCSAG_SOUND = "pocsagSound";
    public static final String kPOCSAG_BAUDRATE = "baudrate";
    public static final String kPOCSAG_TYPE = "pocsagType";
    public static final String kDATA_SOURCE = "kDATA_SOURCE";
    public static final String kUnsolicitedResponce = "unsolicitedResponces";
    public static final String kPOCSAG_Polarity = "pocsagPolarity";
    public static final String kUnsolicitedResponceBeacon = "unsolicitedResponcesBeacon";
    public static final String kINVERT_BEACON_POLARITY = "beaconPolarity";
    public static final String kUSE_LOUD = "loudSound";
    public static final String kMAX_VOL = "maxVol";
    public static final String kVeryFirstLoad = "kVERY_FIRST_LOAD";
    public static final String kHARDWARE_SOUND = "hardwareSound";
    public static final String kLOOP_FREQ = "loopFreq";
    public static final String kLOG_FILES = "logFiles";

    /**
     * Nothing in this file reads or writes these keys; they have no widget on this screen.
     */
    public static final String kSELECTED_RICS = "selectedRICsList";
    public static final String kNamesList = "nameList";
    public static final String kRICList = "RICList";

    /**
     * The OO_ values form signed pairs (1 and -1, 2 and -2) around OO_UNCONFIGURED = 0. Nothing in
     * this file compares anything against them.
     */
    public static final int OO_UNCONFIGURED = 0;
    public static final int OO_ON_BY_GMM = 1;
    public static final int OO_OFF_BY_GMM = -1;
    public static final int OO_ON_BY_SWITCH = 2;
    public static final int OO_OFF_BY_SWITCH = -2;
    /**
     * Compared in PrefFragment with MM_BOTH, MM_BEACON and MM_POCSAG. The start value -1 matches
     * none of them. Until something else assigns it, onCreate sends no config query and disables
     * no module-specific entry, and resetSettings pushes no configuration. The "reset current"
     * button treats -1 like MM_BOTH.
     */
    public static int moduleMode = -1;

    /**
     * The PT_ numbering runs 0 to 4; pocsagType below starts at 3, the value of PT_MOTOROLA.
     */
    public static final int PT_STANDARD = 0;
    public static final int PT_OELMANN = 1;
    public static final int PT_HEX = 2;
    public static final int PT_MOTOROLA = 3;
    public static final int PT_SWISSPHONE = 4;

    /**
     * These statics live for the whole process and are shared with anything that reads them; no
     * code in this file reads or writes any of these four.
     */
    public static int pocsagType = 3;
    public static int beaconOnOff = 0;
    public static int POCSAGOnOff = 0;
    public static boolean performClick = false;

    // module modes
    public static final int MM_BOTH = 0;
    /**
     * onCreate chooses the first config query from these values: MM_BOTH and MM_BEACON start with
     * the beacon query, and MM_POCSAG starts with the POCSAG query.
     */
    public static final int MM_BEACON = 1;
    public static final int MM_POCSAG = 2;

    // module settings
    public static int portState = 0;
    /**
     * Not read or written anywhere in this file.
     */
    public static int pocsagState = 0;
    public static int beaconState = 0;

    /**
     * Module firmware and revision strings, initialised to dashes; this file never assigns them.
     */
    public static String MODULE_FIRMWARE = "- - - -";
    public static String MODULE_REVISION = "- - - -";

    // Shared Preferences Types
    private static final int M_STRING = 0;
    /**
     * Selectors for writeToSP that tell it which one of its three value arguments to store; the
     * other two arguments are ignored.
     */
    private static final int M_BOOLEAN = 1;
    private static final int M_INT = 2;

    /**
     * Set to true only when the user accepts the restart prompt in dialogReboot, just before the
     * activity finishes. Because it is static, the value outlives this activity instance and stays
     * readable after the activity is gone.
     */
    static boolean FLAG_REBOOT = false;

    /**
     * Puts the fragment into the content area. Using replace rather than add means that a
     * recreated activity swaps in a fresh PrefFragment instead of stacking it on top of a restored
     * one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PrefFragment pf = new PrefFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, pf).commit();

    }


    /**
     * Nested and static so the framework can recreate it without an enclosing activity instance.
     * It holds all settings logic and per-screen state: the widget references, the mismatch list
     * and the reply flags.
     */
    public static class PrefFragment extends PreferenceFragment implements SharedPreferences
            .OnSharedPreferenceChangeListener {

        private ListPreference lpPorts, lpBaudrate, lpPOCSAGBaudrate, lpMaxVol, lpDataSource;
        private ListView lv;
        private CheckBoxPreference cbpConnectOnStart, cbpBeaconPolarity, cbpBeaconResponce, cbpBeaconSound,
                cbpPOCSAG_Sound, cbpResponce, cbpPOCSAGPolarity, cbpUseLoud, cbpHardwareSound;
        private EditTextPreference etpLoopFreq;
        private PrefLP plpPOCSAGType;
        private PrefNP pnpFrequency;

        private SwitchPreference swpBeaconPolling;

        private Configurator configurator;
        private Preference pResetSettings, pLogFiles;
        /**
         * HTML entries, one per app/module mismatch, with beacon entries first and each section
         * led by a header that is inserted once the section has entries. configDifferencesDialog
         * concatenates them for display and also re-parses them on save, so the entry layout
         * "label, app marker, module label, module value, <br/>" is relied upon.
         */
        private List<String> differences;
        private List<File> files;
        /**
         * Each flag is set once its reply has been evaluated, so each reply is processed at most
         * once per fragment. Each branch also checks the other flag so that the dialog opens only
         * after the last expected reply.
         */
        private boolean beaconConfigReceived = false;
        private boolean POCSAGConfigReceived = false;
        /**
         * Set by the restart prompt's Cancel so that the revert it writes to kDATA_SOURCE doesn't
         * prompt again. It is cleared whenever the data source entry is clicked.
         */
        private boolean changeDeclined = false;

        /**
         * HTML character references used as on/off markers. The save handler detects the module's
         * state by searching for htmlON in the text after the module label, so the two markers
         * must differ.
         */
        private String htmlOFF = " &#10008;";
        private String htmlON = " &#10004;";


        /**
         * Builds the screen: looks up widgets, fills summaries, registers for module replies,
         * queries the module, greys out entries and installs click handlers. The HEX receiver is
         * registered here and removed in onDestroy, while the SharedPreferences listener is only
         * attached from onResume.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must run before the findPreference calls below, which return null for keys not yet
            // inflated.
            addPreferencesFromResource(R.xml.prefs);

            // count connected ports
            PortUtil.countPorts();

            // Each cast assumes the XML declares that key with exactly this class. PrefLP and
            // PrefNP come from the helpers package and are used through setSummary and setValue
            // only.
            cbpConnectOnStart = (CheckBoxPreference) findPreference(kSTART_CONNECTION);
            cbpResponce = (CheckBoxPreference) findPreference(kUnsolicitedResponce);
            cbpBeaconPolarity = (CheckBoxPreference) findPreference(kINVERT_BEACON_POLARITY);
            cbpBeaconResponce = (CheckBoxPreference) findPreference(kUnsolicitedResponceBeacon);
            cbpBeaconSound = (CheckBoxPreference) findPreference(kBEACON_SOUND);
            cbpPOCSAG_Sound = (CheckBoxPreference) findPreference(kPOCSAG_SOUND);
            cbpPOCSAGPolarity = (CheckBoxPreference) findPreference(kPOCSAG_Polarity);
            cbpUseLoud = (CheckBoxPreference) findPreference(kUSE_LOUD);
            cbpHardwareSound = (CheckBoxPreference) findPreference(kHARDWARE_SOUND);

            etpLoopFreq = (EditTextPreference) findPreference(kLOOP_FREQ);

            lpPorts = (ListPreference) findPreference(kPORTS);
            lpBaudrate = (ListPreference) findPreference(kBAUDRATE);
            lpPOCSAGBaudrate = (ListPreference) findPreference(kPOCSAG_BAUDRATE);
            lpMaxVol = (ListPreference) findPreference(kMAX_VOL);
            lpDataSource = (ListPreference) findPreference(kDATA_SOURCE);

            plpPOCSAGType = (PrefLP) findPreference(kPOCSAG_TYPE);
            pnpFrequency = (PrefNP) findPreference(kFREQ);

            pResetSettings = findPreference(kRESET_SETTINGS);
            pLogFiles = findPreference(kLOG_FILES);

            swpBeaconPolling = (SwitchPreference) findPreference(kBEACON_POLLING);

            // set summaries
            etpLoopFreq.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kLOOP_FREQ, "1"));
            // The fallback shown here (38400, 1200, 30, 465.970, direct, none, 1) is the same
            // default that resetSettings writes. The summary looks identical whether or not a
            // value was ever stored, so the two places must stay in agreement.
            lpBaudrate.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kBAUDRATE, "38400"));

            // With no port found, the entries from the XML are kept and the summary says no
            // ports were found.
            if (!PortUtil.ports[0].equals("")) {
                // Entries and entry values are both the port names, so the stored kPORTS value is
                // the port name itself, and it is shown unchanged as the summary.
                lpPorts.setEntries(PortUtil.ports);
                lpPorts.setEntryValues(PortUtil.ports);
                lpPorts.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString(kPORTS, Dashboard.defaultPort));
            } else {
                lpPorts.setSummary(getString(R.string.no_ports));
            }

            lpPOCSAGBaudrate.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kPOCSAG_BAUDRATE, "1200"));
            lpMaxVol.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kMAX_VOL, "30"));

            lpDataSource.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kDATA_SOURCE, getString(R.string.direct)));

            pnpFrequency.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kFREQ, "465.970"));
            plpPOCSAGType.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kPOCSAG_TYPE, getString(R.string.none)));

            // inst. a Configurator
            configurator = new Configurator(getActivity());

            // Registered before the queries below are sent, so the first reply finds the receiver
            // in place. The filter action and the extra read in onReceive are both named "HEX".
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brHEX_OPTIONS, new
                    IntentFilter("HEX"));

            // Created before any query goes out, so the receiver always has a list to add to.
            differences = new ArrayList<>();

            // Only one query is sent here. In MM_BOTH the POCSAG query is sent from the receiver
            // after the beacon reply has been handled, which keeps the two replies in a known
            // order.
            if (moduleMode == OptionsActivity.MM_BEACON || moduleMode == OptionsActivity
                    .MM_BOTH) {
                sendCommand("AT+BC_CONFIG?");
            } else if (moduleMode == OptionsActivity.MM_POCSAG) {
                sendCommand("AT+PO_CONFIG?");
            }

            // Greys out the entries for the function the module lacks. MM_BOTH and any
            // unrecognised mode leave all entries enabled.
            if (moduleMode == OptionsActivity.MM_BEACON) {
                lpPOCSAGBaudrate.setEnabled(false);
                cbpResponce.setEnabled(false);
                cbpPOCSAG_Sound.setEnabled(false);
                cbpPOCSAGPolarity.setEnabled(false);
                pnpFrequency.setEnabled(false);
                plpPOCSAGType.setEnabled(false);
            } else if (moduleMode == OptionsActivity.MM_POCSAG) {
                cbpBeaconPolarity.setEnabled(false);
                cbpBeaconResponce.setEnabled(false);
                cbpBeaconSound.setEnabled(false);
                swpBeaconPolling.setEnabled(false);
            }

            // data from the Oelmann service: port and module settings are disabled
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(kDATA_SOURCE, getString(R.string.direct))
                    .equals(getString(R.string.oelmann_service))) {
                // When the stored data source equals the oelmann_service string, port and module
                // settings are greyed out regardless of moduleMode. The two sound checkboxes, loud
                // sound, max volume and loop frequency stay usable.
                lpBaudrate.setEnabled(false);
                lpPorts.setEnabled(false);
                cbpConnectOnStart.setEnabled(false);

                lpPOCSAGBaudrate.setEnabled(false);
                cbpResponce.setEnabled(false);
                cbpPOCSAGPolarity.setEnabled(false);
                pnpFrequency.setEnabled(false);
                plpPOCSAGType.setEnabled(false);

                cbpBeaconPolarity.setEnabled(false);
                cbpBeaconResponce.setEnabled(false);
                swpBeaconPolling.setEnabled(false);
            }

            lpDataSource.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Clearing the flag on every click re-arms the restart prompt for the next
                    // real change. Returning false lets the ListPreference still open its own
                    // choice dialog.
                    changeDeclined = false;

                    return false;
                }
            });

            pResetSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Nothing is reset here; resetSettings runs only from the confirmation
                    // dialog's OK button.
                    resetSettingsDialog();
                    return false;
                }
            });

            pLogFiles.setOnPreferenceClickListener(new Preference
                    .OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // get list of txt files
                    files = FileMaker.getListFiles(new File(FileMaker.dir), ".txt");

                    // The dialog shows names only. files keeps the File objects in the same order,
                    // so a row position indexes both the name array and the files list.
                    String[] filenames = new String[files.size()];

                    for (int i = 0; i < files.size(); i++) {
                        filenames[i] = files.get(i).getName();
                    }

                    // ImageListAdapter is simple adapter to show details and remove button in rows
                    final ImageListAdapter adapter = new ImageListAdapter(getActivity(),
                            filenames);

                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    View vAdapter = View.inflate(getActivity(),
                            R.layout.dialog_list, null);
                    b.setView(vAdapter);

                    // lv is a field so the row click handler can swap in a new adapter after a
                    // deletion.
                    lv = (ListView) vAdapter.findViewById(R.id.lvGeneral);
                    lv.setAdapter(adapter);

                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position,
                                                long id) {
                            AlertDialog.Builder b;

                            // The action is chosen by the id of the clicked view, either the
                            // remove button or the details button. The id depends on how
                            // ImageListAdapter reports clicks, and any other id does nothing.
                            long viewId = view.getId();
                            if (viewId == R.id.imgButtonRemove) {    // remove file

                                // After the delete, the directory is listed again and a new
                                // adapter is set, so that row positions keep matching the
                                // refreshed files list.
                                if (files.size() > 0) {
                                    files.get(position).delete();

                                    // update list of files
                                    files = FileMaker.getListFiles(new File(FileMaker.dir), ".txt");
                                    String[] filenames = new String[files.size()];

                                    for (int i = 0; i < files.size(); i++) {
                                        filenames[i] = files.get(i).getName();
                                    }

                                    final ImageListAdapter adapter = new ImageListAdapter(
                                            getActivity(), filenames);

                                    lv.setAdapter(adapter);
                                }

                            } else if (viewId == R.id.imgButtonDetails) {
                                // show details
                                try {
                                    // Reads the whole file into one string and shows it in a
                                    // selectable EditText inside a second dialog stacked over the
                                    // list dialog.
                                    String s = FileMaker.readFile(files.get(position).getPath());

                                    b = new AlertDialog.Builder(getActivity());
                                    View vDetails = View.inflate(getActivity(),
                                            R.layout.dialog_detailed, null);

                                    b.setView(vDetails);
                                    EditText edDetails = (EditText) vDetails.findViewById(R
                                            .id.etDetailed);

                                    b.setNegativeButton(getString(R.string.quit), null);
                                    edDetails.append(s);
                                    edDetails.setTextIsSelectable(true);

                                    AlertDialog alertDialogListView = b.create();

                                    // Puts the caret at the start so the dialog opens at the top
                                    // of the text; append otherwise leaves the caret at the end.
                                    edDetails.setSelection(0);

                                    alertDialogListView.show();

                                } catch (IOException e) {
                                    // On a read error no dialog opens; the stack trace goes to the
                                    // log only.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    b.setNegativeButton(getString(R.string.quit), new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // remove all files
                    b.setNeutralButton(getString(R.string.remove_all), new DialogInterface
                            .OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Deletes every file in the current list. The toast depends only on
                            // the result of the final delete in the loop, because each iteration
                            // overwrites deleted.
                            if (files.size() > 0) {
                                boolean deleted = false;
                                for (File file : files) {
                                    deleted = file.delete();
                                }

                                if (deleted) {
                                    Toast t = Toast.makeText(getActivity(), R
                                            .string.log_files_deleted, Toast.LENGTH_SHORT);
                                    t.show();
                                }
                            }
                        }
                    });

                    // With no log files the dialog is never shown, so the click has no visible
                    // effect.
                    if (adapter.getCount() > 0) {
                        AlertDialog alertDialogListView = b.create();
                        alertDialogListView.show();
                    }

                    // Returning false leaves the preference's default click handling in place.
                    return false;
                }
            });
        }


        @Override
        public void onResume() {
            super.onResume();

            // Listening only while resumed means that preference writes made while the screen is
            // paused never reach onSharedPreferenceChanged and so trigger no module configuration.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener
                    (this);
        }


        @Override
        public void onPause() {
            super.onPause();

            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener
                    (this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // The null check and the catch make a repeated call harmless, and nulling the field
            // marks the receiver as removed.
            if (brHEX_OPTIONS != null) {
                try {
                    LocalBroadcastManager.getInstance(getActivity())
                            .unregisterReceiver(brHEX_OPTIONS);
                    brHEX_OPTIONS = null;
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
        }

        /**
         * Dispatches on the changed key. Each case first refreshes the summary from the stored
         * value, then passes the change on. Port and serial baud rate send RESTORE_PORT to
         * SERVICE, and POCSAG keys call configPOCSAG or configPOCSAGDecoder. Beacon keys call
         * configBeacon, and polling updates Timers. Writes from configDifferencesDialog and
         * resetSettings arrive here too, so they also reconfigure the module. Keys with no case,
         * such as the sound keys, are ignored.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            switch (key) {
                case kLOOP_FREQ:
                    etpLoopFreq.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getString(kLOOP_FREQ, "1"));
                    break;

                case kBAUDRATE:
                    lpBaudrate.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getString(kBAUDRATE, "38400"));
                    // Sent as a local broadcast with action SERVICE and extra
                    // SERVICE=RESTORE_PORT; the port key below sends the same message.
                    sendIntent("SERVICE", "RESTORE_PORT", false);

                    break;

                case kPORTS:
                    lpPorts.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getString(kPORTS, Dashboard.defaultPort));
                    sendIntent("SERVICE", "RESTORE_PORT", false);
                    break;

                case kDATA_SOURCE:

                    lpDataSource.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getString(kDATA_SOURCE, getString(R.string.direct)));
                    // data source changed: show restart
                    if (!changeDeclined) {
                        // Skipped when changeDeclined is set, which is the case when this change
                        // is the revert written by the restart prompt's Cancel.
                        dialogReboot();
                    }

                    break;

                case kMAX_VOL:
                    lpMaxVol.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getString(kMAX_VOL, "30"));

                    break;

                case kPOCSAG_BAUDRATE:
                    lpPOCSAGBaudrate.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getString(kPOCSAG_BAUDRATE, "1200"));
                    // Baud rate, frequency, unsolicited responses and polarity all go through
                    // configPOCSAG; only the type goes through configPOCSAGDecoder.
                    configurator.configPOCSAG();

                    break;

                case kPOCSAG_TYPE:
                    plpPOCSAGType.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getString(kPOCSAG_TYPE, getString(R.string.none)));
                    configurator.configPOCSAGDecoder();

                    break;

                case kFREQ:
                    pnpFrequency.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getString(kFREQ, "465.970"));
                    configurator.configPOCSAG();

                    break;

                case kUnsolicitedResponce:
                    configurator.configPOCSAG();
                    break;
                case kPOCSAG_Polarity:
                    configurator.configPOCSAG();

                    break;
                // Both beacon keys go through the same configBeacon call, which reads the stored
                // values itself.
                case kUnsolicitedResponceBeacon:
                    configurator.configBeacon();

                    break;
                case kINVERT_BEACON_POLARITY:
                    configurator.configBeacon();

                    break;
                case kBEACON_POLLING:
                    // Polling sends no module command; it only copies the stored flag into
                    // Timers.polling, defaulting to true.
                    Timers.polling = PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getBoolean(kBEACON_POLLING, true);

                    break;
            }

        }

        /**
         * Handles module replies delivered as the "HEX" extra and converted to ASCII by Parser. A
         * reply containing +BC_CONFIG: is evaluated once as the beacon config, and one containing
         * +PO_CONFIG: is evaluated once as the POCSAG config. Any other text falls through both
         * branches.
         */
        private BroadcastReceiver brHEX_OPTIONS = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String sReceived = intent.getStringExtra("HEX");

                String convertedString = Parser.convertHEXStringToASCII(sReceived);
                String[] cfgData;
                String readBaud, baud, readUnsol, readPolarity, readRxfreq, freq;
                String freqInHz;
                boolean unsolicitedOn, polarityInvert;
                int headerPosition;

                // The beacon test comes first, so a reply holding both headers is handled as
                // beacon only. A repeated beacon reply is dropped by the flag.
                if (convertedString.contains("+BC_CONFIG:") && !beaconConfigReceived) {
                    // Parser returns the fields by position; the beacon branch reads index 1 and
                    // index 2 only.
                    cfgData = Parser.getBeaconCfg(convertedString);
                    /*
                    cfgData[1] unsolicited responce
                    cfgData[2] polarity
                    */

                    readUnsol = cfgData[1];
                    readPolarity = cfgData[2];

                    unsolicitedOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean
                            (kUnsolicitedResponceBeacon, true);
                    polarityInvert = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean
                            (kINVERT_BEACON_POLARITY, false);

                    // Each setting yields at most one entry, and only when the stored flag and the
                    // module digit disagree. Example: stored inversion true and module digit "0"
                    // give an entry with the app marked on and the module marked off. Digits other
                    // than "0" and "1" never produce an entry.
                    if (polarityInvert && readPolarity.equals("0")) {
                        differences.add("<b><beacon>" + getString(R.string.data_inversion) + "</b></beacon><br/>" +
                                getString(R.string.app)
                                + htmlON + "<br/>" + getString(R.string.module) + htmlOFF + "<br/>");
                    } else if (!polarityInvert && readPolarity.equals("1")) {
                        differences.add("<b><beacon>" + getString(R.string.data_inversion) + "</b></beacon><br/>" +
                                getString(R.string.app)
                                + htmlOFF + "<br/>" + getString(R.string.module) + htmlON + "<br/>");
                    }

                    if (unsolicitedOn && readUnsol.equals("0")) {
                        differences.add("<b><beacon>" + getString(R.string.unsolicited_responces) + "</b></beacon><br/>" +
                                getString(R.string.app)
                                + htmlON + "<br/>" + getString(R.string.module) + htmlOFF + "<br/>");
                    } else if (!unsolicitedOn && readUnsol.equals("1")) {
                        differences.add("<b><beacon>" + getString(R.string.unsolicited_responces) + "</b></beacon><br/>" +
                                getString(R.string.app)
                                + htmlOFF + "<br/>" + getString(R.string.module) + htmlON + "<br/>");
                    }

                    // Set before the dialog check, so that the POCSAG branch sees that the beacon
                    // reply has already been handled.
                    beaconConfigReceived = true;

                    if (differences.size() > 0) {
                        // The header is inserted at index 0 so it comes before the beacon entries
                        // just added.
                        differences.add(0, "<b><u>" + getString(R.string
                                .new_beacon) + ":</b></u><br/><br/>");

                        // In MM_BOTH the dialog waits for the POCSAG reply, whose branch then
                        // shows one combined dialog. In MM_BEACON no second reply is expected, so
                        // the dialog opens now.
                        if (POCSAGConfigReceived || moduleMode == OptionsActivity.MM_BEACON) {
                            configDifferencesDialog();
                        }
                    }

                    if (moduleMode == OptionsActivity.MM_BOTH) {
                        // Sent only after the beacon reply, so the POCSAG reply is handled second
                        // and finds beaconConfigReceived already set.
                        sendCommand("AT+PO_CONFIG?");
                    }
                } else if (convertedString.contains("+PO_CONFIG:")) {
                    if (!POCSAGConfigReceived) {
                        // Records where the POCSAG entries will start, so their header can later
                        // be inserted in front of them and after any beacon entries.
                        headerPosition = differences.size();

                        cfgData = Parser.getPOCSAGCfg(convertedString);
                        /*
                        Pocsag Config
                        cfgData[0] baudrate 0=512 1=1200 2=2400
                        cfgData[1] unsol. responces
                        cfgData[2] polarity normal / inverted
                        cfgData[3] rxfrequency
                            */

                        // read from module
                        readBaud = cfgData[0];
                        // Fields by position: baud code, unsolicited flag, polarity flag, receive
                        // frequency in Hz.
                        readUnsol = cfgData[1];
                        readPolarity = cfgData[2];
                        readRxfreq = cfgData[3];

                        // get local values
                        baud = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(kPOCSAG_BAUDRATE,
                                "1200");
                        unsolicitedOn = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean
                                (kUnsolicitedResponce, true);
                        polarityInvert = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean
                                (kPOCSAG_Polarity, true);
                        freq = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(kFREQ, "465.970");

                        // Maps the module's baud code to the number stored in prefs: "0" becomes
                        // 512, "1" becomes 1200 and "2" becomes 2400. Any other code stays as
                        // received and will differ from every stored value.
                        switch (readBaud) {
                            case "0":
                                readBaud = "512";
                                break;

                            case "1":
                                readBaud = "1200";
                                break;

                            case "2":
                                readBaud = "2400";
                                break;
                        }

                        // Compared as strings, so a stored "1200" matches module code "1" once
                        // mapped.
                        if (!readBaud.equals(baud)) {
                            differences.add(
                                    "<b>" + getString(R.string.baudrate) + ":</b><br/>" + getString(R.string.app) + " " + baud + "<br/>" +
                                            getString(R.string.module) + " " + readBaud + "<br/>");
                        }

                        // compare frequencies
                        freqInHz = String.valueOf((int) Math.round(Double.parseDouble(freq) * 1000000));

                        // The app value in MHz is turned into whole Hz and compared as text:
                        // 465.970 × 1000000 can land on 465969999.9999…, and rounding makes it
                        // 465970000. The module field is later parsed with Integer.parseInt, which
                        // throws on non-digits and cannot hold more than 2147483647 Hz.
                        if (!readRxfreq.equals(freqInHz)) {
                            // parse from Hz to String
                            double d = Integer.parseInt(readRxfreq) / 1000000.0;

                            // Converts the module's Hz back to MHz with three decimals, for
                            // example 466000000 gives 466.0 and then "466.000".
                            String df = new DecimalFormat("#0.000").format(d);

                            // Locales with a decimal comma format "466,000". Replacing the comma
                            // keeps the dotted form, and the save handler later writes this text
                            // into kFREQ.
                            df = df.replace(",", ".");

                            differences.add("<b>" + getString(R.string.frequency) + ":</b><br/>" + getString(R.string.app) + " "
                                    + freq + "<br/>"
                                    + getString(R.string.module) + " " + df + "<br/>");
                        }

                        if (polarityInvert && readPolarity.equals("0")) {
                            differences.add("<b><pocsag>" + getString(R.string.data_inversion) + "</b></pocsag><br/>" +
                                    getString(R.string.app)
                                    + htmlON + "<br/>" + getString(R.string.module) + htmlOFF + "<br/>");
                        } else if (!polarityInvert && readPolarity.equals("1")) {
                            differences.add("<b><pocsag>" + getString(R.string.data_inversion) + "</b></pocsag><br/>" +
                                    getString(R.string.app)
                                    + htmlOFF + "<br/>" + getString(R.string.module) + htmlON + "<br/>");
                        }

                        if (unsolicitedOn && readUnsol.equals("0")) {
                            differences.add("<b><pocsag>" + getString(R.string.unsolicited_responces) + "</b></pocsag><br/>" +
                                    getString(R.string.app)
                                    + htmlON + "<br/>" + getString(R.string.module) + htmlOFF + "<br/>");
                        } else if (!unsolicitedOn && readUnsol.equals("1")) {
                            differences.add("<b><pocsag>" + getString(R.string.unsolicited_responces) + "</b></pocsag><br/>" +
                                    getString(R.string.app)
                                    + htmlOFF + "<br/>" + getString(R.string.module) + htmlON + "<br/>");
                        }

                        // Set before the dialog check, so a repeated POCSAG reply is ignored.
                        POCSAGConfigReceived = true;

                        if (differences.size() > 0) {
                            // The check above covers the whole list, so beacon entries alone also
                            // cause this header to be added. In that case headerPosition equals
                            // the list's end and the header comes last.
                            differences.add(headerPosition, "<br/><b><u>" +
                                    getString(R.string
                                            .pocsag_monitor_settings)
                                    + ":</b></u><br/><br/>");

                            // Shown once the beacon reply is done, or at once in MM_POCSAG, where
                            // no beacon reply is expected.
                            if (beaconConfigReceived || moduleMode == OptionsActivity
                                    .MM_POCSAG) {
                                configDifferencesDialog();
                            }
                        }
                    }
                }
            }
        };

        /**
         * Shows every collected mismatch in one dialog with three choices. The positive button
         * copies the module's values into preferences and widgets. The negative button pushes the
         * app's stored settings to the module through Configurator. The neutral button closes
         * without change. The stacked style puts the three long button labels one above another.
         */
        private void configDifferencesDialog() {
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style
                    .StackedAlertDialogStyle);

            adb.setTitle(getString(R.string.settings_mismatch));
            StringBuilder sb = new StringBuilder("");
            for (String text : differences) {
                sb.append(text);
            }

            // Html.fromHtml renders the b, u and br tags for display. The raw entries still hold
            // the <beacon> and <pocsag> text, which the save handler uses to tell the two sections
            // apart.
            adb.setMessage(Html.fromHtml(sb.toString()));

            adb.setPositiveButton(getString(R.string.save_current), new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    String onoff;

                    // Each entry is classified by the label strings it contains. An entry matching
                    // no label, such as a header, is skipped. The section checks matter because
                    // beacon and POCSAG entries share the inversion and unsolicited labels.
                    for (String s : differences) {
                        if (s.contains(getString(R.string.unsolicited_responces)) && s.contains("<beacon>")) {
                            // Taking the text from the module label onward leaves only the
                            // module's marker, since the app's marker comes earlier in the entry.
                            onoff = s.substring(s.indexOf(getString(R.string.module)));

                            if (onoff.contains(htmlON)) {
                                // While the fragment is resumed, this write also fires
                                // onSharedPreferenceChanged, which for this key calls configBeacon
                                // with the adopted value.
                                writeToSP(M_BOOLEAN, kUnsolicitedResponceBeacon, "", true, 0);
                            } else {
                                writeToSP(M_BOOLEAN, kUnsolicitedResponceBeacon, "", false, 0);
                            }

                            // Reloads the checkbox from the value just written, because writeToSP
                            // edits SharedPreferences without touching the widget.
                            cbpBeaconResponce.setChecked(PreferenceManager
                                    .getDefaultSharedPreferences
                                            (getActivity())
                                    .getBoolean(kUnsolicitedResponceBeacon, true));

                        } else if (s.contains(getString(R.string.data_inversion)) && s.contains
                                ("<beacon>")) {
                            onoff = s.substring(s.indexOf(getString(R.string.module)));

                            if (onoff.contains(htmlON)) {
                                writeToSP(M_BOOLEAN, kINVERT_BEACON_POLARITY, "", true, 0);
                            } else {
                                writeToSP(M_BOOLEAN, kINVERT_BEACON_POLARITY, "", false, 0);
                            }

                            cbpBeaconPolarity.setChecked(PreferenceManager
                                    .getDefaultSharedPreferences
                                            (getActivity())
                                    .getBoolean(kINVERT_BEACON_POLARITY, false));

                        } else if (s.contains(getString(R.string.baudrate))) {

                            // Cuts out the module value. The substring starts one character past
                            // the module label to skip the space, and it ends before the last
                            // "<br/>". For an entry ending "<module label> 512<br/>" this yields
                            // "512".
                            String currentBaud = s.substring(s.indexOf(getString(R.string.module))
                                    + getString
                                    (R.string.module).length() + 1, s.lastIndexOf("<br/>"));

                            writeToSP(M_STRING, kPOCSAG_BAUDRATE, currentBaud, false, 0);
                            lpPOCSAGBaudrate.setSummary(PreferenceManager
                                    .getDefaultSharedPreferences
                                            (getActivity())
                                    .getString(kPOCSAG_BAUDRATE, "1200"));

                            // setValue moves the list selection to the adopted rate, so the choice
                            // dialog preselects it next time.
                            lpPOCSAGBaudrate.setValue(currentBaud);

                        } else if (s.contains(getString(R.string.unsolicited_responces)) && s.contains("<pocsag>")) {
                            onoff = s.substring(s.indexOf(getString(R.string.module)));

                            if (onoff.contains(htmlON)) {
                                writeToSP(M_BOOLEAN, kUnsolicitedResponce, "", true, 0);
                            } else {
                                writeToSP(M_BOOLEAN, kUnsolicitedResponce, "", false, 0);
                            }

                            cbpResponce.setChecked(PreferenceManager.getDefaultSharedPreferences
                                    (getActivity())
                                    .getBoolean(kUnsolicitedResponce, true));

                        } else if (s.contains(getString(R.string.data_inversion)) && s.contains
                                ("<pocsag>")) {
                            onoff = s.substring(s.indexOf(getString(R.string.module)));

                            if (onoff.contains(htmlON)) {
                                writeToSP(M_BOOLEAN, kPOCSAG_Polarity, "", true, 0);
                            } else {
                                writeToSP(M_BOOLEAN, kPOCSAG_Polarity, "", false, 0);
                            }

                            cbpPOCSAGPolarity.setChecked(PreferenceManager.getDefaultSharedPreferences
                                    (getActivity())
                                    .getBoolean(kPOCSAG_Polarity, true));

                        } else if (s.contains(getString(R.string.frequency))) {

                            // Same cut as for the baud rate, giving the "466.000" form built in
                            // the receiver.
                            String currentFreq = s.substring(s.indexOf(getString(R.string.module))
                                    + getString
                                    (R.string.module).length() + 1, s.lastIndexOf("<br/>"));

                            writeToSP(M_STRING, kFREQ, currentFreq, false, 0);
                            // No summary is set here; the listener's kFREQ case does that while
                            // the fragment is resumed.
                            pnpFrequency.setValue(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString
                                    (kFREQ, "465.970"));
                        }
                    }
                }
            });
            adb.setNeutralButton(getString(R.string.exit_without_changing), null);
            // Pushes the app's stored settings: configPOCSAG unless the mode is MM_BEACON, and
            // configBeacon unless it is MM_POCSAG. MM_BOTH, like any other value, therefore gets
            // both.
            adb.setNegativeButton(getString(R.string.reset_current), new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    if (moduleMode != MM_BEACON) {
                        configurator.configPOCSAG();
                    }

                    if (moduleMode != MM_POCSAG) {
                        configurator.configBeacon();
                    }

                }
            });

            adb.show();
        }

        /**
         * Asks for a restart after a data source change. It cannot be dismissed with back or an
         * outside tap, so one of its two buttons always decides.
         */
        private void dialogReboot() {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.attention))
                    .setMessage(getString(R.string.reboot))
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface
                            .OnClickListener
                            () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The static flag survives the finish and marks it as a restart
                            // request.
                            FLAG_REBOOT = true;
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener
                            () {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Set before the revert below, so the kDATA_SOURCE change that the
                            // revert causes doesn't reopen this dialog.
                            changeDeclined = true;

                            // Reverts by flipping to the other of the two known values. Any stored
                            // value other than direct is treated as the service and goes back to
                            // direct.
                            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString
                                    (kDATA_SOURCE, getString(R.string.direct))
                                    .equals(getString(R.string.direct))) {

                                writeToSP(M_STRING, kDATA_SOURCE, getString(R.string
                                        .oelmann_service), false, 0);

                                // Keeps the list's selection matching the reverted stored value.
                                lpDataSource.setValue(getString(R.string.oelmann_service));
                            } else {

                                writeToSP(M_STRING, kDATA_SOURCE, getString(R.string
                                        .direct), false, 0);

                                lpDataSource.setValue(getString(R.string.direct));
                            }
                        }
                    })
                    .show();
        }

        /**
         * Confirmation step in front of resetSettings; the quit button closes the dialog with no
         * change.
         */
        private void resetSettingsDialog() {
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            adb.setTitle(getString(R.string.attention));
            adb.setMessage(getString(R.string.reset_settings) + "?");
            adb.setPositiveButton(getString(android.R.string.ok), new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    resetSettings();
                }
            });

            adb.setNegativeButton(getString(R.string.quit), null);
            adb.show();
        }

        /**
         * Writes a default for every setting on this screen except polling, then reloads each
         * widget from prefs, then pushes configuration according to moduleMode. While the fragment
         * is resumed, each key whose value actually changes also reaches
         * onSharedPreferenceChanged. Port keys then send RESTORE_PORT, POCSAG and beacon keys
         * reconfigure, and a changed data source may open the restart prompt.
         */
        private void resetSettings() {
            // These defaults must match the fallbacks passed to getString and getBoolean across
            // the fragment, or a reset screen would show values that differ from what an unset
            // preference shows.
            writeToSP(M_STRING, kPORTS, Dashboard.defaultPort, false, 0);
            writeToSP(M_STRING, kBAUDRATE, "38400", false, 0);
            writeToSP(M_BOOLEAN, kSTART_CONNECTION, "", true, 0);
            writeToSP(M_STRING, kLOOP_FREQ, "1", false, 0);

            writeToSP(M_BOOLEAN, kBEACON_SOUND, "", true, 0);
            writeToSP(M_BOOLEAN, kPOCSAG_SOUND, "", true, 0);

            writeToSP(M_STRING, kPOCSAG_BAUDRATE, "1200", false, 0);
            writeToSP(M_STRING, kDATA_SOURCE, getString(R.string.direct), false, 0);
            writeToSP(M_BOOLEAN, kUnsolicitedResponce, "", true, 0);
            writeToSP(M_STRING, kPOCSAG_TYPE, getString(R.string.none), false, 0);
            writeToSP(M_STRING, kFREQ, "465.970", false, 0);

            writeToSP(M_BOOLEAN, kINVERT_BEACON_POLARITY, "", false, 0);
            writeToSP(M_BOOLEAN, kUnsolicitedResponceBeacon, "", true, 0);

            writeToSP(M_BOOLEAN, kUSE_LOUD, "", false, 0);
            writeToSP(M_STRING, kMAX_VOL, "30", false, 0);
            writeToSP(M_BOOLEAN, kPOCSAG_Polarity, "", true, 0);
            writeToSP(M_BOOLEAN, kHARDWARE_SOUND, "", true, 0);

            // apply updates the in-memory values at once and writes to disk later, so these reads
            // already see the defaults written above.
            lpPorts.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kPORTS, Dashboard.defaultPort));
            lpBaudrate.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kBAUDRATE, "38400"));
            lpDataSource.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kDATA_SOURCE, getString(R.string.direct)));
            cbpConnectOnStart.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean(kSTART_CONNECTION, true));
            etpLoopFreq.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kLOOP_FREQ, "1"));
            cbpBeaconSound.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean(kBEACON_SOUND, true));
            cbpPOCSAG_Sound.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean(kPOCSAG_SOUND, true));

            lpPOCSAGBaudrate.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kPOCSAG_BAUDRATE, "1200"));
            cbpResponce.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean(kUnsolicitedResponce, true));
            plpPOCSAGType.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kPOCSAG_TYPE, getString(R.string.none)));
            pnpFrequency.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kFREQ, "465.970"));

            cbpBeaconPolarity.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean(kINVERT_BEACON_POLARITY, false));
            cbpBeaconResponce.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean(kUnsolicitedResponceBeacon, true));
            cbpUseLoud.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean(kUSE_LOUD, false));
            lpMaxVol.setSummary(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kMAX_VOL, "30"));
            cbpPOCSAGPolarity.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean(kPOCSAG_Polarity, true));
            cbpHardwareSound.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getBoolean(kHARDWARE_SOUND, true));

            // The port list holds real entries only when a port was counted. Otherwise its
            // entries were never replaced in onCreate.
            if (!PortUtil.ports[0].equals("")) {
                lpPorts.setValue(PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString(kPORTS, Dashboard.defaultPort));
            }

            // setValue and setText make the widgets' own selections match the reset values;
            // summaries alone don't change what the choice and edit dialogs preselect.
            lpBaudrate.setValue(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kBAUDRATE, "38400"));

            etpLoopFreq.setText(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kLOOP_FREQ, "1"));
            lpPOCSAGBaudrate.setValue(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kPOCSAG_BAUDRATE, "1200"));
            pnpFrequency.setValue(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kFREQ, "465.970"));

            lpMaxVol.setValue(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kMAX_VOL, "30"));
            plpPOCSAGType.setValue(PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString(kPOCSAG_TYPE, getString(R.string.none)));

            // Keys that already held their default cause no listener call, so this explicit push
            // makes sure the module receives the full configuration even when nothing changed.
            if (moduleMode == MM_BOTH) {
                configurator.configPOCSAG();
                configurator.configBeacon();
            } else if (moduleMode == MM_BEACON) {
                configurator.configBeacon();
            } else if (moduleMode == MM_POCSAG) {
                configurator.configPOCSAG();
            }
        }

        /**
         * @param mode             denotes type of variable (STRING, BOOLEAN, INT)
         * @param writeKey         SP Key
         * @param writeValueString if mode type STRING
         * @param writeValueBool   if mode type BOOL
         * @param writeValueInt    if mode type INT
         */
        private void writeToSP(int mode, String writeKey, String writeValueString, boolean
                writeValueBool,
                               int writeValueInt) {

            // One editor per call, committed with apply. The mode picks which value argument is
            // stored, and an unrecognised mode applies an empty edit.
            SharedPreferences.Editor spEdit = PreferenceManager.getDefaultSharedPreferences
                    (getActivity()).edit();

            switch (mode) {
                case M_STRING:
                    spEdit.putString(writeKey, writeValueString);
                    break;

                case M_BOOLEAN:
                    spEdit.putBoolean(writeKey, writeValueBool);
                    break;

                case M_INT:
                    spEdit.putInt(writeKey, writeValueInt);
                    break;
            }

            spEdit.apply();
        }

        // local broadcast inside app, or app-wide broadcast if wide
        private void sendIntent(String tag, String command, boolean wide) {

            // Both the action and the extra key are the tag. sendIntent("SERVICE", "RESTORE_PORT",
            // false) sends action SERVICE with the extra SERVICE=RESTORE_PORT inside the process
            // only.
            Intent i = new Intent(tag);
            i.putExtra(tag, command);

            if (!wide) {
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
            } else {
                // A context broadcast can reach receivers outside the process, unlike the local
                // path; it builds an intent identical to i.
                getActivity().sendBroadcast(new Intent(tag).putExtra
                        (tag, command));
            }
        }

        private void sendCommand(String command) {

            // Commands end with a newline. The AT strings are ASCII, so each character becomes one
            // byte whatever the default charset.
            byte[] b = (command + "\n").getBytes();

            // Written straight to the port through PortUtil. The config replies evaluated above
            // are read from the "HEX" broadcasts received by brHEX_OPTIONS.
            PortUtil.sendBytes(b);
        }
    }
}

/*
 * Shows decoded POCSAG paging messages kept in the static Memory lists, and lets the user step
 * through them, delete one or all, pick one from a list, view a fresh re-parse of a message's raw
 * data, and edit a RIC address book stored in shared preferences. A service feeds it through local
 * broadcasts: "SERVICE" intents carry commands, notices that a new message was decoded, and clear
 * requests, while "HEX" intents carry raw terminal text. currentPosition indexes the five parallel
 * Memory lists (pocsagMessages, rics, times, dates, raw), and every display, navigation and delete
 * path reads or moves it. The terminal text is kept across pauses through TerminalBuffer. The
 * saved RIC selection in POCSAGProcessor.listSelectedRICs decides which RIC is shown for a
 * message.
 */
package sme.oelmann.sme_tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import sme.oelmann.sme_tools.helpers.FileMaker;
import sme.oelmann.sme_tools.helpers.Memory;
import sme.oelmann.sme_tools.helpers.POCSAGProcessor;
import sme.oelmann.sme_tools.helpers.Parser;
import sme.oelmann.sme_tools.helpers.SMEAnimator;
import sme.oelmann.sme_tools.helpers.TerminalBuffer;
import sme.oelmann.sme_tools.interfaces.SafeAppendable;
import sme.oelmann.sme_tools.view.StateTextView;

/**
 * Class responsible for POCSAG Management
 *
 */

public class POCSAGActivity extends AppCompatActivity
        implements View.OnTouchListener, View.OnClickListener, SafeAppendable {

    /**
     * Created in the constructor, registered for the "SERVICE" action in onCreate and unregistered
     * in onDestroy; it is set to null once unregistered, so a second onDestroy skips it.
     */
    private BroadcastReceiver brPOCSAG;
    /**
     * Same lifecycle as brPOCSAG but listens for the "HEX" action and only writes to the terminal
     * field.
     */
    private BroadcastReceiver brHEX_POCSAG;
    private EditText etPOCSAG;
    /**
     * Terminal field. Every write except the clearing ones goes through safeAppend, which keeps
     * its length bounded.
     */
    private EditText etPOCSAG_State;
    private Context context;
    private StateTextView stv;
    private TextView tvPOCSAGDate;
    private TextView tvPOCSAGTime;
    private TextView tvRIC;
    private TextView tvMessageNum;

    private ImageView ivBack;
    private ImageView ivForward;
    /**
     * -1 means no message is selected. Otherwise it must be a valid index into all five Memory
     * lists, because showMessage reads each of them at this index.
     */
    private int currentPosition;          //Index of the displayed message in the Memory lists

    /**
     * Display strings in the form "ric [name]", built from listRICs and listNames at the same
     * index.
     */
    private List<String> listRICBook;
    private ArrayAdapter<String> aaRB;
    private ListView lvRIC_Book;

    /**
     * Checked before each add with <=, so an add is still accepted when 63 entries exist, which
     * gives 64.
     */
    private final int maxRICs = 63;
    /**
     * Parallel to listNames: the name at index i belongs to the RIC at index i. Both are saved as
     * comma-joined strings under "RICList" and "nameList".
     */
    private List<String> listRICs = null;   // Database
    private List<String> listNames = null;  // Database

    public POCSAGActivity() {
        //Receiver for local broadcast messages from the service
        brPOCSAG = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is expected to be present. Each branch below is picked by a marker
                // substring in this text.
                String s = intent.getStringExtra("SERVICE");

                // Keeps only the text after the first "CMD: " and prefixes it with a timestamp and
                // " < ". For example, "x CMD: AT" is shown as "<time> < AT".
                if (s.contains("CMD: ")) {
                    safeAppend(etPOCSAG_State, "\n");
                    safeAppend(etPOCSAG_State, FileMaker.normalizeDateTimeString() + " < " + s.substring(s.indexOf("CMD: ") + "CMD: ".length()));
                } else if (s.contains("POCSAG_DECODED")) {

                    // When the decoded text is empty, a placeholder string is shown instead. The
                    // RIC label then falls back to "-" if getRIC finds no RIC to show.
                    if (POCSAGProcessor.message.length() > 0) {
                        etPOCSAG.setText(POCSAGProcessor.message);
                        tvRIC.setText(getRIC());
                    } else {
                        if (getRIC().length() > 0) {
                            etPOCSAG.setText(getString(R.string.empty_message));
                            tvRIC.setText(getRIC());
                        } else {
                            etPOCSAG.setText(getString(R.string.empty_message));
                            tvRIC.setText("-");
                        }
                    }
                    etPOCSAG.append("\n");
                    tvPOCSAGDate.setText(FileMaker.normalizeDateString());
                    tvPOCSAGTime.setText(FileMaker.normalizeTimeString());
                    // Jumps the view to the newest message, which is assumed to be the last entry
                    // that the decoder added to Memory.
                    currentPosition = Memory.pocsagMessages.size() - 1;
                    // Built as "A-(pos+1) / A-count", where A = globalCounter / dates.size() - 1
                    // in integer division. For example, globalCounter 6 and 3 dates with
                    // currentPosition 2 give "1-3 / 1-3". The same formula is used in moveMessage
                    // and showMessage.
                    String mesnum = String.valueOf(POCSAGProcessor.globalCounter / Memory.dates.size() - 1) + "-"
                            + String.valueOf(currentPosition + 1) + " / "
                            + String.valueOf(POCSAGProcessor.globalCounter / Memory.dates.size() - 1) + "-"
                            + String.valueOf(Memory.dates.size());
                    tvMessageNum.setText(mesnum);
                    // Both arrows become clickable. checkBorders then only swaps their images to
                    // match the position.
                    ivBack.setEnabled(true);
                    ivForward.setEnabled(true);
                    checkBorders();
                } else if (s.contains("REMOVE_ALL")) {
                    // Clears all views and Memory lists, the same as choosing "all" in the delete
                    // dialog.
                    deleteAll();
                }
            }
        };

        //Receiver for local broadcast messages from the service
        brHEX_POCSAG = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String rawString = intent.getStringExtra("HEX");
                // Converts the hex text to ASCII and collapses each doubled CRLF to a single one,
                // so the next step does not produce timestamp-only lines.
                String convertedString = Parser.convertHEXStringToASCII(rawString).replace("\r\n\r\n", "\r\n");
                // Every remaining line break is followed by a timestamp and " > ". For example,
                // "A\r\n\r\nB" becomes "A\r\n<time> > B".
                convertedString = convertedString.replace("\r\n", "\r\n" + FileMaker.normalizeDateTimeString() + " > ");
                safeAppend(etPOCSAG_State, convertedString);
            }

        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the anonymous listeners in showRICDialog can build adapters and toasts.
        context = this;

        setContentView(R.layout.activity_pocsag);

        // A custom title view replaces the default action bar title. It is centred through Toolbar
        // layout params and shown only if a support action bar exists.
        View view = View.inflate(this, R.layout.actionbar, null);
        TextView tv = (TextView) view.findViewById(R.id.tvTitle);
        tv.setText(getString(R.string.sme_tools_pocsag));

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setCustomView(view);

            view.setLayoutParams(new Toolbar.LayoutParams(
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }


        Button bPOCSAGList = (Button) findViewById(R.id.bPOCSAGList);
        Button bTape = (Button) findViewById(R.id.bTapePOCSAG);
        Button bDel = (Button) findViewById(R.id.bDel);

        etPOCSAG = (EditText) findViewById(R.id.etPOCSAG);
        etPOCSAG_State = (EditText) findViewById(R.id.etPOCSAG_State);
        ivBack = (ImageView) findViewById(R.id.ivBack);
        ivForward = (ImageView) findViewById(R.id.ivForward);
        stv = (StateTextView) findViewById(R.id.stvPOCSAGState);
        tvPOCSAGDate = (TextView) findViewById(R.id.tvPOCSAGDate);
        tvPOCSAGTime = (TextView) findViewById(R.id.tvPOCSAGTime);
        tvRIC = (TextView) findViewById(R.id.tvRIC);
        tvMessageNum = (TextView) findViewById(R.id.tvMessageN);

        bPOCSAGList.setOnClickListener(this);
        bTape.setOnClickListener(this);
        bDel.setOnClickListener(this);

        ivBack.setOnClickListener(this);
        ivForward.setOnClickListener(this);

        // The touch listener only animates the buttons, and fires the click itself when
        // OptionsActivity.performClick is set (see onTouch).
        bPOCSAGList.setOnTouchListener(this);
        bTape.setOnTouchListener(this);
        bDel.setOnTouchListener(this);

        ivBack.setOnTouchListener(this);
        ivForward.setOnTouchListener(this);

        etPOCSAG_State.setTextSize(10);

        // With stored messages, the newest one is shown. The back image is switched to enabled
        // only when there is an earlier message to go back to.
        if (Memory.pocsagMessages.size() > 0) {
            currentPosition = Memory.pocsagMessages.size() - 1;
            showMessage();
            if (Memory.pocsagMessages.size() > 1) {
                ivBack.setImageDrawable(getDrawable(R.drawable.back_enabled));
            }
        } else {
            // With no messages, the arrows are disabled and showMessage is never reached, so
            // nothing indexes the empty lists.
            currentPosition = -1;
            tvMessageNum.setText("");
            ivBack.setEnabled(false);
            ivForward.setEnabled(false);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the data source, falling back to the "direct" string when nothing is stored.
        String dataSource = prefs.getString("kDATA_SOURCE", getString(R.string.direct));

        // When the data source is the service entry, the detail button is disabled.
        if (dataSource.equals(getString(R.string.oelmann_service))) {
            bPOCSAGList.setEnabled(false);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(brPOCSAG, new IntentFilter("SERVICE")); //register receiver for messages
        LocalBroadcastManager.getInstance(this).registerReceiver(brHEX_POCSAG, new IntentFilter("HEX")); //register receiver for messages
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replaces the terminal text with what onPause saved, going through safeAppend so the
        // length limit applies.
        etPOCSAG_State.setText("");
        safeAppend(etPOCSAG_State, TerminalBuffer.getTermBuffer().toString());

        // Set elsewhere when options require a restart. This activity closes itself on return.
        if (OptionsActivity.FLAG_REBOOT) {
            finish();
        }
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String dataSource = prefs.getString("kDATA_SOURCE", getString(R.string.direct));
        stv.update();

        // For any source other than direct, the state view labels the port as the service and
        // turns its indicator on only if the service reports itself alive.
        if (!dataSource.equals(getString(R.string.direct))) { //Show the service state indicator
            stv.setTvPortService(getString(R.string.service));
            if (stv.isServiceIsAlive())
                stv.updateServiceIndicator(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the terminal text so that onResume can put it back after the activity was paused
        // or recreated.
        TerminalBuffer.setTermBuffer(etPOCSAG_State.getText());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (brPOCSAG != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(brPOCSAG);
                brPOCSAG = null;
            } catch (Exception e) {
                e.getMessage();

            }
        }

        if (brHEX_POCSAG != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(brHEX_POCSAG);
                brHEX_POCSAG = null;
            } catch (Exception e) {
                e.getMessage();

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pocsag, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the three items handled here. Any other item is passed to the
        // superclass and its result is returned.
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.mRIC_TABLE_P:
                showRICDialog();
                break;

            case R.id.mSettings_P:
                Intent intent = new Intent(this, OptionsActivity.class);
                startActivity(intent);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // On press, buttons fade from grey to orange and the arrows drop to half alpha. The
        // release branch below runs the reverse animations.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.id.bDel:
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorgrey300),
                            ContextCompat.getColor(this,R.color.colororange400));
                    break;

                case R.id.bPOCSAGList:
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorgrey300),
                            ContextCompat.getColor(this,R.color.colororange400));
                    break;

                case R.id.bTapePOCSAG:
                    SMEAnimator.animation(v, ContextCompat.getColor(this, R.color.colorgrey300),
                            ContextCompat.getColor(this,R.color.colororange400));
                    break;

                case R.id.ivBack:
                    SMEAnimator.animationAlpha(v,1.0f,0.5f);
                    break;

                case R.id.ivForward:
                    SMEAnimator.animationAlpha(v,1.0f,0.5f);
                    break;

                default:
                    break;
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            // The click is fired from the touch handler only when the option flag is set; onTouch
            // then consumes the release, so the view does not click a second time.
            if (OptionsActivity.performClick)
                v.performClick();

            switch (v.getId()) {
                case R.id.bDel:
                    SMEAnimator.animation(v, ContextCompat.getColor(this,R.color.colororange400),
                            ContextCompat.getColor(this, R.color.colorgrey300));
                    break;

                case R.id.bPOCSAGList:
                    SMEAnimator.animation(v, ContextCompat.getColor(this,R.color.colororange400),
                            ContextCompat.getColor(this, R.color.colorgrey300));
                    break;

                case R.id.bTapePOCSAG:
                    SMEAnimator.animation(v, ContextCompat.getColor(this,R.color.colororange400),
                            ContextCompat.getColor(this, R.color.colorgrey300));
                    break;

                case R.id.ivBack:
                    SMEAnimator.animationAlpha(v,0.5f,1.0f);
                    break;

                case R.id.ivForward:
                    SMEAnimator.animationAlpha(v,0.5f,1.0f);
                    break;

                default:
                    break;
            }
        }
        // The touch is consumed only on release and only when performClick is on. In every other
        // case the view's normal click handling still runs.
        return OptionsActivity.performClick && event.getAction() == MotionEvent.ACTION_UP;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.bDel:
                // Opens the delete dialog only when there is a message to delete.
                if (Memory.pocsagMessages.size() > 0)
                    dialogDelete();
                break;

            case R.id.bPOCSAGList:
                showDetails();
                break;

            case R.id.bTapePOCSAG:
                showTape();
                break;

            case R.id.ivBack:
                // true steps back to an earlier index, false steps forward.
                moveMessage(true);
                break;

            case R.id.ivForward:
                moveMessage(false);
                break;

            default:
                break;
        }
    }

    /**
     * Three choices: the negative button deletes the shown message, the positive button deletes
     * everything, and the neutral button just closes the dialog.
     */
    private void dialogDelete() {
        AlertDialog.Builder adbDelete = new AlertDialog.Builder(this);
        adbDelete.setTitle(getString(R.string.attention));
        adbDelete.setMessage(getString(R.string.delete_want));

        adbDelete.setNegativeButton(getString(R.string.current), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteCurrent();
            }
        }).setNeutralButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setPositiveButton(getString(R.string.all), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteAll();
            }
        });

        adbDelete.create().show();
    }

    @Override
    public void safeAppend(EditText editText, String text) {
        if (editText.getText().length() > 350) {
            editText.setText("");
        }
        editText.append(text);
    }

    private void deleteCurrent() {
        // Removes the same index from all five Memory lists so they stay aligned, and also lowers
        // globalCounter by one.
        if (currentPosition >= 0) {
            if (Memory.pocsagMessages.size() > 1) {
                Memory.pocsagMessages.remove(currentPosition);
                Memory.rics.remove(currentPosition);
                Memory.times.remove(currentPosition);
                Memory.dates.remove(currentPosition);
                Memory.raw.remove(currentPosition);

                // The index stays put unless it points at the first item. For example, with 3
                // messages at position 2, the position becomes 1, the new last item. At position 0
                // it stays 0, which now shows the former second message.
                if (currentPosition > 0) {
                    currentPosition--; //change pointer
                }
                showMessage();
                checkBorders();
                POCSAGProcessor.globalCounter--;
            } else {
                // With one message left, it is removed through deleteAll, which also resets the
                // index to -1 and disables the arrows.
                deleteAll();
            }
        }
    }

    /**
     * Resets every message view, the terminal field, the arrow images and their enabled state, the
     * index, all five Memory lists, and the counter to 0.
     */
    private void deleteAll() {
        etPOCSAG.setText("");
        etPOCSAG_State.setText("");
        tvPOCSAGDate.setText("");
        tvPOCSAGTime.setText("");
        tvRIC.setText("");
        tvMessageNum.setText("");
        ivBack.setImageDrawable(getDrawable(R.drawable.back_disabled));
        ivForward.setImageDrawable(getDrawable(R.drawable.forward_disabled));
        ivBack.setEnabled(false);
        ivForward.setEnabled(false);
        currentPosition = -1;
        Memory.dates.clear();
        Memory.pocsagMessages.clear();
        Memory.times.clear();
        Memory.rics.clear();
        Memory.raw.clear();
        POCSAGProcessor.globalCounter = 0;
    }

    private void moveMessage(boolean back) {
        // Navigation does nothing unless there are at least two messages.
        if (Memory.pocsagMessages.size() > 1) {
            if (back) {
                // The index is clamped before moving, so pressing back at 0 keeps it at 0. The
                // other branch runs only when the index was already below 0, for example -1; there
                // only the counter label and arrow images are refreshed.
                if (currentPosition > 0) {
                    currentPosition--;
                }
                if (currentPosition > -1) {
                    showMessage();
                    checkBorders();
                } else {
                    String mesnum = String.valueOf(POCSAGProcessor.globalCounter / Memory.dates.size() - 1) + "-"
                            + String.valueOf(currentPosition + 1) + " / "
                            + String.valueOf(POCSAGProcessor.globalCounter / Memory.dates.size() - 1) + "-"
                            + String.valueOf(Memory.dates.size());
                    tvMessageNum.setText(mesnum);
                    checkBorders();
                }
            } else {
                // Forward never moves past the last index. The else branch is reached only if the
                // index was already at or beyond the list size.
                if (currentPosition < Memory.pocsagMessages.size() - 1) {
                    currentPosition++;
                }
                if (currentPosition < Memory.pocsagMessages.size()) {
                    showMessage();
                    checkBorders();
                } else {
                    String mesnum = String.valueOf(POCSAGProcessor.globalCounter / Memory.dates.size() - 1) + "-"
                            + String.valueOf(currentPosition + 1) + " / "
                            + String.valueOf(POCSAGProcessor.globalCounter / Memory.dates.size() - 1) + "-"
                            + String.valueOf(Memory.dates.size());
                    tvMessageNum.setText(mesnum);
                    checkBorders();
                }
            }
        }
    }

    /**
     * Only swaps the arrow images and leaves their enabled state unchanged. For example, with 3
     * messages at index 0 the back arrow shows disabled and the forward arrow shows enabled, and
     * at index 2 it is the other way round.
     */
    private void checkBorders() {
        if (currentPosition <= 0) {
            ivBack.setImageDrawable(getDrawable(R.drawable.back_disabled));
        }
        if (currentPosition > 0) {
            ivBack.setImageDrawable(getDrawable(R.drawable.back_enabled));
        }
        if (currentPosition == Memory.pocsagMessages.size() - 1) {
            ivForward.setImageDrawable(getDrawable(R.drawable.forward_disabled));
        }
        if (currentPosition < Memory.pocsagMessages.size() - 1) {
            ivForward.setImageDrawable(getDrawable(R.drawable.forward_enabled));
        }
    }

    private void showMessage() {
        // Expects currentPosition to be a valid index in every Memory list. Callers check that
        // messages exist or take the index from the list position.
        etPOCSAG.setText(Memory.pocsagMessages.get(currentPosition));
        tvPOCSAGDate.setText(Memory.dates.get(currentPosition));
        tvPOCSAGTime.setText(Memory.times.get(currentPosition));
        // Stored RICs are a space-separated string. getRICFromMemory picks the one to show.
        tvRIC.setText(getRICFromMemory(Memory.rics.get(currentPosition)));

        String mesnum = String.valueOf(POCSAGProcessor.globalCounter / Memory.dates.size() - 1) + "-"
                + String.valueOf(currentPosition + 1) + " / "
                + String.valueOf(POCSAGProcessor.globalCounter / Memory.dates.size() - 1) + "-"
                + String.valueOf(Memory.dates.size());
        tvMessageNum.setText(mesnum);
    }

    /**
     * Lists every stored message numbered from 0. Tapping an entry makes it the current message
     * and closes the dialog.
     */
    private void showTape() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_list, null);
        dialogBuilder.setView(view);

        ListView lvTape = (ListView) view.findViewById(R.id.lvGeneral);

        List<String> pocsagWithCounter = new ArrayList<String>();

        for (int i = 0; i < Memory.pocsagMessages.size(); i++) {
            pocsagWithCounter.add(getString(R.string.message_n) + String.valueOf(i) + "\n" + Memory.pocsagMessages.get(i));
        }

        final ArrayAdapter<String> aaAT = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, pocsagWithCounter);
        lvTape.setAdapter(aaAT);

        dialogBuilder.setNeutralButton(getString(R.string.quit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialogListView = dialogBuilder.create();

        // With no messages, only a toast is shown and the dialog is never opened.
        if (aaAT.getCount() > 0) {
            alertDialogListView.show();
        } else {
            Toast.makeText(this, R.string.empty_tape, Toast.LENGTH_SHORT).show();
        }
        lvTape.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentPosition = position;
                showMessage();
                alertDialogListView.dismiss();
            }
        });
    }

    /**
     * Loads the address book from preferences, shows it as a multiple-choice list with the saved
     * selection checked, and wires Add, Delete, Save and Quit. Add keeps the book in memory only,
     * while Delete and Save write it to preferences.
     */
    private void showRICDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        final View dialogView = View.inflate(this, R.layout.dialog_ric, null);
        dialogBuilder.setView(dialogView);

        final Button bAdd = (Button) dialogView.findViewById(R.id.bAdd);
        final Button bDel = (Button) dialogView.findViewById(R.id.bDel_d);
        final Button bSave = (Button) dialogView.findViewById(R.id.bSave_d);
        final Button bQuit = (Button) dialogView.findViewById(R.id.bQuit_d);
        final EditText etRIC = (EditText) dialogView.findViewById(R.id.etRIC_d);
        final EditText etName = (EditText) dialogView.findViewById(R.id.etName_d);
        lvRIC_Book = (ListView) dialogView.findViewById(R.id.lvRICBook);
        lvRIC_Book.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final AlertDialog alertDialogListView = dialogBuilder.create();

        // loadListFromSP returns null for a missing or empty entry. In that case both lists start
        // empty, so the handlers below can add to them.
        listRICs = loadListFromSP("RICList");
        listNames = loadListFromSP("nameList");

        listRICBook = new ArrayList<>();
        if (listRICs != null && listNames != null) {
            // Pairs the lists by index and uses the size of the name list.
            for (int i = 0; i < listNames.size(); i++) {
                listRICBook.add(listRICs.get(i) + " [" + listNames.get(i) + "]");
            }
            aaRB = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, listRICBook);
            lvRIC_Book.setAdapter(aaRB);

            if (POCSAGProcessor.listSelectedRICs != null) {

                //restore checked addresses
                for (int i = 0; i < POCSAGProcessor.listSelectedRICs.size(); i++) {
                    // Each saved RIC is looked up by text, and its position in the book gets
                    // checked.
                    lvRIC_Book.setItemChecked(listRICs.indexOf(POCSAGProcessor.listSelectedRICs.get(i)), true);
                }
            }
        } else {
            listRICs = new ArrayList<>();
            listNames = new ArrayList<>();
        }

        bAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String ric = etRIC.getText().toString();
                String name = etName.getText().toString();

                // A comma would split the name in two when the book is stored.
                if (ric.length() > 0 && name.length() > 0 && !name.contains(",")) {
                    if (!listRICs.contains(ric)) {
                        // A RIC must be non-empty and not already in the book. Duplicate names are
                        // allowed.
                        if (listRICs.size() <= maxRICs) {
                            listRICs.add(ric);
                            listNames.add(name);

                            listRICBook.add(ric + " [" + name + "]");

                            // A new adapter is set so the added row appears. setAdapter drops the
                            // list's check marks, so the saved selection is applied again below;
                            // checks that were changed and not saved are replaced by it.
                            aaRB = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, listRICBook); //listing to dialog

                            lvRIC_Book.setAdapter(aaRB);
                            lvRIC_Book.setSelection(lvRIC_Book.getAdapter().getCount() - 1);

                            //return isChecked states
                            for (int i = 0; i < POCSAGProcessor.listSelectedRICs.size(); i++) {
                                lvRIC_Book.setItemChecked(listRICs.indexOf(POCSAGProcessor.listSelectedRICs.get(i)), true);
                            }
                        } else {
                            Toast.makeText(context, R.string.max_number, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, R.string.ric_contains, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, R.string.empty_field, Toast.LENGTH_SHORT).show();
                }
            }
        });

        bDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only positions whose value is true are collected. Positions that were checked
                // and later unchecked stay in the array with the value false.
                SparseBooleanArray sbArray = lvRIC_Book.getCheckedItemPositions();

                List<String> tempListRIC = new ArrayList<>();
                List<String> tempListNames = new ArrayList<>();
                List<Integer> del = new ArrayList<>();
                int i ;

                for (i = 0; i < sbArray.size(); i++) {
                    int key = sbArray.keyAt(i);
                    if (sbArray.get(key)){
                        del.add(key);
                    }
                }

                listRICBook = new ArrayList<>();

                // Rebuilds both lists without the collected positions. For example, book [A,B,C]
                // with position 1 checked becomes [A,C].
                for (i = 0; i < listRICs.size(); i++) {
                    if (!del.contains(i)) {
                        tempListRIC.add(listRICs.get(i));
                        tempListNames.add(listNames.get(i));
                    }
                }

                for (i = 0; i < tempListRIC.size(); i++) {

                    listRICBook.add(tempListRIC.get(i) + " [" + tempListNames.get(i) + "]");

                    aaRB = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, listRICBook); //listing to dialog

                    lvRIC_Book.setAdapter(aaRB);
                }

                // When every entry was deleted, the loop above sets no adapter, so an empty one is
                // set here to clear the list.
                if (tempListRIC.isEmpty()){
                    aaRB = new ArrayAdapter<>(context, android.R.layout.simple_list_item_multiple_choice, listRICBook);
                    lvRIC_Book.setAdapter(aaRB);
                }

                listRICs = tempListRIC;
                listNames = tempListNames;
                // After a delete the saved selection is emptied and written along with the
                // shortened book, so no RIC stays selected.
                POCSAGProcessor.listSelectedRICs.clear();
                saveListToSP(listRICs, "RICList");
                saveListToSP(listNames, "nameList");
                saveListToSP(POCSAGProcessor.listSelectedRICs, "selectedRICsList");
            }
        });

        bSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SparseBooleanArray sbArray = lvRIC_Book.getCheckedItemPositions();
                // Replaces the saved selection with the RICs at the currently checked positions,
                // taking the text from listRICs by position.
                POCSAGProcessor.listSelectedRICs = new ArrayList<>();
                for (int i = 0; i < sbArray.size(); i++) {
                    int key = sbArray.keyAt(i);
                    if (sbArray.get(key))
                        POCSAGProcessor.listSelectedRICs.add(listRICs.get(key));
                }
                saveListToSP(listRICs, "RICList");
                saveListToSP(listNames, "nameList");
                saveListToSP(POCSAGProcessor.listSelectedRICs, "selectedRICsList");
                Toast.makeText(context, R.string.saved, Toast.LENGTH_SHORT).show();
            }
        });

        bQuit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialogListView.dismiss();
            }
        });

        alertDialogListView.show();
    }

    private void showDetails() {
        // Works only when a message is selected. It re-parses that message's stored raw data
        // instead of showing the stored text.
        if (currentPosition > -1) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            View dialogView = View.inflate(this, R.layout.dialog_detailed, null);
            dialogBuilder.setView(dialogView);

            EditText etDetails = (EditText) dialogView.findViewById(R.id.etDetailed);

            dialogBuilder.setNegativeButton(getString(R.string.quit), null);
            etDetails.append(Memory.dates.get(currentPosition) + " " + Memory.times.get(currentPosition) + "\n");

            // The raw string is turned back into bytes and fed to the parser in 4-byte words. For
            // example, 10 bytes give words at 0 and 4, and bytes 8 and 9 are not parsed.
            byte[] bytes = POCSAGProcessor.createPOCSAGByteArrayFromString(Memory.raw.get(currentPosition));

            // Called before the words are fed in, so the parse starts from the parser's prepared
            // state and does not carry over the previous one.
            POCSAGProcessor.prepareParser();
            if (bytes != null) {
                for (int i = 0; i <= (bytes.length - 4); i = i + 4) {
                    POCSAGProcessor.parsePOCSAG(new byte[]{bytes[i], bytes[i + 1], bytes[i + 2], bytes[i + 3]});
                }
            }

            // A last line containing "Batch" is dropped before the lines are shown.
            if (POCSAGProcessor.detailedInformation.get(POCSAGProcessor.detailedInformation.size() - 1).contains("Batch")) {
                POCSAGProcessor.detailedInformation.remove(POCSAGProcessor.detailedInformation.size() - 1);
            }

            for (String str : POCSAGProcessor.detailedInformation)
                etDetails.append(str + "\n");

            AlertDialog alertDialogListView = dialogBuilder.create();
            // Moves the cursor back to the start so the dialog opens at the first line.
            etDetails.setSelection(0);
            alertDialogListView.show();
        }
    }

    /**
     * Returns the first RIC of the latest decode that is in the saved selection, or the first RIC
     * when nothing is selected. A "..." suffix is added when there are several. For example, RICs
     * [123, 456] with "456" selected give "456...". With no match, it returns an empty string.
     */
    private String getRIC() {
        List<String> sRICs = new ArrayList<>();
        for (int ric : POCSAGProcessor.rics) {
            sRICs.add(String.valueOf(ric));
        }
        for (String s : sRICs) {
            if (POCSAGProcessor.listSelectedRICs.contains(s)) {
                return (sRICs.size() > 1 ? s + "..." : s);
            } else if (POCSAGProcessor.listSelectedRICs.isEmpty()) {
                return (sRICs.size() > 1 ? s + "..." : s);
            }
        }
        return "";
    }

    /**
     * Same choice as getRIC, but the RICs come from the space-separated string stored with the
     * message.
     */
    private String getRICFromMemory(String memRICs) {
        List<String> list = new ArrayList<>(Arrays.asList(memRICs.split(" ")));
        for (String s : list) {
            if (POCSAGProcessor.listSelectedRICs.contains(s)) {
                return (list.size() > 1 ? s + "..." : s);
            } else if (POCSAGProcessor.listSelectedRICs.isEmpty()) {
                return (list.size() > 1 ? s + "..." : s);
            }
        }
        return "";
    }

    //Save list to SharedPrefs
    private void saveListToSP(List<String> list, String KEY) {
        // Every item is followed by a comma, so [a, b] is stored as "a,b," and an empty list is
        // stored as an empty string. apply() writes in the background.
        StringBuilder str = new StringBuilder();
        for (String s : list) {
            str.append(s).append(",");
        }
        SharedPreferences.Editor spEdit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        spEdit.putString(KEY, str.toString());
        spEdit.apply();
    }

    //Get list from SharedPrefs
    private List<String> loadListFromSP(String KEY) {
        String str = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(KEY, "");
        // Splits on commas and drops the whitespace around them. String.split drops the trailing
        // empty piece, so "a,b," reads back as [a, b]. An empty or missing entry returns null
        // instead of an empty list.
        return (str.length() > 0 ? new LinkedList<>(Arrays.asList(str.split("\\s*,\\s*"))) : null);
    }
}

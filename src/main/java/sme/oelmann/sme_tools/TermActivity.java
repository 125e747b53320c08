/*
 * A serial terminal. Received port data and sent commands appear in etTerm, each with a timestamp
 * and a direction mark, and a switch resends the command line at a set interval. brHEX turns each
 * local "HEX" broadcast into text and appends it. The Send button and the loop tick both go
 * through sendCommand, which echoes the command and writes it with a newline via PortUtil.
 * brService treats a "LOOP" value on the "SERVICE" action as the loop tick. The text outlives the
 * screen through TerminalBuffer: onPause stores it and onCreate restores it. Both receivers are
 * active only between onResume and onPause.
 */
package sme.oelmann.sme_tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Timer;

import sme.oelmann.sme_tools.helpers.FileMaker;
import sme.oelmann.sme_tools.helpers.Parser;
import sme.oelmann.sme_tools.helpers.PortUtil;
import sme.oelmann.sme_tools.helpers.TerminalBuffer;
import sme.oelmann.sme_tools.helpers.Timers;
import sme.oelmann.sme_tools.interfaces.SafeAppendable;

/**
 * Serial monitor: the terminal, a command line for the port, and repeating the command
 */

public class TermActivity extends AppCompatActivity implements SafeAppendable {

    private EditText etTerm;
    private EditText etCommand;
    private Switch swLoop;
    /**
     * Non-null only while looping; brService checks it, so a tick arriving after stopLoop sends
     * nothing.
     */
    private Timer timerLoop;

    // what the port receives
    private BroadcastReceiver brHEX = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String out = Parser.convertHEXStringToASCII(intent.getStringExtra("HEX"));

            // blank lines collapsed, every received line stamped and marked ">" (as the Dashboard)
            String buffer = out.replace("\r\n\r\n", "\r\n");
            // The stamp goes after each line break, so it starts the next line. For example,
            // "A\r\n\r\nB\r\n" becomes "A\r\n<time> > B\r\n<time> > ".
            buffer = buffer.replace("\r\n", "\r\n" + FileMaker.normalizeDateTimeString() + " > ");
            safeAppend(etTerm, buffer);
        }
    };

    // the loop timer's tick
    private BroadcastReceiver brService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String rcv = intent.getStringExtra("SERVICE");

            // The SERVICE action also carries other messages, such as BeaconProcessor's
            // BEACON_CODE and Configurator's CMD texts; only LOOP counts as a tick.
            if (rcv != null && rcv.equals("LOOP") && timerLoop != null) {
                // The command line is read at each tick, so edits made while looping are used on
                // the next send.
                sendCommand(etCommand.getText().toString());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_term);

        // custom action bar layout
        View view = View.inflate(this, R.layout.actionbar, null);
        TextView tv = (TextView) view.findViewById(R.id.tvTitle);
        tv.setText(getString(R.string.serial_monitor));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setCustomView(view);

            view.setLayoutParams(new Toolbar.LayoutParams(
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        etTerm = (EditText) findViewById(R.id.etTerm);
        etCommand = (EditText) findViewById(R.id.etCommand);
        Button bSend = (Button) findViewById(R.id.bSend);
        swLoop = (Switch) findViewById(R.id.swLoop);

        etTerm.setTextSize(10.0F);

        // the terminal so far (null before any text was stored)
        Editable s = TerminalBuffer.getTermBuffer();

        // Restores the stored terminal text through safeAppend, so the 350-character limit applies
        // to it too.
        if (s != null) {
            safeAppend(etTerm, s.toString());
        }

        bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(etCommand.getText().toString());
            }
        });

        swLoop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    startLoop();
                } else {
                    stopLoop();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(brHEX, new IntentFilter("HEX"));
        LocalBroadcastManager.getInstance(this).registerReceiver(brService, new IntentFilter("SERVICE"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // the loop stops when the screen is left (the listener cancels the timer)
        swLoop.setChecked(false);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(brHEX);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brService);

        // store the terminal for the other screens
        TerminalBuffer.setTermBuffer(etTerm.getText());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onPause has already unchecked the switch, which stops the loop; stopLoop does nothing
        // when timerLoop is already null.
        stopLoop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // clears the terminal when it grows too long, then appends the text (as the Dashboard)
    @Override
    public void safeAppend(EditText editText, String text) {
        // The whole terminal is cleared, not trimmed. With 351 characters shown, the next append
        // leaves only the new text. A single text longer than 350 characters is still appended
        // whole.
        if (editText.getText().length() > 350) {
            editText.setText("");
        }

        editText.append(text);
    }

    private void sendCommand(String cmd) {
        // With an empty command line, neither Send nor a loop tick writes anything.
        if (cmd.isEmpty()) {
            return;
        }

        // new line with the sent command
        safeAppend(etTerm, "\n" + FileMaker.normalizeDateTimeString() + " < " + cmd);

        // The trailing newline ends the command for the module; getBytes uses the platform's
        // default charset.
        PortUtil.sendBytes((cmd + "\n").getBytes());
    }

    private void startLoop() {
        // The null check keeps a second switch-on from starting a second timer.
        if (timerLoop == null) {
            // loopFreq is in seconds
            int freqMs = 1000 * Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("loopFreq", "1"));

            // For example, a loopFreq of "5" gives a timer period of 5000 ms.
            timerLoop = new Timers(this).createTimer(freqMs, Timers.TIMER_LOOP, Timers.TIMER_LOOP, Integer.MAX_VALUE);
        }
    }

    private void stopLoop() {
        if (timerLoop != null) {
            // The field is cleared after cancelling, because a cancelled Timer cannot be reused
            // and startLoop builds a new one only when it is null.
            timerLoop.cancel();
            timerLoop = null;
        }
    }
}

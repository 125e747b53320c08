/*
 * Shows the splash screen that leads into Dashboard, or skips straight to Dashboard when
 * Dashboard.firstLoad is false. On a first load, onCreate builds the view and wires the listeners.
 * onResume plays the Lottie logo once, and the logo's end callback fades in the start button and
 * the text views. Tapping start reads the kVERY_FIRST_LOAD preference. On the first run a dialog
 * asks for the data source, writePrefs stores it and clears the flag, and then Dashboard starts.
 * onCreate also installs a process-wide crash handler that writes stack traces to a file and
 * exits.
 */
package sme.oelmann.sme_tools;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;

import java.io.PrintWriter;
import java.io.StringWriter;

import sme.oelmann.sme_tools.helpers.FileMaker;
import sme.oelmann.sme_tools.helpers.SMEAnimator;
import sme.oelmann.sme_tools.helpers.VersionHelper;

/**
 * Entry point SME tools.
 * Start button -> Dashboard
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener{

    //class variables
    private Context context;
    /**
     * Assigned only in the firstLoad branch of onCreate, so every use is guarded by the same flag.
     */
    private LottieAnimationView lavLogo;
    private TextView tvCompany;

    /*
    * onCreate(), onlyonce on android lifecycle
    * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //change bug handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
            @Override
            public void uncaughtException(Thread paramThread, Throwable paramThrowable)
            {
                // The full stack trace is rendered into a string so the same text can be both
                // saved and logged.
                StringWriter errors = new StringWriter();
                paramThrowable.printStackTrace(new PrintWriter(errors));

                // The trace goes to tools_exceptions.txt under FileMaker.dir before the process
                // ends.
                FileMaker.saveText(errors.toString(), FileMaker.dir + "tools_exceptions.txt");
                Log.e("err", errors.toString());
                // Exits with status 2 right after saving, so nothing runs after an uncaught
                // exception on any thread. Each onCreate replaces the handler again.
                System.exit(2);
            }
        });

        if(Dashboard.firstLoad){ //check if dashboard is already loaded
            setContentView(R.layout.activity_welcome);
            // Kept for the color lookups in onTouch, which only fire on views created in this
            // branch.
            context = this;

            //change appbar
            if(getSupportActionBar() != null) {
                // With only DISPLAY_SHOW_CUSTOM set, the custom actionbar layout replaces the
                // default title display.
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                getSupportActionBar().setCustomView(R.layout.actionbar); //inflate xml
            }

            //UI
            final Button bStart = (Button) findViewById(R.id.bStart);
            lavLogo = (LottieAnimationView) findViewById(R.id.lavLogo);
            final TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
            final TextView tvBuildDate = (TextView) findViewById(R.id.tvBuildDate);
            tvCompany = (TextView) findViewById(R.id.tvCompany);

            // Both views get both listeners. onTouch runs before the click handling, and its
            // return value decides whether the view's own click still follows.
            bStart.setOnClickListener(this);
            tvCompany.setOnClickListener(this);

            bStart.setOnTouchListener(this);
            tvCompany.setOnTouchListener(this);

            //pre fill elements
            VersionHelper versionHelper = new VersionHelper(this, BuildConfig.BUILD_DATE);
            // The label is "v. " followed by whatever VersionHelper derives from this context; the
            // build date comes from BuildConfig.BUILD_DATE.
            String version = "v. " + versionHelper.getVersion();
            tvVersion.setText(version);
            tvBuildDate.setText(versionHelper.getDate());

            //animation listener
            Animator.AnimatorListener al = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // These four views are made visible and faded from alpha 0 to 1 only after the
                    // logo finishes, so the start button appears after the animation.
                    bStart.setVisibility(View.VISIBLE);
                    tvVersion.setVisibility(View.VISIBLE);
                    tvCompany.setVisibility(View.VISIBLE);
                    tvBuildDate.setVisibility(View.VISIBLE);

                    SMEAnimator.animationAlpha(bStart, 0.0f, 1.0f);
                    SMEAnimator.animationAlpha(tvVersion, 0.0f, 1.0f);
                    SMEAnimator.animationAlpha(tvCompany, 0.0f, 1.0f);
                    SMEAnimator.animationAlpha(tvBuildDate, 0.0f, 1.0f);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            };

            //lottie
            lavLogo.setAnimation("oesme.json");
            // Played once without looping, so onAnimationEnd fires once per playAnimation call.
            lavLogo.loop(false);
            lavLogo.addAnimatorListener(al);
        }
        else{ //dashboard is loaded, go back to it
            // When the dashboard is already loaded, finish() drops this screen so the user never
            // lands back on the splash.
            Intent intent = new Intent(this, Dashboard.class);
            startActivity(intent);
            finish();
        }
    }

    /*
    * onResume() after onCreate()
    * */
    @Override
    protected void onResume() {
        super.onResume();

        //start animation
        if(Dashboard.firstLoad){
            // Runs on every resume while the flag holds, so returning here replays the logo and
            // the fade-in.
            lavLogo.playAnimation();
        }
    }

    /*
    * Listener for onTouch on buttons and elements
    * */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A press starts the pressed look: bStart's background animates from blue400 to blue100
        // over 500 ms, while tvCompany only swaps its text color.
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            switch(view.getId())
            {
                case R.id.bStart:
                    SMEAnimator.animation(view, ContextCompat.getColor(context, R.color.colorblue400), ContextCompat.getColor(context, R.color.colorblue100));
                    break;
                case R.id.tvCompany:
                    tvCompany.setTextColor(ContextCompat.getColor(context, R.color.colorblue100));
                    break;
            }
        }
        else if(motionEvent.getAction() == MotionEvent.ACTION_UP)
        {
            // Whether the click is triggered here depends on OptionsActivity.performClick; only
            // then the release is consumed below, so the view does not click a second time.
            if(OptionsActivity.performClick){
                view.performClick();
            }

            // A release reverses the press colors, whether or not the click was triggered above.
            switch(view.getId())
            {
                case R.id.bStart:
                    SMEAnimator.animation(view, ContextCompat.getColor(context, R.color.colorblue100), ContextCompat.getColor(context, R.color.colorblue400));
                    break;
                case R.id.tvCompany:
                    tvCompany.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                    break;
            }
        }

        // Returns false on a press, so the view still tracks the touch. It returns true only on a
        // release when the click was already performed here.
        return OptionsActivity.performClick && motionEvent.getAction() == MotionEvent.ACTION_UP;
    }

    /*
    * Listener for onClick on buttons and elements
    * */
    @Override
    public void onClick(View view) {
        Intent browserIntent;

        //switch actions by view
        switch (view.getId())
        {
            case R.id.bStart:
                // Defaults to true when the key is absent, so a fresh install always takes the
                // dialog path.
                boolean veryFirstLoad = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("kVERY_FIRST_LOAD", true); //get init pref

                if(veryFirstLoad){ //very first load
                    proceedFirstLoad();
                }
                else{ //prepared before
                    startDashboard();
                }
                break;

            case R.id.tvCompany:
                //open browser
                browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/"));
                // Starts an external viewer activity for the company link.
                startActivity(browserIntent);
                break;
        }
    }

    /*
    * Very first load, prepare method to acquire data
    * */
    private void proceedFirstLoad(){
        //show dialog
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.attention))
                .setCancelable(false)
                .setMessage(getString(R.string.check_load_method))
                .setPositiveButton(getString(R.string.direct), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored value is the button's localized label, so later comparisons
                        // with kDATA_SOURCE depend on the same string resource.
                        writePrefs(getString(R.string.direct));
                        startDashboard();
                    }
                })
                .setNegativeButton(getString(R.string.oelmann_service), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        writePrefs(getString(R.string.oelmann_service));
                        startDashboard();
                    }
                })
                .show();
    }

    /*
    * Set method to acquire data in prefs
    * */
    private void writePrefs(String dataSource){
        // Both keys are written in one edit, so the source choice and the cleared first-load flag
        // are saved together. apply() writes asynchronously.
        SharedPreferences.Editor spEdit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        spEdit.putString("kDATA_SOURCE", dataSource);
        spEdit.putBoolean("kVERY_FIRST_LOAD", false);
        spEdit.apply();
    }

    /*
    * Start dashboard, initialized
    * */
    private void startDashboard(){
        //start dashboard
        Intent intent = new Intent(getApplicationContext(), Dashboard.class);
        // Unlike the redirect in onCreate, this does not finish the splash, so it stays beneath
        // Dashboard.
        startActivity(intent);
    }

    /*
    * Key up events are consumed
    * @return true
    * */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Because Activity handles the back key on key up, consuming every key up here also keeps
        // back from closing this screen.
        return true;
    }
}

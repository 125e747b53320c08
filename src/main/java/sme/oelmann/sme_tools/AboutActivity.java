/*
 * Shows the app's version and build date and the module's firmware and revision, under a centred
 * custom title with an up arrow. onCreate sets up the action bar first, then fills four text
 * views. Version and date come from a VersionHelper built with the BuildConfig build date.
 * Firmware and revision are read from OptionsActivity's static fields once, when the screen opens,
 * and are not refreshed while it stays open.
 */
package sme.oelmann.sme_tools;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import sme.oelmann.sme_tools.helpers.VersionHelper;

/**
 * About: version and build date of the app, firmware and revision of the module
 */

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // custom action bar layout
        View view = View.inflate(this, R.layout.actionbar, null);
        TextView tv = (TextView) view.findViewById(R.id.tvTitle);
        tv.setText(getString(R.string.about));

        // getSupportActionBar can return null when the theme has no action bar; the custom title
        // is then skipped, but the version texts are still filled.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setCustomView(view);

            // CENTER gravity in the toolbar's layout params puts the title view in the middle of
            // the bar.
            view.setLayoutParams(new Toolbar.LayoutParams(
                    Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        TextView tvVersion = (TextView) findViewById(R.id.tvAboutVersion);
        TextView tvBuildDate = (TextView) findViewById(R.id.tvAboutBuildDate);
        TextView tvFirmware = (TextView) findViewById(R.id.tvAboutFirmware);
        TextView tvRevision = (TextView) findViewById(R.id.tvAboutRevision);

        VersionHelper versionHelper = new VersionHelper(this, BuildConfig.BUILD_DATE);
        tvVersion.setText(versionHelper.getVersion());
        tvBuildDate.setText(versionHelper.getDate());

        // "- - - -" until the data service reported the module data
        tvFirmware.setText(OptionsActivity.MODULE_FIRMWARE);
        tvRevision.setText(OptionsActivity.MODULE_REVISION);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow; finishing closes this screen instead of opening a new
        // one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        // Any other item gets the default handling.
        return super.onOptionsItemSelected(item);
    }
}

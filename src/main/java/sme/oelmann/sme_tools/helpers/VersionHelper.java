/*
 * Gives the app's version name, read from the package manager on each call, and the build date
 * that the creator passes in.
 */
package sme.oelmann.sme_tools.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Version and build date of the app.
 */
public class VersionHelper {
    private Context context;
    private String buildDate;

    public VersionHelper(Context context, String buildDate) {
        this.context = context;
        this.buildDate = buildDate;
    }

    //versionName of the package, "" when unknown
    public String getVersion() {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version != null ? version : "";
    }

    /**
     * Returns the date exactly as given to the constructor, null included.
     */
    public String getDate() {
        return buildDate;
    }
}

package sme.oelmann.sme_tools.helpers;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference of the POCSAG type (prefs.xml, key pocsagType).
 */
public class PrefLP extends ListPreference {

    /**
     * Both constructors pass straight through; inflating from prefs.xml uses the one with
     * AttributeSet.
     */
    public PrefLP(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefLP(Context context) {
        super(context);
    }
}

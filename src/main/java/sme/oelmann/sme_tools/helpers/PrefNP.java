package sme.oelmann.sme_tools.helpers;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Text preference of the POCSAG frequency in MHz (prefs.xml, key freq), e.g. "465.970".
 */
public class PrefNP extends EditTextPreference {

    public PrefNP(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrefNP(Context context) {
        super(context);
    }

    //a number picker keeps only a number: other text is refused and the old value stays
    @Override
    protected boolean callChangeListener(Object newValue) {
        try {
            // Only the parse is checked, with no range: "465.970", "-1" and "1e3" are all
            // accepted.
            Double.parseDouble(newValue.toString());
        } catch(NumberFormatException e) {
            return false;
        }
        return super.callChangeListener(newValue);
    }

    //stores the value as the preference's text
    public void setValue(String value) {
        // setText also stores the value in the shared preferences.
        setText(value);
    }
}

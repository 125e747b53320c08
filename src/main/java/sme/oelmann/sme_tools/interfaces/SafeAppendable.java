/*
 * Lets callers append text to an EditText through an implementer.
 */
package sme.oelmann.sme_tools.interfaces;

import android.widget.EditText;

public interface SafeAppendable {
    void safeAppend(EditText editText, String textToAppend);
}

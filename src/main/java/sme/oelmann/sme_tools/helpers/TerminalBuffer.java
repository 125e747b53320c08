package sme.oelmann.sme_tools.helpers;

import android.text.Editable;

/**
 * Keeps the terminal text while the screens change.
 */
public class TerminalBuffer {
    //null until text was stored
    private static Editable termBuffer = null;

    public static Editable getTermBuffer() {
        // Returns the stored copy itself, so changes to it change what the next call returns.
        return termBuffer;
    }

    public static void setTermBuffer(Editable buffer) {
        //a copy, so later edits of the view do not change what was stored
        if(buffer != null) {
            termBuffer = Editable.Factory.getInstance().newEditable(buffer);
        } else {
            termBuffer = null;
        }
    }
}

/*
 * Stores the given Context and calls an init() method that has an empty body.
 */
package sme.oelmann.sme_tools.helpers;

import android.content.Context;

public class CommandProcessor {
    //class singles
    private Context context;

    public CommandProcessor(Context context){
        //class singles
        this.context = context;

        init();
    }

    private void init(){

    }
}

/*
 * Holds the Context passed to the constructor in a package-visible field.
 */
package eu.melbevia.classtime;

import android.content.Context;

public class GeneralFunctions {
    Context context;

    public GeneralFunctions(Context context) {
        this.context = context;
    }
}

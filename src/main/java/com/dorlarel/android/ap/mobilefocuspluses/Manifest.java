package com.dorlarel.android.ap.mobilefocuspluses;

/**
 * Expose some definitions from the (generated) manifest.
 */
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}

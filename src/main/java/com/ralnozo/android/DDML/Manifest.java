/*
 * Holds the string name of the package's C2D_MESSAGE permission as a constant.
 */
package com.ralnozo.android.DDML;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralnozo.android.DDML.permission.C2D_MESSAGE";
    }
}

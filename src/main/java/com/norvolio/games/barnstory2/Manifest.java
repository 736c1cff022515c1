/*
 * Holds one permission-name string constant in a nested class for code in this package.
 */
package com.norvolio.games.barnstory2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "android.appsflyer.sampleapp.permission.C2D_MESSAGE";
    }
}

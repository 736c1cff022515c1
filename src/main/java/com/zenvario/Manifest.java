/*
 * Holds the same permission-name string constant as the other Manifest class, for this package.
 */
package com.zenvario;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="android.appsflyer.sampleapp.permission.C2D_MESSAGE";
    }
}

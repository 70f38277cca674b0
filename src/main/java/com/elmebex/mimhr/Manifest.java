/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.elmebex.mimhr;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.elmebex.mimhr.permission.C2D_MESSAGE";
    }
}

/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.valvifen.indianpoker;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valvifen.indianpoker.permission.C2D_MESSAGE";
    }
}

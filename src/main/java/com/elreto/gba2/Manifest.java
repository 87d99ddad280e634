/*
 * Defines the app's C2D_MESSAGE permission name as a string constant.
 */
package com.elreto.gba2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.elreto.gba2.permission.C2D_MESSAGE";
    }
}

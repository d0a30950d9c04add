package com.velnovex;

/**
 * The permission name is prefixed with the application id com.velnovex.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.velnovex.permission.C2D_MESSAGE";
    }
}

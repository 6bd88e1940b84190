/*
 * Exposes the platform's network permission-group name as a string constant.
 */
package com.velteno.micromachines.android.gplay;

public final class Manifest {
    public static final class permission_group {
        public static final String NETWORK="android.permission-group.NETWORK";
    }
}

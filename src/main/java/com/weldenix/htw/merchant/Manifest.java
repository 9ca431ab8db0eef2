/*
 * Holds the MIPUSH_RECEIVE permission name as a string constant for code to reference.
 */
package com.weldenix.htw.merchant;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String MIPUSH_RECEIVE = "com.weldenix.htw.merchant.permission.MIPUSH_RECEIVE";
    }
}

/*
 * Holds the app's custom permission name as a string constant.
 */
package com.hh85.hangzhouquan;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.hh85.hangzhouquan.permission.JPUSH_MESSAGE";
    }
}

package com.mimelor.rustans;

/** Permissions used by the application. */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name for C2D messages. The value begins with a dot rather than a package
         * name.
         */
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}

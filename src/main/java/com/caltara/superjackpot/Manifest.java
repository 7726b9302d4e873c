/*
 * Exposes one permission string constant, grouped under a nested holder class.
 */
package com.caltara.superjackpot;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.caltara.superjackpot.permission.C2D_MESSAGE";
    }
}

/*
 * Holds two permission name strings, each prefixed with the app's package name, as compile-time
 * constants.
 */
package ch.manor.manorplus;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ch.manor.manorplus.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "ch.manor.manorplus.permission.MAPS_RECEIVE";
    }
}

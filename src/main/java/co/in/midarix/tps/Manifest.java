/*
 * Holds one permission name constant scoped to the app package.
 */
package co.in.midarix.tps;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "co.in.midarix.tps.permission.C2D_MESSAGE";
    }
}

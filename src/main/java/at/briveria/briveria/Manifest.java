/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package at.briveria.briveria;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "at.briveria.briveria.permission.C2D_MESSAGE";
    }
}

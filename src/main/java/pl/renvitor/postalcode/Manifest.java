/*
 * Exposes the app's custom maps-receive permission name as a constant.
 */
package pl.renvitor.postalcode;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "pl.renvitor.postalcode.permission.MAPS_RECEIVE";
    }
}

package ar.com.ixmerix.remisandroid.pantallas;

/**
 * Told by DriverProfileData, on the main thread, when the driver's profile (name, picture) or
 * the linked Google account changes.
 */
public interface DriverProfileDataUpdated {
    void dataUpdated();

    void googleChange();
}

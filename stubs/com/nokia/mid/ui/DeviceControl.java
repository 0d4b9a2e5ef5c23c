/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. startVibra stands in
 * for the phone's vibration motor; a desktop has none, so it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Arguments go unchecked here; Nokia's throws when freq is outside 0–100.
     */
    public static void startVibra(int freq, long duration) {
    }
}

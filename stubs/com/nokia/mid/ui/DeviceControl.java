// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The backlight and
// the vibrator are parts of a phone: here they do nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }
}

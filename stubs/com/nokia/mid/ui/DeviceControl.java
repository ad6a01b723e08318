// Stand-in for Nokia's UI API (com.nokia.mid.ui.DeviceControl), which no registry serves.
// On the phone the real class sets the backlight (num 0 = display, level 0..100); the emulator has none.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}

/*
 * Stand-in for the terminal's indicator-LED controller, a device this machine lacks. It keeps
 * the state that setIndicatorLED sets, one value per LED, for the whole device.
 */
package android.device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MaxqManager {
    private static final Map<Integer, Integer> LEDS = new ConcurrentHashMap<>();

    public int setIndicatorLED(int led, int on) {
        LEDS.put(led, on);
        return 0;
    }

    /** What setIndicatorLED last set for this LED; 0 (off) before that. */
    public static int getIndicatorLED(int led) {
        return LEDS.getOrDefault(led, 0);
    }
}

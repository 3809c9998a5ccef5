/*
 * Drives indicator lights and the beeper. Red and green are set by writing "1" or "0" to sysfs
 * brightness files, yellow and blue through MaxqManager.setIndicatorLED. Flashing runs on a
 * background thread that toggles a file while an instance flag stays set. cardLight on the shared
 * instance sets those flags, so a later non-flash call stops any flashing thread.
 */
package com.lib.utils;

import android.device.MaxqManager;

import java.io.FileOutputStream;

public class PdaHelper_Beer {
    MaxqManager mMaxqManager;

    public static final int LEDLightConstrants_All = 0;//全部
    public static final int LEDLightConstrants_RED = 1;//充电灯
    public static final int LEDLightConstrants_GREEN = 2;
    public static final int LEDLightConstrants_YELLOW = 3;
    public static final int LEDLightConstrants_BLUE = 4;
    public static final int LEDLightConstrants_GREEN_Flash = 5;
    public static final int LEDLightConstrants_RED_Flash = 6;
    //描述灯控制命令
    private static final String BEEP = "/sys/class/ugp_ctrl/gp_beeper_ctrl/enable";
    private static final String GREEN = "/sys/class/leds/sys/brightness";
    private static final String RED = "/sys/class/leds/chg/brightness";

    /**
     * Any value other than red, green, yellow or blue, including LEDLightConstrants_All and the
     * flash constants, switches all four lights; exceptions and Errors are ignored.
     */
    public static void setLight(int light, boolean isOn) {
        try {

            MaxqManager mMaxqManager = new MaxqManager();
            if (light == LEDLightConstrants_RED) {
                setBrightness(RED, isOn ? "1".getBytes() : "0".getBytes());
            } else if (light == LEDLightConstrants_GREEN) {
                setBrightness(GREEN, isOn ? "1".getBytes() : "0".getBytes());
            } else if (light == LEDLightConstrants_YELLOW) {
                mMaxqManager.setIndicatorLED(2, isOn ? 1 : 0);
            } else if (light == LEDLightConstrants_BLUE) {
                mMaxqManager.setIndicatorLED(3, isOn ? 1 : 0);
            } else {
                mMaxqManager.setIndicatorLED(2, isOn ? 1 : 0);
                mMaxqManager.setIndicatorLED(3, isOn ? 1 : 0);
                setBrightness(RED, isOn ? "1".getBytes() : "0".getBytes());
                setBrightness(GREEN, isOn ? "1".getBytes() : "0".getBytes());
            }
        } catch (Exception e) {
        } catch (Error E) {
        }
    }

    public static void beer() {
        byte[] beerParam = {0x32, 0x35, 0x35};
        setBrightness(BEEP, beerParam);
    }

    /**
     * Static synchronized, so writes from all callers are serialized on the class. Each call opens
     * the file anew, and failures such as a missing device file are ignored.
     */
    private static synchronized void setBrightness(String ledDev, byte[] lightOn) {
        try (FileOutputStream fLed = new FileOutputStream(ledDev)) {
            fLed.write(lightOn);
        } catch (Exception e) {

        } catch (Error E) {
        }
    }

    public PdaHelper_Beer() {
        mMaxqManager = new MaxqManager();
    }

    private static PdaHelper_Beer pdaHelper_Beer;
    private boolean isFlashGreen = false;

    /**
     * Creates the shared instance on first call and returns it afterwards.
     */
    public static PdaHelper_Beer getinstance() {
        if (pdaHelper_Beer == null) {
            pdaHelper_Beer = new PdaHelper_Beer();

        }
        return pdaHelper_Beer;

    }

    public void cardLight(int light) {
        // 选择闪灯时开始闪烁，其余灯号常亮，并停止正在闪烁的灯
        isFlashGreen = light == LEDLightConstrants_GREEN_Flash;
        isFlashRed = light == LEDLightConstrants_RED_Flash;
        if (isFlashGreen) {
            flashLight(GREEN);
        } else if (isFlashRed) {
            flashLight(RED);
        } else {
            setLight(light, true);
        }
    }

    private boolean isFlashRed = false;

    private synchronized void flashLight(String ledDev) {
        new Thread(new Runnable() //线程接口
        {
            @Override
            public void run() {
                try (FileOutputStream fLed = new FileOutputStream(ledDev)) {

                    // The flag is checked after each cycle of 250 ms on and 150 ms off, so the
                    // light is left at "0" when flashing stops.
                    while (ledDev.endsWith(RED) ? isFlashRed : isFlashGreen) {
                        fLed.write("1".getBytes());
                        Thread.sleep(250);
                        fLed.write("0".getBytes());
                        Thread.sleep(150);
                    }
                } catch (Exception e) {
                    System.out.print(e);
                } catch (Error e) {
                }
            }

        }).start();
    }
}

package com.zalratra.android.utility;

import android.os.Build;

/**
 * Facts about the device and the process the app runs in.
 */
public class DeviceUtils {

    /**
     * Classes present only when the app runs under a test harness (instrumentation or
     * Robolectric).
     */
    private static final String[] TEST_CLASSES = {
            "androidx.test.espresso.Espresso",
            "org.robolectric.Robolectric"
    };

    /**
     * The ABIs the native PDF renderer ships a library for.
     */
    private static final String[] PDF_RENDERER_ABIS = {
            "armeabi", "armeabi-v7a", "arm64-v8a", "x86", "x86_64"
    };

    private static Boolean testMode;

    /**
     * True when running under a test harness; animations are then skipped. Checked once per
     * process.
     */
    public static boolean isTestMode() {
        if (testMode == null) {
            boolean found = false;
            for (String className : TEST_CLASSES) {
                try {
                    Class.forName(className);
                    found = true;
                    break;
                } catch (ClassNotFoundException e) {
                    // not this harness
                }
            }
            testMode = found;
        }
        return testMode;
    }

    /**
     * True when none of the device's ABIs can load the native PDF renderer.
     */
    public static boolean isUnsupportedDevice() {
        for (String abi : Build.SUPPORTED_ABIS) {
            for (String supported : PDF_RENDERER_ABIS) {
                if (supported.equals(abi)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when the in-app PDF view must not be used: on a device the native renderer does not
     * support.
     */
    public static boolean isPdfViewerDisabled() {
        return isUnsupportedDevice();
    }
}

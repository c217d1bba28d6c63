/* Stand-in for the host's OSCheckUtil: which operating system the server runs on. */
package com.zoho.framework.utils;

import java.util.Locale;

public class OSCheckUtil {

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}

/* Stand-in for the host's PureUtils: holds the server home directory. */
package com.adventnet.nms.util;

public class PureUtils {

    /** The server home: system property server.dir, else the working directory. */
    public static String rootDir = System.getProperty("server.dir", System.getProperty("user.dir"));
}

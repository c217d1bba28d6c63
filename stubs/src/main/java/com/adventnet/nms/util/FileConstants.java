/* Stand-in for the host's FileConstants: well-known file and directory paths under the server home. */
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

    /** The script framework's settings file, under the module's data directory. */
    public static final String OPENFW_CONFIG_XML = PureUtils.rootDir + File.separator + "conf" + File.separator
            + "OpManager" + File.separator + "openfw-config.xml";

    /** The server's scratch directory. */
    public static final String OPM_TEMP_DIR = PureUtils.rootDir + File.separator + "temp";
}

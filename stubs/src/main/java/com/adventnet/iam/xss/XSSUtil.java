/* Stand-in for the host's XSSUtil: spots text that would run script when shown in a web page. */
package com.adventnet.iam.xss;

import java.util.regex.Pattern;

public class XSSUtil {

    /** Script elements, event-handler attributes inside a tag, and javascript:/vbscript: URLs. */
    private static final Pattern XSS = Pattern.compile(
            "<\\s*/?\\s*script\\b|<[a-z][^>]*[\\s/\"']on[a-z]+\\s*=|(java|vb)script\\s*:",
            Pattern.CASE_INSENSITIVE);

    /** True when the text holds script; false for null. */
    public static boolean detectXSS(String text) {
        return text != null && XSS.matcher(text).find();
    }
}

/* Stand-in for the host's ScriptUtil: helpers for scripts the server writes to disk and runs. */
package com.adventnet.me.opmanager.server.script;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ScriptUtil {

    private static final ScriptUtil INSTANCE = new ScriptUtil();

    /** The placeholder a command line uses for the script file. */
    private static final String FILE_NAME = "${FileName}";

    public static ScriptUtil getInstance() {
        return INSTANCE;
    }

    /** The text right after ${FileName} up to the next white space (e.g. ".sh"); null when there is none. */
    public String getFileExtension(String commandLine) {
        if (commandLine == null) {
            return null;
        }
        int start = commandLine.indexOf(FILE_NAME);
        if (start < 0) {
            return null;
        }
        start += FILE_NAME.length();
        int end = start;
        while (end < commandLine.length() && !Character.isWhitespace(commandLine.charAt(end))) {
            end++;
        }
        return end > start ? commandLine.substring(start, end) : null;
    }

    /** Creates or overwrites the file with the script body (UTF-8) and makes it executable. */
    public void writeScriptToFile(String path, String body) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), (body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
        file.setExecutable(true);
    }
}

/*
 * Turns monitor script output into MonitorEntity objects by scanning for a "<--monitor NAME
 * starts-->" line and a matching "<--monitor ... ends-->" line. Lines between the two markers are
 * buffered. At the end marker the buffer becomes a delimited table if its first line contains the
 * delimiter, otherwise a plain value. Lines outside a block are ignored, and a marker counts only
 * when it fills the whole trimmed line.
 */
package com.me.itom.ndm.conf.openfw.response.monitor.parser;

import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.openfw.response.monitor.model.MonitorEntity;

import java.util.ArrayList;
import java.util.List;

public class MonitorResponseParser {
    private final String delimiter;

    public MonitorResponseParser(String delimiter) {
        this.delimiter = delimiter;
    }

    public List<MonitorEntity> parse(String response) {

        List<MonitorEntity> monitors = new ArrayList<>();
        String[] lines = OpenFWUtil.getInstance().splitLines(response);

        String monitorName = null;
        List<String> buffer = null;

        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }

            if (line.startsWith("<--monitor") && line.endsWith("starts-->")) {
                // The name sits between the 10-character "<--monitor" prefix and "starts-->", so
                // "<--monitor cpu starts-->" gives "cpu". A second start marker replaces any
                // unfinished buffer.
                monitorName = line.substring(10, line.indexOf("starts-->")).trim();
                buffer = new ArrayList<>();
            } else if (line.startsWith("<--monitor") && line.endsWith("ends-->")) {
                // An empty block, or an end marker with no open block, adds no entity.
                if (buffer != null && !buffer.isEmpty()) {
                    if (!delimiter.isEmpty() && buffer.get(0).contains(delimiter)) {
                        List<String[]> props = new ArrayList<>();
                        // A first line that contains both "instance" and "value", in any case, is
                        // treated as a header row and skipped.
                        boolean firstLineHeader = buffer.get(0).toLowerCase().contains("instance") && buffer.get(0).toLowerCase().contains("value");
                        for (int i = 0; i < buffer.size(); i++) {
                            if (firstLineHeader && i == 0) {
                                continue;
                            }
                            String l = buffer.get(i);
                            String[] kv = OpenFWUtil.getInstance().splitData(l, delimiter, true);
                            // A line without the delimiter becomes a pair whose value is null.
                            props.add(new String[] { kv[0], kv.length > 1 ? kv[1] : null });
                        }
                        monitors.add(new MonitorEntity(monitorName, props, true));
                    } else {
                        // A one-line block is stored as that String, and a longer block as the
                        // List of its lines.
                        monitors.add(new MonitorEntity(monitorName, buffer.size() == 1 ? buffer.get(0) : buffer, false));
                    }
                }
                buffer = null;
                monitorName = null;
            } else if (buffer != null) {
                buffer.add(line);
            }

        }

        return monitors;
    }
}

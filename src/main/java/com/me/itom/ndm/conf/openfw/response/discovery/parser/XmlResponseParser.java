/*
 * Reads a line-oriented response into a flat DiscoveryEntity with no children. Lines between a
 * "<--tabular NAME starts-->" marker and its "ends-->" marker are gathered in tabularLines and
 * turned into one table. Outside such a block, a line containing the delimiter becomes a scalar
 * key/value pair.
 */
package com.me.itom.ndm.conf.openfw.response.discovery.parser;

import com.me.itom.ndm.conf.openfw.OpenFWUtil;
import com.me.itom.ndm.conf.openfw.response.discovery.model.DiscoveryEntity;
import com.me.itom.ndm.conf.openfw.response.discovery.model.ScalarData;
import com.me.itom.ndm.conf.openfw.response.discovery.model.TabularData;

import java.util.ArrayList;
import java.util.List;

public class XmlResponseParser {

	private final String delimiter;

	public XmlResponseParser(String delimiter) {
		this.delimiter = delimiter;
	}

	public DiscoveryEntity parse(String deviceType, String response) {

		DiscoveryEntity entity = new DiscoveryEntity(deviceType);

		String[] lines = OpenFWUtil.getInstance().splitLines(response);

		List<String> tabularLines = null;
		String tabularName = null;

		for (String line : lines) {
			line = line.trim();
			if (!line.isEmpty()) {
				if (line.startsWith("<--tabular") && line.endsWith("starts-->")) {
					tabularLines = new ArrayList<String>();
					// Index 11 skips "<--tabular" and one separator character, so "<--tabular
					// disks starts-->" yields "disks".
					tabularName = line.substring(11, line.indexOf("starts-->")).trim();
				} else if (line.startsWith("<--tabular") && line.endsWith("ends-->")) {
					// An end marker with no open block, or a block with no lines, adds nothing;
					// the end marker's name is not compared with the start's.
					if (tabularLines != null && !tabularLines.isEmpty()) {
						TabularData tabular = parseTabular(tabularName, tabularLines);
						entity.getTabularData().add(tabular);
					}
					tabularLines = null;
					tabularName = null;
				} else if (tabularLines != null) {
					// Inside a block every line is kept, even one without the delimiter; a block
					// that is never closed is dropped at the end.
					tabularLines.add(line);
				} else if (delimiter != null && !delimiter.isEmpty() && line.contains(delimiter)) {
					String[] kv = OpenFWUtil.getInstance().splitData(line, delimiter, true);
					String key = kv[0].trim();
					String value = kv.length > 1 ? kv[1].trim() : null;
					entity.getScalarData().add(new ScalarData(key, value));
				}

			}
		}
		return entity;
	}

	private TabularData parseTabular(String name, List<String> lines) {
		List<String> columns = new ArrayList<String>();
		List<List<Object>> data = new ArrayList<List<Object>>();

		boolean headerParsed = false;
		for (String line : lines) {
			String[] parts = OpenFWUtil.getInstance().splitData(line, delimiter, false);
			// The first line is the header. Empty header cells are dropped, while empty data cells
			// stay in place as null.
			if (!headerParsed) {
				for (String col : parts) {
					if (!col.isEmpty()) {
						columns.add(col);
					}
				}
				headerParsed = true;
			} else {
				List<Object> row = new ArrayList<>();
				for (String part : parts) {
					row.add(part.isEmpty() ? null : part);
				}
				data.add(row);
			}
		}
		return new TabularData(name, columns, data);
	}
}

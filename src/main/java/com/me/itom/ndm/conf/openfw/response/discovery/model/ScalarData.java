package com.me.itom.ndm.conf.openfw.response.discovery.model;

import com.me.itom.ndm.conf.Sensitive;
import com.me.itom.ndm.conf.openfw.OpenFWUtil;

/**
 * One named value of a discovered entity. The value may be null.
 */
public class ScalarData {

	private String key;
	@Sensitive
	private Object value;

	public ScalarData(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return OpenFWUtil.getInstance().objToString(this);
	}
}

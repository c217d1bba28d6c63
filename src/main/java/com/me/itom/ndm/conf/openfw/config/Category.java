package com.me.itom.ndm.conf.openfw.config;

import java.util.ArrayList;
import java.util.List;

/**
 * A field category of the OpenFW config: its name, its parent's name ("" when none) and its
 * fields in file order.
 */
public class Category {

	private String name;
	private String parent;
	private List<FieldConfig> fields = new ArrayList<>();

	public Category(String name, String parent) {
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public String getParent() {
		return parent;
	}

	public void addField(FieldConfig field) {
		fields.add(field);
	}

	public List<FieldConfig> getFields() {
		return fields;
	}

	@Override
	public String toString() {
		return "Category [name=" + name + ", parent=" + parent + ", fields=" + fields + "]";
	}
}

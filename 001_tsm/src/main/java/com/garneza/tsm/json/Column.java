package com.garneza.tsm.json;

/**
 * One column of a collector's table: its name, where its value is found in a record (see
 * JsonUtil; "$GARNEZA_UUID" and "$GARNEZA_SOURCE" are filled by DB instead), its DataTypeName
 * type name and, for times, its format.
 */
public class Column {
	private String name;
	private String xpath;
	private String type;
	private String format;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
}

/*
 * Builds the configuration that JsonParse uses from JSON text: recordsXpath says where the record
 * array sits, and each key of the "columns" object becomes one Column. Each column value is an
 * array whose first three entries are xpath, type and format, which DB later uses to bind values.
 * Column order follows the key iteration order of the parsed fastjson object, and DB.buildSQL and
 * the binding step must use this same list.
 */
package com.garneza.tsm.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garneza.tsm.node.component.collector.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class JsonConfig {
	private String recordsXpath;
	private List<Column> columns;
	public String getRecordsXpath() {
		return recordsXpath;
	}
	public void setRecordsXpath(String recordsXpath) {
		this.recordsXpath = recordsXpath;
	}
	public List<Column> getColumns() {
		return columns;
	}
	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}
	
	public static JsonConfig init(String configStr) {
		JSONObject root = JSON.parseObject(configStr.toString());
		JsonConfig config = new JsonConfig();
		config.setRecordsXpath(root.getString("recordsXpath"));
		List<Column> columns = new ArrayList<Column>();
		// A missing "columns" member makes cols null and the keySet call throw
		// NullPointerException; a value that isn't an object fails the cast.
		JSONObject cols = (JSONObject)root.get("columns");
		Set<?> set = cols.keySet();
		Iterator<?> colsIT = set.iterator();
		// 每列的配置为 [xpath, type, format]
		while(colsIT.hasNext()) {
			String colName = colsIT.next().toString();
			Column col = new Column();
			col.setName(colName);
			// An array shorter than three entries throws on the index. A null xpath passes here
			// but later fails in JsonParse's startsWith check.
			JSONArray arr = cols.getJSONArray(colName);
			col.setXpath(arr.getString(0));
			col.setType(arr.getString(1));
			col.setFormat(arr.getString(2));
			columns.add(col);
		}
		config.setColumns(columns);
		return config;
	}
	
	/**
	 * Reads a config file, takes its jsonConfig member and prints the resulting config back as
	 * JSON.
	 */
	public static void main(String[] args) {
		String fileName = args.length > 0 ? args[0] : "F:/work_xgs2/TsmNodeI/node/kafka/config.kafka.json";
		StringBuffer json = TextUtil.readWithStreamReader(fileName);
		JSONObject root = JSON.parseObject(json.toString());
		JsonConfig configs = JsonConfig.init(root.get("jsonConfig").toString());
		System.out.println(JSON.toJSONString(configs));
	}
		
}

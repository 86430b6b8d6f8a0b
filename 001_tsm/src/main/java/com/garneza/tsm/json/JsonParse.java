/*
 * Turns one JSON batch message into row maps for DB insertion. The constructor parses the column
 * config once. parse then finds the record array at recordsXpath through JsonUtil.parse, and
 * builds one map per record keyed by column name. Each map holds each column's value from
 * JsonUtil.parseCol, plus the record's own JSON text under GARNEZA_SOURCE.
 */
package com.garneza.tsm.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garneza.tsm.node.component.collector.util.TextUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JsonParse {
	private JsonConfig config;
	
	public JsonParse(String config) {
		this.config = JsonConfig.init(config);
	}
	
	public List<Map<String, Object>> parse(String jsonStr) {
		JSONObject root = JSON.parseObject(jsonStr);
		// If the lookup yields null, the loop below runs zero times and an empty list is returned.
		JSONArray arr = (JSONArray)JsonUtil.parse(root, config.getRecordsXpath());
		List<Map<String, Object>> rs = new LinkedList<Map<String, Object>>();
		for(int i=0; arr!=null && i < arr.size(); i++) {//将同一批日志中的所有json放入
			JSONObject json = arr.getJSONObject(i);
			Map<String, Object> row = new HashMap<String, Object>();
			/**
			 * 保存原始json，以$开头的内置字段不在此解析
			 */
			row.put("GARNEZA_SOURCE",json.toJSONString());
			List<Column> ls = config.getColumns();
			for(Column column : ls) {
				// "$" columns are filled in DB: $GARNEZA_UUID is generated there and $GARNEZA_SOURCE
				// is read from the GARNEZA_SOURCE entry set above.
				if(column.getXpath().startsWith("$")){
					continue;
				}
				// A configured column named GARNEZA_SOURCE would overwrite the raw JSON stored
				// above.
				row.put(column.getName(), JsonUtil.parseCol(json, column.getXpath()));
			}
			rs.add(row);
		}
		return rs;
	}
	
	/**
	 * Parses a config file and a sample message file, each taken from the arguments when given,
	 * and prints the resulting rows.
	 */
	public static void main(String[] args) {
		String fileName = args.length > 0 ? args[0] : "F:/work_xgs2/TsmNodeI/node/kafka/config.kafka.json";
  		StringBuffer conf = TextUtil.readWithStreamReader(fileName);
  		JSONObject root = JSON.parseObject(conf.toString());
  		JsonParse parse = new JsonParse(root.get("jsonConfig").toString());
  		fileName = args.length > 1 ? args[1] : "F:/work_xgs2/TsmNodeI/xgs/com/garneza/tsm/node/component/collector/nsq/HTTP_json.json";
    	StringBuffer json = TextUtil.readWithStreamReader(fileName);    	
    	List<Map<String, Object>> rows = parse.parse(json.toString());
    	System.out.println(rows);
	}
	
}

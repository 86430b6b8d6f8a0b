/*
 * Reads a JSON file named by the first argument, or by a fixed path when there is none. It then
 * prints the runtime class of the first element of the first data row's proto array, and of that
 * array itself.
 */
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garneza.tsm.node.component.collector.util.TextUtil;

public class JsonTest {
	public static void main(String[] args) {
		String fileName = "F:/work_xgs2/TsmNodeI/node/kafka/kafka.receive.20161129103810fb385bf9a479456c879773fbf97fcee5.json";
		fileName = args.length > 0 ? args[0] : "F:/work_xgs2/TsmNodeI/xgs/com/garneza/tsm/node/component/collector/nsq/HTTP_json.json";
		StringBuffer json = TextUtil.readWithStreamReader(fileName);
		JSONObject root = JSON.parseObject(json.toString());
		JSONArray arr = root.getJSONArray("data");
		JSONObject row = arr.getJSONObject(0);
		JSONArray protoArr = row.getJSONArray("proto");
		System.out.println(protoArr.get(0).getClass());
		System.out.println(protoArr.getClass().getName());
	}
}

package com.garneza.tsm.base.interfaces;

import java.util.List;
import java.util.Map;

/**
 * Receives events as string-keyed maps, either one map per call or a whole list per batch call.
 */
public interface EventListener {

	/**
	 * 实现此方法的对象用于接收单条事件信息。
	 * 实际的实现类加载该方法的代码块应如下所示：
	 * 
	 * <pre>
	 * void onEvent(Map<String, Object> event) {
	 * 	// ...具体的代码
	 * }
	 * </pre>
	 * 
	 * @param event
	 */
	public void onEvent(Map<String, Object> event);

	/**
	 * 实现此方法的对象用于接收成批的事件信息。
	 * 实际的实现类加载该方法的代码块应如下所示：
	 * 
	 * <pre>
	 * void onEvent(List<Map<String, Object>> event) {
	 * 	// ...具体的代码
	 * }
	 * </pre>
	 * 
	 * @param event
	 * @see #onEvent(Map)
	 */
	public void onEvent(List<Map<String, Object>> event);
}

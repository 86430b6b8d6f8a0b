package com.garneza.tsm.node;

import java.util.Map;

/**
 * 值处理接口，定义处理值的规则
 */
public interface Handlable {
	/**
	 * 处理值
	 * @param data	值
	 * @throws ComponentException
	 */
	public void handle(Map<String, Object> data) throws ComponentException;
}

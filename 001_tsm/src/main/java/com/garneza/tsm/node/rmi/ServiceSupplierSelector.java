/*
 * Contract for choosing one supplier node from a candidate list and reporting that choice
 * afterwards.
 */
package com.garneza.tsm.node.rmi;

import java.util.List;

/**
 * 服务对象选择器<br>
 * <br>
 */
public interface ServiceSupplierSelector {
	
	NodeStatus select(List<NodeStatus> suppliers);

	/**
	 * 取得已选择的服务提供者<br>
	 * @return
	 */
	NodeStatus getSelectedNode();

	void setFactor(Object factor);
}

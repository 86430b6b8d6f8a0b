/*
 * Adds node routing to MessageObject. Route, source, destination, destination type and original
 * node are String entries in the inherited properties map, while nodeId and fromSuperior are plain
 * fields. A route travels as node steps joined by "|" and is split back using the escaped regex
 * form of that separator. createResponse builds a reply by cutting the route to the part given by
 * the distance, pointing it back toward the sender, and setting source, destination and distance.
 * It reads nodeId and fromSuperior, so both must be set first. response sends that reply through
 * getDestination().
 */
package com.garneza.tsm.node.comm;

import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.jms.core.MessageException;
import com.garneza.tsm.comm.main.MessageObjectSupport;

import java.io.Serializable;

/**
 * 基于节点消息对象<br>
 * 
 */
public class NodeMessageObject extends MessageObject implements CommandHandle {
	/**
	 * 当前节点
	 */
	public final static String LOCAL_NODE = ".";
	/**
	 * 上层节点
	 */
	public final static String SUPERIOR_NODE = "..";
	/**
	 * 所有节点
	 */
	public final static String ALL_NODE = "*";
	/**
	 * 上广播节点
	 */
	public final static String UP_BROADCAST_NODE = "...";
	/**
	 * 下广播节点
	 */
	public final static String DOWN_BROADCAST_NODE = "**";

	/**
	 * 消息源节点
	 */
	public final static String MO_SOURCE_NODE = "MSNd";
	/**
	 * 消息目标节点
	 */
	public final static String MO_DESTINATION_NODE = "MDNd";
	/**
	 * 消息目标节点类型
	 */
	public final static String MO_DESTINATION_NODE_TYPE = "MDNdT";
	/**
	 * 消息路由记录
	 */
	public final static String MO_ROUTE = "MRt";
	/**
	 * 原始节点
	 */
	public final static String MO_ORIGINAL_NODE = "MONd";

	/**
	 * 消息路由步进分割符
	 */
	public final static String ROUTE_STEP_SEPARATOR = "|";

	/**
	 * 消息路由分割符
	 */
	public final static String ROUTE_SPLIT_SEPARATOR = "\\|";

	/**
	 * 节点标识
	 */
	private String nodeId;

	/**
	 * 该消息是否发送自上级
	 */
	private boolean fromSuperior = false;

	public NodeMessageObject() {
	}

	/**
	 * Wraps a received MessageObject by taking its properties and payload; nodeId and fromSuperior
	 * keep their defaults.
	 */
	public NodeMessageObject(MessageObject mo) {
		this.properties = mo.getProperties();
		this.object = mo.getObject();
	}

	/**
	 * 获取消息发布节点
	 * 
	 * @return 发布节点标志
	 */
	public String getSourceNode() {
		return (String) this.properties.get(MO_SOURCE_NODE);
	}

	/**
	 * 设置消息发布节点
	 * 
	 * @param messageNode
	 *            发布节点标志
	 */
	public void setSourceNode(String messageNode) {
		this.properties.put(MO_SOURCE_NODE, messageNode);
	}

	/**
	 * 获取消息目标节点
	 * 
	 * @return 目标节点标志
	 */
	public String getDestionationNode() {
		return (String) this.properties.get(MO_DESTINATION_NODE);
	}

	/**
	 * 设置消息目标节点
	 * 
	 * @param messageNode
	 *            目标节点标识
	 */
	public void setDestionationNode(String messageNode) {
		this.properties.put(MO_DESTINATION_NODE, messageNode);
	}

	/**
	 * 获取消息目标节点类型
	 * 
	 * @return 目标节点类型
	 */
	public String getDestinationNodeType() {
		return (String) this.properties.get(MO_DESTINATION_NODE_TYPE);
	}

	/**
	 * 设置消息目标节点类型
	 * 
	 * @param nodeType
	 *            目标节点类型
	 */
	public void setDestinationNodeType(String nodeType) {
		this.properties.put(MO_DESTINATION_NODE_TYPE, nodeType);
	}

	/**
	 * 获取消息原始节点
	 * 
	 * @return 消息原始节点
	 */
	public String getOriginalNode() {
		return (String) this.properties.get(MO_ORIGINAL_NODE);
	}

	/**
	 * 设置消息原始节点
	 * 
	 * @param messageNode
	 *            消息节点
	 */
	public void setOriginalNode(String messageNode) {
		this.properties.put(MO_ORIGINAL_NODE, messageNode);
	}

	/**
	 * 获取消息路由
	 * 
	 * @return 消息路由
	 */
	public String getRoute() {
		return (String) this.properties.get(MO_ROUTE);
	}

	/**
	 * 设置消息路由
	 * 
	 * @param messageRoute
	 *            消息路由
	 */
	public void setRoute(String messageRoute) {
		this.properties.put(MO_ROUTE, messageRoute);
	}

	/**
	 * 将路由列表转换为路由对象
	 * 
	 * @param route
	 *            路由列表
	 * @return 路由对象
	 */
	public static String route2String(String[] route) {
		// Joins steps with the separator and adds none at the end: {"A","B","C"} gives "A|B|C".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < route.length; i++) {
			sb.append(route[i]);
			if (i < route.length - 1)
				sb.append(ROUTE_STEP_SEPARATOR);
		}
		return sb.toString();
	}

	/**
	 * 将路由对象转换为路由列表
	 * 
	 * @param routeString
	 *            路由字符串
	 * @return 路由列表
	 */
	public static String[] string2Route(String routeString) {
		// split takes a regex, hence the escaped pipe; String.split drops trailing empty steps, so
		// "A|B|" gives two steps.
		return routeString.split(ROUTE_SPLIT_SEPARATOR);
	}

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	/**
	 * @return the fromSuperior
	 */
	public boolean isFromSuperior() {
		return fromSuperior;
	}

	/**
	 * @param fromSuperior
	 *            the fromSuperior to set
	 */
	public void setFromSuperior(boolean fromSuperior) {
		this.fromSuperior = fromSuperior;
	}

	/**
	 * 根据当前报文创建应答报文，且不克隆原来报文的内容
	 * @param object
	 * @return NodeMessageObject
	 */
	public NodeMessageObject createResponse(Serializable object) {
		// Starts from the properties of MessageObjectSupport.createResponse, then overwrites
		// original node, source, destination, route and distance.
		NodeMessageObject nmo = new NodeMessageObject();
		MessageObject mo = MessageObjectSupport.createResponse(this);
		nmo.setProperties(mo.getProperties());

		String routeString = nmo.getRoute();
		String[] route = NodeMessageObject.string2Route(routeString);
		// Keeps route.length - distance + 1 steps: route "A|B|C|D" with distance 2 keeps A|B|C.
		// Reading responseRoute[1] below needs at least two kept steps, so distance may be at most
		// route.length - 1.
		int distance = nmo.getDistance();
		// 截取有效路由
		int len = route.length - distance + 1;
		String[] responseRoute = new String[len];
		System.arraycopy(route, 0, responseRoute, 0, len);
		// 保存返回路由中的原始节点
		nmo.setOriginalNode(responseRoute[0]);

		// 获取返回MO的源节点和目标节点。
		// 如果是往上级发送， 则第一个节点为当前节点(NodeId),其余为上级节点(..)
		// 如果是往下级发送，则为路由倒置，起始节点为当前节点
		if (fromSuperior) {
			// With three kept steps and nodeId N, the reply route becomes N|..|..
			for (int i = 0; i < len; i++) {
				if (i == 0)
					responseRoute[i] = nodeId;
				else
					responseRoute[i] = SUPERIOR_NODE;
			}
		} else {
			// The kept route A|B|C is reversed to C|B|A and its head is replaced, giving N|B|A, so
			// the first hop back is B.
			reverseRoute(responseRoute);
			responseRoute[0] = nodeId;
		}
		nmo.setSourceNode(responseRoute[0]);
		// An upward reply with three or more steps targets LOCAL_NODE. With exactly two steps it
		// targets the original node, which is the head of the kept route before rewriting (A
		// above). Otherwise it targets the second step (B in N|B|A).
		if (responseRoute[1].equals(SUPERIOR_NODE)) {
			if (responseRoute.length > 2)
				// 多级上行时目标节点设为当前节点标识
				nmo.setDestionationNode(LOCAL_NODE);
			else
				nmo.setDestionationNode(nmo.getOriginalNode());
		} else
			nmo.setDestionationNode(responseRoute[1]);

		String responseRouteString = NodeMessageObject.route2String(responseRoute);
		nmo.setRoute(responseRouteString);
		// Distance becomes the number of steps minus one: 2 for N|B|A.
		nmo.setDistance(len - 1);
		nmo.setObject(object);
		return nmo;
	}

	protected void reverseRoute(String[] route) {
		// Swaps elements in place from both ends; in an odd-length route the middle element stays
		// put.
		for (int i = 0, j = route.length - 1; i < j; ++i, --j) {
			String tmp = route[i];
			route[i] = route[j];
			route[j] = tmp;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.garneza.tsm.node.comm.CommandHandle#response(java.io.Serializable)
	 */
	public void response(Serializable object) throws MessageException {
		NodeMessageObject nmo = createResponse(object);
		// Any MessageException from send reaches the caller, since nothing is caught here.
		getDestination().send(nmo);
	}

}

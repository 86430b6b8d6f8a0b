package com.garneza.tsm.node.rmi;

import com.garneza.tsm.node.NodeStatusMap;

import java.util.List;

/**
 * 内容模管的在线服务接口。
 * <p>
 * 内容模管的在线服务主要提供获取在线内容节点的静态或者动态信息。
 * </p>
 * 
 */
public interface NodeOnlineService {
    
    /**
     * 获取所有在线内容节点的名称列表。
     * 
     * @return 返回所有在线内容节点的名称列表
     */
    List<String> getAllOnlineNodes();
    
    /**
     * 获取指定内容节点的在线状态。
     * 
     * @param nodeNames
     *            内容节点的名称列表
     * @return 返回指定内容节点的在线状态列表
     */
    List<Boolean> isOnline(List<String> nodeNames);
    
    /**
     * 获取指定内容节点的在线状态。
     * 
     * @param nodeName
     *            内容节点的名称
     * @return 如果指定的内容节点在线则返回 true，否则返回 false
     */
    boolean isOnline(String nodeName);
    
    /**
     * 获取所有在线内容节点的静态信息和动态信息的列表。
     * <p>
     * 节点信息以 {@link com.garneza.tsm.node.rmi.NodeStatus NodeStatus} 返回。
     * </p>
     * 
     * @return 返回所有在线内容节点的静态信息和动态信息的列表
     */
    List<NodeStatus> getAllOnlineNodeStatus();
    
    /**
     * 获取指定内容节点的动态状态信息列表。
     * <p>
     * 状态信息以 {@link com.garneza.tsm.node.rmi.NodeStatus NodeStatus} 返回。
     * </p>
     * 
     * @param nodeNames
     *            内容节点的名称列表
     * @return 返回指定内容节点的动态状态信息列表
     */
    List<NodeStatus> getNodePerformances(List<String> nodeNames);
    
    /**
     * 获取指定内容节点的动态状态信息。
     * <p>
     * 状态信息以 {@link com.garneza.tsm.node.rmi.NodeStatus NodeStatus} 返回。
     * </p>
     * 
     * @param nodeName
     *            内容节点的名称
     * @return 返回指定内容节点的动态状态信息
     */
    NodeStatus getNodePerformance(String nodeName);
    
    /**
     * 获取指定内容节点的状态信息映射。
     * 
     * @param nodeName
     *            内容节点的名称
     * @return 返回指定内容节点的状态信息映射
     */
    NodeStatusMap getNodeStatus(String nodeName);
}

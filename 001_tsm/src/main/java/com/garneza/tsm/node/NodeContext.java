package com.garneza.tsm.node;

import com.garneza.tsm.base.audit.AuditRecord;
import com.garneza.tsm.base.type.IpAddress;
import com.garneza.tsm.node.comm.CommandDispatcher;
import com.garneza.tsm.node.comm.CommandRegister;
import com.garneza.tsm.node.comm.EventDispatcher;

/**
 * 节点上下文
 *
 */
public interface NodeContext extends CommandRegister, ServiceRegistry {

	/**
	 * 获取节点id
	 * @return
	 */
	public String getId();
	
	/**
	 * 获取节点名称
	 * @return
	 */
	public String getName();
	
	/**
	 * 获取节点类型
	 * @return
	 */
	public String getType();
	
	/**
	 * 获取节点版本
	 * @return
	 */
	public String getVersion();
	
	/**
	 * 获取节点地址
	 * @return
	 */
	public IpAddress getIp();
	
	/**
	 * 独立运行模式标记
	 * @return
	 */
	public boolean isAutonomy();
	
	/**
	 * 获取当前节点的上级节点ip
	 * @return 上级节点ip信息
	 */
	public String getSuperior();
	
	/**
	 * 命令超时时间
	 * @return
	 */
	public long getCommandTimeout();
	
	/**
	 * 获取上级服务器时间
	 * @return
	 */
	public long getSuperiorTime();
	
	/**
	 * 校正传入时间
	 * @param time
	 * @return
	 */
	public long adjustTime(long time);
	
	/**
	 * 获取节点程序组件信息
	 * @param id 节点程序组件Id
	 * @return
	 */
	public NodeComponent getComponent(String id);
	
	/**
	 * 获取节点程序组件状态集
	 * @param id 节点程序组件Id
	 * @return
	 */
	public ComponentStatusMap getComponentStatusMap(String id);
	
	/**
	 * 获取节点程序组件心跳消息状态集
	 * @param id 节点程序组件Id
	 * @return
	 */
	public ComponentStatusMap getHeartBeatStatusMap(String id);
	
	/**
	 * 获取节点全局属性
	 * @param name 属性名称
	 * @return
	 */
	public Object getGlobalProperty(String name);
	
	/**
	 * 创建配置审计记录
	 * @return
	 */
	public AuditRecord createConfigAuditRecord();
	
	/**
	 * 创建系统审计记录
	 * @return
	 */
	public AuditRecord createSystemAuditRecord();
	
	/**
	 * 发送审计记录
	 * @param record 审计记录
	 */
	public void sendAuditRecord(AuditRecord record);

	/**
	 * 获取基本命令调度器
	 * @return
	 */
	public CommandDispatcher getBaseCommandDispatcher();
	
	/**
	 * 获取节点程序组件上级调度器
	 * @param id 节点程序组件Id，接收事件方
	 * @return
	 */
	public CommandDispatcher getCommandDispatcher(String id);
	
	/**
	 * 获取节点程序组件事件调度器
	 * @param id 节点程序组件Id，接收事件方
	 * @return
	 */
	public EventDispatcher getEventDispatcher(String id);
	
	/**
	 * 获取节点附加信息
	 * @param name
	 * @return
	 */
	public Object getAffix(String name);
}

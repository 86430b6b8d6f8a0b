package com.garneza.tsm.resource;

/**
 * 状态项定义<br>
 * Names of the entries of the node and component status maps. They hold no '.', the separator
 * of flattened status names.
 */
public abstract class StatusDefinition {
	/**
	 * 处理耗时(ms), a Counter
	 */
	public static final String CPU_TIME = "cpuTime";
	/**
	 * CPU使用率
	 */
	public static final String CPU_USAGE = "cpuUsage";
	/**
	 * 内存使用率
	 */
	public static final String MEM_USAGE = "memUsage";
	/**
	 * 1分钟平均负载
	 */
	public static final String LOAD_AVERAGE_1 = "loadAverage1";
	/**
	 * 5分钟平均负载
	 */
	public static final String LOAD_AVERAGE_5 = "loadAverage5";
	/**
	 * 15分钟平均负载
	 */
	public static final String LOAD_AVERAGE_15 = "loadAverage15";
	/**
	 * 已用存储空间
	 */
	public static final String STORAGE_USAGE = "storageUsage";
	/**
	 * 可用存储空间
	 */
	public static final String STORAGE_AVALIABLE = "storageAvailable";
	/**
	 * 下一级组件统计信息的命名空间
	 */
	public static final String NEXT_STEP_COUNTER = "nextStep";
}

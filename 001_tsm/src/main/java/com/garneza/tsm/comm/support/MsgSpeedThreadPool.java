package com.garneza.tsm.comm.support;

/**
 * 消息速度线程池
 * 区分快消息与慢消息
 */
public interface MsgSpeedThreadPool extends MsgPriorityThreadPool {

    /**
     * 提交此优先级的运行器
     * @param runnable
     * @param priority
     * @param slow 是否慢消息
     */
    public void execute(Runnable runnable, long priority, boolean slow) throws MsgThreadPoolExceededException;
    
    /**
     * 此优先级队列是否已满
     * @param priority
     * @param slow 是否慢消息
     * @return
     */    
    public boolean isFull(long priority, boolean slow);
    
    /**
     * 获取慢消息队列的最大长度
     * @return
     */
    public int getMaxSlowQueueMessages();
    
    /**
     * 设置慢消息队列的最大长度
     * @param maxSlowQueueMessages
     */
    public void setMaxSlowQueueMessages(int maxSlowQueueMessages);
    
}

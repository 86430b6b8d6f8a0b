package com.garneza.tsm.comm.support;

/**
 * 消息优先级线程池
 */
public interface MsgPriorityThreadPool {

    /**
     * 是否可以执行此优先级的运行器
     * @param priority
     * @return
     */
    public boolean canExecute(long priority);
    
    /**
     * 提交此优先级的运行器
     * @param runnable
     * @param priority
     */
    public void execute(Runnable runnable, long priority) throws MsgThreadPoolExceededException;
    
    /**
     * 此优先级队列是否已满
     * @param priority
     * @return
     */
    public boolean isFull(long priority);
    
    /**
     * 获取最大消息队列长度
     * @return
     */
    public int getMaxQueueMessages();
    
    /**
     * 设置最大消息队列长度
     * @param maxQueueMessages
     */
    public void setMaxQueueMessages(int maxQueueMessages);
    
}

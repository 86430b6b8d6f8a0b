package com.garneza.tsm.comm.support;

/**
 * 消息秒表
 */
public interface MsgStopwatch {

    /**
     * 是否慢消息，如果不是慢消息，可以视为正常消息
     * @param event 事件
     * @return
     */
    public boolean isSlow(String event);
    
    /**
     * 获取某一消息事件耗时
     * @param event
     * @return
     */    
    public long getTime(String event);
    
    /**
     * 记录事件一次消息耗时
     * @param event 事件
     * @param time 耗时
     */
    public void record(String event, long time);
    
}

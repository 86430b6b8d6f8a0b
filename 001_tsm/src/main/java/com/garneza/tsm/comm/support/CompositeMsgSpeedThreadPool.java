/*
 * Routes each message task to the first pool in an ordered delegate list whose canExecute accepts
 * the task's priority, so list order decides the winner when priority ranges overlap. Both execute
 * forms and both isFull forms go through findMsgSpeedThreadPool and throw IllegalArgumentException
 * for a priority that no delegate accepts. canExecute is true when any delegate accepts. The
 * queue-length getters return 0 and the setters do nothing here. The delegate list is held by
 * reference, so changing a list passed to setThreadPools or returned by getThreadPools changes
 * routing.
 */
package com.garneza.tsm.comm.support;

import com.garneza.tsm.util.StringFormater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 组合式消息线程池
 * 按优先级把任务交给第一个能执行该优先级的线程池
 */
public class CompositeMsgSpeedThreadPool implements MsgSpeedThreadPool {
    
    /**
     * Earlier entries take precedence for a priority several pools accept; with an empty list
     * every execute and isFull call throws.
     */
    private List<MsgSpeedThreadPool> threadPools = new ArrayList<MsgSpeedThreadPool>();

    @Override
    public void execute(Runnable runnable, long priority, boolean slow) throws MsgThreadPoolExceededException {
        MsgSpeedThreadPool msgSpeedThreadPool = findMsgSpeedThreadPool(priority);
        if(msgSpeedThreadPool == null) {
            throw new IllegalArgumentException(StringFormater.format("Priority {} is invalid", new Object[]{Long.valueOf(priority)}));
        }
        
        // A MsgThreadPoolExceededException raised by the chosen delegate propagates to the caller
        // unchanged.
        msgSpeedThreadPool.execute(runnable, priority, slow);
    }
    
    /**
     * Linear scan in list order that returns null when nothing matches, which callers turn into
     * IllegalArgumentException. Example: with pools accepting 0–5 and 3–9 in that order, priority
     * 4 goes to the first and priority 7 to the second.
     */
    protected MsgSpeedThreadPool findMsgSpeedThreadPool(long priority) {
        Iterator<MsgSpeedThreadPool> iterator = threadPools.iterator();
        while(iterator.hasNext()) {
            MsgSpeedThreadPool threadPool = iterator.next();
            if(threadPool.canExecute(priority)) {
                return threadPool;
            }
        }
        
        return null;
    }
    
    /**
     * 此方法在此实现中无效
     */
    @Override
    public int getMaxSlowQueueMessages() {
        return 0;
    }

    @Override
    public boolean isFull(long priority, boolean slow) {
        MsgSpeedThreadPool msgSpeedThreadPool = findMsgSpeedThreadPool(priority);
        if(msgSpeedThreadPool == null) {
            throw new IllegalArgumentException(StringFormater.format("Priority {} is invalid", new Object[]{Long.valueOf(priority)}));
        }
        
        return msgSpeedThreadPool.isFull(priority, slow);
    }

    /**
     * 此方法在此实现中无效
     */
    @Override
    public void setMaxSlowQueueMessages(int maxSlowQueueMessages) {
        
    }

    @Override
    public boolean canExecute(long priority) {
        // Same scan as findMsgSpeedThreadPool, but it returns a boolean, so callers can test a
        // priority before execute or isFull would throw.
        Iterator<MsgSpeedThreadPool> iterator = threadPools.iterator();
        while(iterator.hasNext()) {
            MsgSpeedThreadPool threadPool = iterator.next();
            if(threadPool.canExecute(priority)) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public void execute(Runnable runnable, long priority) throws MsgThreadPoolExceededException {
        MsgSpeedThreadPool msgSpeedThreadPool = findMsgSpeedThreadPool(priority);
        if(msgSpeedThreadPool == null) {
            throw new IllegalArgumentException(StringFormater.format("Priority {} is invalid", new Object[]{Long.valueOf(priority)}));
        }
        
        msgSpeedThreadPool.execute(runnable, priority);
    }

    /**
     * 此方法在此实现中无效
     */
    @Override
    public int getMaxQueueMessages() {
        return 0;
    }

    @Override
    public boolean isFull(long priority) {
        MsgSpeedThreadPool msgSpeedThreadPool = findMsgSpeedThreadPool(priority);
        if(msgSpeedThreadPool == null) {
            throw new IllegalArgumentException(StringFormater.format("Priority {} is invalid", new Object[]{Long.valueOf(priority)}));
        }
        
        return msgSpeedThreadPool.isFull(priority);
    }

    /**
     * 此方法在此实现中无效
     */
    @Override
    public void setMaxQueueMessages(int maxQueueMessages) {
    }

    public List<MsgSpeedThreadPool> getThreadPools() {
        return threadPools;
    }

    /**
     * Replaces the routing list by reference; a null list makes every later lookup throw
     * NullPointerException.
     */
    public void setThreadPools(List<MsgSpeedThreadPool> threadPools) {
        this.threadPools = threadPools;
    }

}

/*
 * Holds an int priority level from 0 to 5, with display names kept in a parallel array indexed by
 * that level. Out-of-range numbers and unmatched names both become UNKNOWN (0), so toString can
 * always index the array safely. Comparison accepts another PriorityOld, a Number or a priority
 * name.
 */
package com.garneza.tsm.base.type;

import java.io.Serializable;

/**
 * 优先级等级，包括对应的字符串名称
 */
public class PriorityOld implements Serializable, Comparable<Object> {
    private static final long serialVersionUID = 1L;

    public static final int UNKNOWN = 0;
    public static final int LOWEST = 1;
    public static final int LOW = 2;
    public static final int MEDIUM = 3; 
    public static final int HIGH = 4;
    public static final int HIGHEST = 5;

    /**
     * Each index equals its level constant, for example HIGH is 4 and maps to "High".
     */
    private static final String[] priorityNames = 
        new String[]{"Unknown", "Lowest", "Low", "Medium", "High", "Highest"};
    
    private int priority = 0;

    public PriorityOld(int priority) {
        setPriority(priority);
    }

    public PriorityOld(String priorityName) {
        this.priority = getPriorityByName(priorityName);
    }
    
    /**
     * 获取优先级名称列表
     */
    public static String[] getPriorityNames() {
        // Returns the shared static array itself, so an element changed by a caller alters
        // toString for every instance.
        return priorityNames;
    }
    
    /**
     * 通过级别字符串获取优先级, 未知名称返回UNKNOWN
     */
    public int getPriorityByName(String priorityName) {
        // The search starts at 1 and is case-sensitive, so "high", null and "Unknown" all fall
        // through to 0.
        for(int i = 1; i < priorityNames.length; i++) {
            if (priorityNames[i].equals(priorityName)) {
                return i;
            }
        }
        return 0;
    }
    
    /**
     * An argument of any other type leaves pri at 0 and so compares as UNKNOWN. For example, HIGH
     * compared with "Low" gives 4 - 2 > 0, which returns 1.
     */
    public int compareTo(Object o) {
        int pri = 0;
        if (o instanceof PriorityOld) {
            pri = ((PriorityOld)o).priority;
        } else if (o instanceof Number) {
            pri = ((Number)o).intValue();
        } else if (o instanceof String) {
            pri = getPriorityByName((String)o);
        }
        long result = this.priority - pri;
        if (result > 0) {
            return 1;
        } else if (result < 0) {
            return -1;
        }
        return 0;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        // Clamping keeps the value a valid index for priorityNames, for example setPriority(7)
        // stores 0.
        if (priority > 5 || priority < 0) {
            priority = 0;
        }
        this.priority = priority;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PriorityOld) {
            PriorityOld pri = (PriorityOld)obj;
            if (this.priority == pri.priority) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        return this.priority;
    }
    
    public String toString() {
        return priorityNames[priority];
    }
    
}

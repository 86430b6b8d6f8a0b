package com.garneza.tsm.node.rmi;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * 内容模管 RMI 委托调用对象类。
 * <p>
 * 作为方法实参传给对端时，对端会根据其唯一标识和类名称创建远程对象代理。
 * </p>
 * 
 */
public class NodeDelegateObject implements Serializable {
    /** Java 序列化版本UID */
    private static final long serialVersionUID = 1L;
    /** 远程对象代理的UUID */
    protected String uuid;
    /** 远程对象的类名称 */
    protected String targetClassName;
    
    /**
     * 构造函数。
     * 
     * @param uuid
     *            远程对象代理的唯一标识
     * @param targetClassName
     *            远程对象的类名称
     * @throws IllegalArgumentException
     *             如果 {@code uuid} 或 {@code targetClassName}
     *             为空或者字符串长度为 0
     */
    public NodeDelegateObject(String uuid, String targetClassName) {
        Validate.notEmpty(uuid, "uuid is empty!");
        Validate.notEmpty(targetClassName, "targetClassName is empty!");
        
        this.uuid = uuid;
        this.targetClassName = targetClassName;
    }
    
    /**
     * 获取远程对象的唯一标识。
     * 
     * @return 获取远程对象的唯一标识
     */
    public String getUUID() {
        return uuid;
    }
    
    /**
     * 获取远程对象的类名称。
     * 
     * @return 获取远程对象的类名称
     */
    public String getTargetClassName() {
        return targetClassName;
    }
}

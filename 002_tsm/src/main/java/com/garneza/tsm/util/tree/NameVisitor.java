package com.garneza.tsm.util.tree;

/**
 * 名称获取接口
 */
public interface NameVisitor {
	/**
	 * 返回指定对象的名称，该对象可能是UI类，也可能为描述类，但不应该为数据类
	 * 
	 * @param object
	 * @return
	 */
	public String getName(Object object);
}

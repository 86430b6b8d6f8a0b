package com.garneza.tsm.framework.interfaces;

/**
 * 类型定义<br>
 * The type definitions a node offers its components, put in the node context as the affix
 * NodeContextHelper.AFFIX_TYPEDEF and read back through NodeContextHelper.getTypeDef().
 */
public interface TypeDef {
}

package com.dranevo.simple.compiler.annotations;

/**
 * 空类型占位，如果默认值字段为Class<?>类型，怎么定义默认值，总不能为null吧
 *
 */
public class EMPTY {
}

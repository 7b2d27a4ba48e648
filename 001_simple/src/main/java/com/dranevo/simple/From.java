package com.dranevo.simple;

/**
 * 数据来源类型
 */
public enum From {
  /**
   * 本地数据
   */
  LOCAL,
  /**
   * 网络数据
   */
  REMOTE
}

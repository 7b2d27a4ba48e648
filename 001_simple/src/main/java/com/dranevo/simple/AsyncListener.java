package com.dranevo.simple;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 异步回调
 *
 * @param <Result> 数据类型
 */
public abstract class AsyncListener<Result, Error> {
  /**
   * 回调结果,在主线程中执行
   */
  public abstract void onResult(@Nullable Result result, @NonNull From from);

  /**
   * 错误
   *
   * @param error 错误信息
   */
  public void onError(@NonNull Error error) {
  }
}

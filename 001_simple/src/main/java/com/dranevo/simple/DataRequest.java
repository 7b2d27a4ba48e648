package com.dranevo.simple;

import java.util.concurrent.Executors;

/**
 * 数据请求接口
 *
 * @param <Result> 请求结果
 */
public interface DataRequest<Result, Error extends Throwable> {
  /**
   * Pool size is twice the processor count plus one, never below 5; with 4 processors that is 9
   * threads, shared by all requests.
   */
  java.util.concurrent.ExecutorService mDefaultExecutorService = Executors
      .newFixedThreadPool(Math.max(
          5,
          Math.max(1, Runtime.getRuntime().availableProcessors()) * 2 + 1));

  /**
   * 设置异步执行线程
   */
  DataRequest<Result, Error> executor(java.util.concurrent.Executor executor);

  /**
   * 同步获取数据库数据
   */
  Result local();

  /**
   * 异步获取数据库数据
   *
   * @param l 回调
   */
  void asyncLocal(AsyncListener<Result, Error> l);

  /**
   * 获取网络数据
   *
   * @return 数据
   */
  Result remote() throws Error;

  /**
   * 获取网络数据
   *
   * @param l 回调
   */
  void asyncRemote(AsyncListener<Result, Error> l);

  /**
   * 优先获取数据库数据
   *
   * @return 数据
   */
  Result localRemote() throws Error;

  /**
   * 优先从网络获取数据
   *
   * @return 数据
   */
  Result remoteLocal() throws Error;

  Result get() throws Error;

  void asyncGet(AsyncListener<Result, Error> l);

  /**
   * 依次回调本地和网络数据
   *
   * @param l 回调
   */
  void asyncGet(AsyncFlowListener<Result, Error> l);
}

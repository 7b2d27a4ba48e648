/*
 * Holds the repository that a data source belongs to and exposes that repository's main-thread
 * handler.
 */
package com.dranevo.simple;

import android.os.Handler;

/**
 * 数据源基类，定义请求入口
 */
public class BaseDataSource {
  private BaseRepository mRepository;

  public BaseDataSource(BaseRepository repository) {
    mRepository = repository;
  }

  public BaseRepository getRepository() {
    return mRepository;
  }

  public Handler getMainHandler() {
    return mRepository.getMainHandler();
  }
}

/*
 * Database data source that opens DbSession objects through newSession. execute runs a DbProcess
 * on a fresh session and releases it even on failure. executeTransaction also begins a
 * transaction, commits on success, and rolls back and rethrows on any throwable. getDbSession
 * returns a separate session set by initDbSession and throws until that has run.
 */
package com.dranevo.simple;

import androidx.annotation.NonNull;

import com.dranevo.simple.db.DbSession;

/**
 * 数据库数据源基类
 */
public abstract class DbDataSource extends BaseDataSource {
  private static final String TAG = DbDataSource.class.getSimpleName();
  private DbSession mDbSession;

  public DbDataSource(BaseRepository repository) {
    super(repository);
  }

  public void initDbSession() {
    mDbSession = newSession();
  }

  protected abstract DbSession newSession();

  public DbSession getDbSession() {
    if (mDbSession == null) {
      throw new RuntimeException("是不是方法未标注 @DbProcess");
    }
    return mDbSession;
  }

  protected <T> T execute(@NonNull DbProcess<T> dbProcess) {
    T result = null;
    DbSession session = newSession();
    try {
      result = dbProcess.process(session);
    } finally {
      session.release();
    }
    return result;
  }

  public <T> T executeTransaction(@NonNull DbProcess<T> dbProcess) {
    T result;
    final DbSession session = newSession();
    session.beginTransaction();
    try {
      result = dbProcess.process(session);
      session.commit();
    } catch (Throwable error) {
      session.rollback();
      // The original error is rethrown after rollback, and release still follows in finally.
      throw error;
    } finally {
      session.release();
    }
    return result;
  }

  public interface DbProcess<T> {
    T process(DbSession session);
  }
}

/*
 * Base for data requests that read a result from a local or remote source, pass it through the
 * added transforms in order, and can deliver a local result asynchronously. asyncLocal runs local
 * on mExecutor, which is a shared fixed pool unless it is replaced, then hands the result to the
 * listener on the main thread through runOnUiThread.
 */
package com.dranevo.simple;

import android.os.Handler;
import android.os.Looper;

import com.dranevo.simple.transform.Transform;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据请求的基类，
 * 定义获取数据和数据异步处理
 */
public abstract class BaseDataRequest<Result, Error extends Throwable> implements DataRequest<Result, Error> {
  /**
   * Static, so one main-looper handler serves every request instance.
   */
  private static Handler mHandler = new Handler(Looper.getMainLooper());
  protected java.util.concurrent.Executor mExecutor = mDefaultExecutorService;
  private final List<Transform<Result>> mTransforms = new ArrayList<>();

  /**
   * 添加结果变换，按添加顺序执行
   */
  public BaseDataRequest<Result, Error> transform(Transform<Result> transform) {
    mTransforms.add(transform);
    return this;
  }

  /**
   * Passes a result through each transform in the order added; a null result passes untouched.
   */
  protected Result wrap(Result result) {
    if (result != null) {
      for (Transform<Result> transform : mTransforms) {
        result = transform.transform(result);
      }
    }
    return result;
  }

  /**
   * 设置异步执行线程
   */
  @Override
  public final DataRequest<Result, Error> executor(java.util.concurrent.Executor executor) {
    // A null executor falls back to the shared pool, so asyncLocal never calls execute on null.
    mExecutor = executor == null ? mDefaultExecutorService : executor;
    return this;
  }

  protected final void runOnUiThread(Runnable action) {
    // Off the main thread the action is queued on the main looper; on the main thread it runs at
    // once, before this method returns.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mHandler.post(action);
    } else {
      action.run();
    }
  }

  @Override
  public final void asyncLocal(final AsyncListener<Result, Error> l) {
    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        // This runs even when l is null, and the result is then discarded.
        final Result result = local();
        if (l != null) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              l.onResult(result, From.LOCAL);
            }
          });
        }
      }
    });
  }

  /**
   * 获取网络数据
   *
   * @return 数据
   */
  protected Result rawRemote(Result preResult) throws Error {
    return null;
  }

  /**
   * 获取数据库数据
   *
   * @return 数据
   */
  protected Result rawLocal(Result preResult) {
    return null;
  }

  @Override
  public Result remote() throws Error {
    return wrap(rawRemote(null));
  }

  @Override
  public final Result local() {
    return wrap(rawLocal(null));
  }
}

/*
 * Registry of listeners grouped by the name of the class they were registered under, plus a
 * handler on the main looper. A class with nothing added has no list, so getListener returns null
 * for it until addListener runs.
 */
package com.dranevo.simple;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 统一数据仓库管理
 */
public class BaseRepository {
  private final Map<String, List<Object>> mListenerMap = new ConcurrentHashMap<>();
  private Handler mMainHandler = new Handler(Looper.getMainLooper());

  public Handler getMainHandler() {
    return mMainHandler;
  }

  public <T> void addListener(Class<T> listenerClass, @NonNull T listener) {
    if (listenerClass == null) {
      return;
    }
    List<Object> listeners = mListenerMap.get(listenerClass.getName());
    if (listeners == null) {
      // Only list creation is locked, with a second lookup inside; the map and the list are safe
      // for the unlocked first read and the add below.
      synchronized (mListenerMap) {
        listeners = mListenerMap.get(listenerClass.getName());
        if (listeners == null) {
          listeners = new CopyOnWriteArrayList<>();
          mListenerMap.put(listenerClass.getName(), listeners);
        }
      }
    }
    // Duplicates are kept, so adding the same listener twice stores it twice.
    listeners.add(listener);
  }

  public <T> List<T> getListener(Class<T> listenerClass) {
    if (listenerClass != null) {
      // Unchecked cast. It returns the stored list itself, so later adds and removes show through
      // it.
      return (List<T>) mListenerMap.get(listenerClass.getName());
    }
    return null;
  }

  public <T> void removeListener(Class<T> listenerClass, @NonNull T listener) {
    if (listenerClass == null) {
      return;
    }
    List<Object> listeners = mListenerMap.get(listenerClass.getName());
    if (listeners != null) {
      // Only the first equal entry is removed.
      listeners.remove(listener);
    }
  }

  public <T> void removeListener(Class<T> listenerClass) {
    if (listenerClass == null) {
      return;
    }
    // Drops the whole list for the class, under the same lock that addListener takes to create
    // lists.
    synchronized (mListenerMap) {
      mListenerMap.remove(listenerClass.getName());
    }
  }
}

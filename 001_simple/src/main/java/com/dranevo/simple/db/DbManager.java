/*
 * Keeps process-wide registries shared by every session: one lazily created instance per DbManager
 * subclass, and listener lists keyed by model class name. init must be called before any subclass
 * is instantiated, because the constructor copies the stored Application as its context and
 * otherwise throws. Sessions reach listeners through getDbListeners and get the concrete database
 * handle from getDbObject, which each subclass supplies.
 */
package com.dranevo.simple.db;

import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DbManager {
    private static String TAG = DbManager.class.getSimpleName();
    private static Application sApplication;
    private static final Map<String, DbManager> sManagerMap = new ConcurrentHashMap<>();
    private static final Map<String, List<DbListener>> sDbListenerMap = new ConcurrentHashMap<>();
    private Context mContext;

    protected DbManager() {
        if (sApplication == null) {
            throw new RuntimeException("DbManager must be initialized.");
        }
        mContext = sApplication;
    }

    public static void init(Application application) {
        sApplication = application;
    }

    /**
     * Double-checked lookup keyed by class name, and the subclass needs an accessible no-argument
     * constructor. If creation throws, the stack trace is printed, nothing is stored and null is
     * returned.
     */
    public static <T extends DbManager> T get(Class<T> clz) {
        T result = (T) sManagerMap.get(clz.getName());
        if (result == null) {
            synchronized (sManagerMap) {
                result = (T) sManagerMap.get(clz.getName());
                if (result == null) {
                    try {
                        sManagerMap.put(clz.getName(), result = clz.newInstance());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    protected Context getContext() {
        return mContext;
    }

    protected abstract Object getDbObject(DbComponent dbComponent);

    public static void clearCache() {
        synchronized (BaseDao.sCacheMap) {
            BaseDao.sCacheMap.clear();
        }
    }

    /**
     * Each model class gets its list once, created under the map lock. Copy-on-write lets commits
     * iterate a list while listeners are added or removed. Adding the same listener twice
     * registers it twice.
     */
    public static <T> void addListener(Class<T> modelClz, DbListener<T> dbListener) {
        if (modelClz == null || dbListener == null) {
            return;
        }
        List<DbListener> dbListeners = sDbListenerMap.get(modelClz.getName());
        if (dbListeners == null) {
            synchronized (sDbListenerMap) {
                dbListeners = sDbListenerMap.get(modelClz.getName());
                if (dbListeners == null) {
                    sDbListenerMap.put(modelClz.getName(), dbListeners = new CopyOnWriteArrayList<>());
                }
            }
        }
        dbListeners.add(dbListener);
    }

    public static <T> void removeListener(Class<T> modelClz, DbListener<T> dbListener) {
        if (modelClz == null || dbListener == null) {
            return;
        }
        List<DbListener> dbListeners = sDbListenerMap.get(modelClz.getName());
        if (dbListeners != null) {
            dbListeners.remove(dbListener);
        }
    }

    <T> List<DbListener> getDbListeners(Class<T> modelClz) {
        // Null when nothing was ever registered for the class.
        return sDbListenerMap.get(modelClz.getName());
    }
}

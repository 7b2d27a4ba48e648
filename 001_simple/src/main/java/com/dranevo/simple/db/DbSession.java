/*
 * Wraps one use of a database: getDbObject opens the handle lazily, dao builds model-specific
 * accessors by reflection, and release closes the handle again. Worker threads draw from a fair
 * pool of five permits before opening, and the main thread never waits. A thread that already has
 * the same session type and database open skips taking another permit. Change and delete
 * notifications are queued during the work, delivered only by commit and dropped by rollback,
 * while subclasses supply the transaction and release steps.
 */
package com.dranevo.simple.db;

import android.os.Looper;

import androidx.annotation.NonNull;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public abstract class DbSession {
    private static Semaphore mSemaphore = new Semaphore(5, true);
    /**
     * Keys of handles that are open now. A nested open on the same thread, session class and
     * database finds its key here and takes no extra permit.
     */
    private static Set<String> mProcessingDbSet = Collections.synchronizedSet(new HashSet<String>());
    private static final Map<String, Constructor> mConstructors = new ConcurrentHashMap<>();
    private static int mDbCount;
    private DbManager mDbManager;
    private DbComponent mDbComponent;
    private Object mDbObject;
    private String mProcessingDb;
    private boolean mAcquired;
    /**
     * Filled by listenChanged and listenDeleted, emptied by commit and rollback.
     */
    private List<Runnable> mRunnablesWhenCommit = new ArrayList<>();
    private Map<String, Dao> mDaos = new HashMap<>();

    public DbSession(DbManager dbManager, DbComponent dbComponent) {
        mDbManager = dbManager;
        mDbComponent = dbComponent;
    }

    public String getDbName() {
        return mDbComponent.dbName();
    }

    Object getDbObject() {
        if (mDbObject == null) {
            // Key combines thread id, session class and database name. The first '|' (124) is added
            // numerically to the id before string concatenation begins, e.g. thread 7 gives "131"
            // followed by the class name.
            mProcessingDb = Thread.currentThread().getId() + '|' + getClass().getSimpleName() + '|' + mDbComponent.dbName();
            // If acquire is interrupted, mAcquired stays false and the handle is still opened
            // below, so release will not return a permit it never took.
            if (Looper.myLooper() != Looper.getMainLooper() && !mProcessingDbSet.contains(mProcessingDb)) {
                try {
                    mSemaphore.acquire();
                    mAcquired = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mDbObject = mDbManager.getDbObject(mDbComponent);
            mProcessingDbSet.add(mProcessingDb);
        }
        return mDbObject;
    }

    public <Model> Dao<Model> dao(@NonNull Class<Model> clz) {
        Dao<Model> dao = mDaos.get(clz.getName());
        if (dao == null) {
            // The accessor class name is the model's full name plus Dao, e.g. com.app.User gives
            // com.app.UserDao. That class needs a public constructor taking a DbSession, and the
            // constructor is cached for all sessions.
            String className = clz.getName() + "Dao";
            Constructor constructor = mConstructors.get(className);
            if (constructor == null) {
                synchronized (mConstructors) {
                    constructor = mConstructors.get(className);
                    if (constructor == null) {
                        try {
                            mConstructors.put(className, constructor = Class.forName(className).getConstructor(DbSession.class));
                            constructor.setAccessible(true);
                        } catch (Exception e) {
                            throw new IllegalArgumentException("can not find Dao", e);
                        }
                    }
                }
            }
            try {
                dao = (Dao<Model>) constructor.newInstance(this);
            } catch (Exception e) {
                throw new IllegalArgumentException("can not create Dao", e);
            }
        }
        return dao;
    }

    public void beginTransaction() {
        beginTransactionImpl();
    }

    public abstract void beginTransactionImpl();

    /**
     * Queued notifications are dropped so listeners never hear about rolled-back work.
     */
    public void rollback() {
        rollbackImpl();
        mRunnablesWhenCommit.clear();
    }

    public abstract void rollbackImpl();

    /**
     * Listeners run only after commitImpl returns, on the committing thread. The queue is then
     * cleared, so a second commit in the same session reports only its own changes.
     */
    public void commit() {
        commitImpl();
        for (Runnable runnable : mRunnablesWhenCommit) {
            runnable.run();
        }
        mRunnablesWhenCommit.clear();
    }

    public abstract void commitImpl();

    /**
     * Does nothing unless a handle was opened. Returns a permit only when the open acquired one.
     */
    public final void release() {
        if (mDbObject != null) {
            mDbCount--;
            mProcessingDbSet.remove(mProcessingDb);
            dbRelease();
            if (mAcquired) {
                mAcquired = false;
                mSemaphore.release();
            }
            mDbObject = null;
        }
    }

    protected abstract void dbRelease();

    <T> void listenChanged(List<T> data) {
        if (data == null || data.size() <= 0) {
            return;
        }
        List<DbListener> dbListeners = mDbManager.getDbListeners(data.get(0).getClass());
        if (dbListeners == null) {
            return;
        }
        for (int i = 0; i < dbListeners.size(); i++) {
            final DbListener<T> dbListener = dbListeners.get(i);
            mRunnablesWhenCommit.add(new Runnable() {
                @Override
                public void run() {
                    dbListener.onChanged(data);
                }
            });
        }
    }

    <T> void listenDeleted(List<T> data) {
        if (data == null || data.size() <= 0) {
            return;
        }
        List<DbListener> dbListeners = mDbManager.getDbListeners(data.get(0).getClass());
        if (dbListeners == null) {
            return;
        }
        for (int i = 0; i < dbListeners.size(); i++) {
            final DbListener<T> dbListener = dbListeners.get(i);
            mRunnablesWhenCommit.add(new Runnable() {
                @Override
                public void run() {
                    dbListener.onDeleted(data);
                }
            });
        }
    }
}

// Stand-in for Realm (io.realm.Realm): see stubs/realm in the README. Realm's own engine is Android
// native code; this keeps each database's objects in memory and writes them to the file on commit.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Realm implements Closeable {
    static File sFolder;
    private static final Object DEFAULT_MODULE = new Object();
    /**
     * One store of objects per database file, shared by all open instances of that file.
     */
    private static final Map<File, Store> sStores = new HashMap<>();

    private final Store mStore;

    static final class Store {
        final RealmConfiguration configuration;
        final List<RealmModel> objects = new CopyOnWriteArrayList<>();
        final ReentrantLock writeLock = new ReentrantLock();
        List<RealmModel> snapshot;
        Realm writer;
        int openCount;

        Store(RealmConfiguration configuration) {
            this.configuration = configuration;
        }

        int indexOf(Object object) {
            for (int i = 0; i < objects.size(); i++) {
                if (objects.get(i) == object) {
                    return i;
                }
            }
            return -1;
        }

        void checkWrite() {
            if (writer == null) {
                throw new IllegalStateException("Changing a Realm is only allowed in a write transaction");
            }
        }
    }

    private Realm(Store store) {
        mStore = store;
    }

    public static void init(Context context) {
        sFolder = context.getFilesDir();
    }

    /**
     * Stands for all model classes.
     */
    public static Object getDefaultModule() {
        return DEFAULT_MODULE;
    }

    /**
     * Any thread may use the returned instance: unlike Realm, which ties an instance to the thread
     * that opened it and throws IllegalStateException on use from another, this stub has no thread
     * check.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        synchronized (sStores) {
            // A file that is already open keeps its first configuration and ignores the given one,
            // unlike Realm, which throws IllegalArgumentException when a differing configuration
            // opens the same file.
            Store store = sStores.get(configuration.file);
            if (store == null) {
                store = new Store(configuration);
                store.objects.addAll(read(configuration));
                sStores.put(configuration.file, store);
            }
            store.openCount++;
            return new Realm(store);
        }
    }

    /**
     * A missing file is created empty at once. A file that cannot be read throws, unless only a
     * model class changed and the configuration allows the file to be deleted.
     */
    @SuppressWarnings("unchecked")
    private static List<RealmModel> read(RealmConfiguration configuration) {
        File file = configuration.file;
        try {
            if (!file.exists()) {
                write(configuration, new ArrayList<RealmModel>());
                return new ArrayList<>();
            }
            InputStream in = new FileInputStream(file);
            if (configuration.encryptionKey != null) {
                in = new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, configuration.encryptionKey));
            }
            try (ObjectInputStream objectIn = new ObjectInputStream(in)) {
                return (List<RealmModel>) objectIn.readObject();
            }
        } catch (InvalidClassException e) {
            if (!configuration.deleteRealmIfMigrationNeeded) {
                throw new IllegalStateException("Migration is required for " + file, e);
            }
            file.delete();
            return read(configuration);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot open " + file, e);
        }
    }

    private static void write(RealmConfiguration configuration, List<RealmModel> objects)
            throws IOException, GeneralSecurityException {
        OutputStream out = new FileOutputStream(configuration.file);
        if (configuration.encryptionKey != null) {
            out = new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, configuration.encryptionKey));
        }
        try (ObjectOutputStream objectOut = new ObjectOutputStream(out)) {
            objectOut.writeObject(new ArrayList<>(objects));
        }
    }

    /**
     * AES in CTR mode: key bytes 0-31 are the key, bytes 32-47 the IV.
     */
    private static Cipher cipher(int mode, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(key, 32, 16));
        return cipher;
    }

    static Store storeOf(Object object) {
        synchronized (sStores) {
            for (Store store : sStores.values()) {
                if (store.indexOf(object) >= 0) {
                    return store;
                }
            }
            return null;
        }
    }

    /**
     * When the last open instance of a file closes, its store is dropped and the next open reads
     * the file again.
     */
    @Override
    public void close() {
        synchronized (sStores) {
            if (--mStore.openCount == 0) {
                sStores.remove(mStore.configuration.file);
            }
        }
    }

    /**
     * One write transaction per file at a time; another thread waits here.
     */
    public void beginTransaction() {
        mStore.writeLock.lock();
        mStore.writer = this;
        mStore.snapshot = new ArrayList<>(mStore.objects);
    }

    public void commitTransaction() {
        checkTransaction();
        try {
            write(mStore.configuration, mStore.objects);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot write " + mStore.configuration.file, e);
        } finally {
            endTransaction();
        }
    }

    public void cancelTransaction() {
        checkTransaction();
        mStore.objects.clear();
        mStore.objects.addAll(mStore.snapshot);
        endTransaction();
    }

    public boolean isInTransaction() {
        return mStore.writer == this;
    }

    private void checkTransaction() {
        if (!isInTransaction()) {
            throw new IllegalStateException("Changing a Realm is only allowed in a write transaction");
        }
    }

    private void endTransaction() {
        mStore.writer = null;
        mStore.snapshot = null;
        mStore.writeLock.unlock();
    }

    public void insertOrUpdate(RealmModel object) {
        checkTransaction();
        store(copy(object));
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        checkTransaction();
        for (RealmModel object : objects) {
            store(copy(object));
        }
    }

    /**
     * Returns the stored object: the given one when this Realm already stores it, else a stored
     * copy.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkTransaction();
        if (mStore.indexOf(object) >= 0) {
            return object;
        }
        if (primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException(object.getClass().getName() + " has no primary key");
        }
        E stored = copy(object);
        store(stored);
        return stored;
    }

    /**
     * Replaces the stored object of the same class and primary key value, or appends.
     */
    private void store(RealmModel object) {
        Field key = primaryKey(object.getClass());
        if (key != null) {
            for (int i = 0; i < mStore.objects.size(); i++) {
                RealmModel stored = mStore.objects.get(i);
                if (stored.getClass() == object.getClass() && Objects.equals(value(stored, key), value(object, key))) {
                    mStore.objects.set(i, object);
                    return;
                }
            }
        }
        mStore.objects.add(object);
    }

    public <E extends RealmModel> E copyFromRealm(E object) {
        // Any object is copied here, even one this Realm does not store, unlike Realm, which
        // throws IllegalArgumentException for an unmanaged object.
        return copy(object);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copy(object));
        }
        return copies;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz, mStore.objects);
    }

    /**
     * A detached deep copy, made by a serialisation round trip.
     */
    @SuppressWarnings("unchecked")
    private static <T> T copy(T object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot copy " + object, e);
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        return field(clazz, f -> f.isAnnotationPresent(PrimaryKey.class));
    }

    /**
     * The first field, declared in the class or a superclass, that passes the test; null if none.
     */
    static Field field(Class<?> clazz, Predicate<Field> test) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (test.test(field)) {
                    field.setAccessible(true);
                    return field;
                }
            }
        }
        return null;
    }

    static Object value(Object object, Field field) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

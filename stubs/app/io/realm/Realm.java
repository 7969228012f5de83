// Stand-in for Realm (io.realm): an in-memory object store kept for the life of the process, with
// only the members this app calls. Realm's engine is an Android-only native library, so it cannot
// run on the JVM; see README.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {

    /** Every stored object, by class, in creation order. */
    private static final Map<Class<?>, List<RealmObject>> store = new LinkedHashMap<>();
    /** Every open instance, so a commit can reach all listeners. */
    private static final List<Realm> openInstances = new ArrayList<>();
    /** One writer at a time, across threads. */
    private static final ReentrantLock writeLock = new ReentrantLock();
    /** What the open transaction started from: the class lists and each object's field values. */
    private static Map<Class<?>, List<RealmObject>> storeBefore;
    private static Map<RealmObject, Map<Field, Object>> valuesBefore;

    private final Map<RealmChangeListener<Realm>, Handler> listeners = new LinkedHashMap<>();
    private boolean inTransaction;
    private boolean closed;

    /**
     * Does nothing in this stub, and getDefaultInstance works without it, unlike Realm, whose
     * getDefaultInstance throws IllegalStateException when init was never called.
     */
    public static void init(Context context) {
    }

    /**
     * Returns a new instance on every call, unlike Realm, which hands back one cached,
     * reference-counted instance per thread.
     */
    public static Realm getDefaultInstance() {
        Realm realm = new Realm();
        synchronized (store) {
            openInstances.add(realm);
        }
        return realm;
    }

    /** Empties the store. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        // Clears everything even while instances are open, unlike Realm's deleteRealm, which
        // throws IllegalStateException while any instance of that Realm is open.
        synchronized (store) {
            store.clear();
            openInstances.clear();
        }
        return true;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        // For a class with a @PrimaryKey field this stub stores null as the key, unlike Realm,
        // whose createObject without a key value throws for such a class.
        return createObject(clazz, null);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        // This stub needs no open transaction, unlike Realm, which throws IllegalStateException
        // when an object is created outside a write transaction.
        checkOpen();
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E object = constructor.newInstance();
            for (Field field : fields(clazz)) {
                if (field.getType() == RealmList.class) {
                    field.set(object, new RealmList<>());
                } else if (field.isAnnotationPresent(PrimaryKey.class)) {
                    for (RealmObject other : objects(clazz)) {
                        if (java.util.Objects.equals(field.get(other), primaryKeyValue)) {
                            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
                        }
                    }
                    field.set(object, primaryKeyValue);
                }
            }
            synchronized (store) {
                List<RealmObject> list = store.get(clazz);
                if (list == null) {
                    list = new ArrayList<>();
                    store.put(clazz, list);
                }
                list.add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void beginTransaction() {
        checkOpen();
        writeLock.lock();
        inTransaction = true;
        synchronized (store) {
            storeBefore = new HashMap<>();
            valuesBefore = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : store.entrySet()) {
                storeBefore.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                for (RealmObject object : entry.getValue()) {
                    Map<Field, Object> values = new HashMap<>();
                    for (Field field : fields(object.getClass())) {
                        Object value = get(field, object);
                        values.put(field, value instanceof RealmList ? new ArrayList<>((RealmList<?>) value) : value);
                    }
                    valuesBefore.put(object, values);
                }
            }
        }
    }

    public void commitTransaction() {
        endTransaction();
        List<Realm> instances;
        synchronized (store) {
            instances = new ArrayList<>(openInstances);
        }
        for (final Realm realm : instances) {
            for (final Map.Entry<RealmChangeListener<Realm>, Handler> entry : realm.listenersCopy()) {
                Runnable call = new Runnable() {
                    @Override
                    public void run() {
                        if (!realm.closed && realm.listenersCopy().contains(entry)) {
                            entry.getKey().onChange(realm);
                        }
                    }
                };
                if (entry.getValue() == null) call.run();
                else entry.getValue().post(call);
            }
        }
    }

    /** Puts back every class list, field and list content as they were at beginTransaction. */
    @SuppressWarnings("unchecked")
    public void cancelTransaction() {
        synchronized (store) {
            store.clear();
            store.putAll(storeBefore);
            for (Map.Entry<RealmObject, Map<Field, Object>> entry : valuesBefore.entrySet()) {
                for (Map.Entry<Field, Object> value : entry.getValue().entrySet()) {
                    Object current = get(value.getKey(), entry.getKey());
                    if (current instanceof RealmList) {
                        ((RealmList<Object>) current).clear();
                        ((RealmList<Object>) current).addAll((List<Object>) value.getValue());
                    } else {
                        set(value.getKey(), entry.getKey(), value.getValue());
                    }
                }
            }
        }
        endTransaction();
    }

    private void endTransaction() {
        storeBefore = null;
        valuesBefore = null;
        inTransaction = false;
        writeLock.unlock();
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        Looper looper = Looper.myLooper();
        synchronized (listeners) {
            // On a thread without a Looper this stub stores a null Handler and calls the listener
            // directly on commit, unlike Realm, which throws IllegalStateException there.
            listeners.put(listener, looper == null ? null : new Handler(looper));
        }
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void removeAllChangeListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    private List<Map.Entry<RealmChangeListener<Realm>, Handler>> listenersCopy() {
        synchronized (listeners) {
            return new ArrayList<>(listeners.entrySet());
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** A closed instance can no longer be read or written, as with Realm itself. */
    private void checkOpen() {
        if (closed) throw new IllegalStateException("This Realm instance is closed");
    }

    /** Safe to call again; a transaction left open is cancelled. */
    public void close() {
        if (closed) return;
        if (inTransaction) cancelTransaction();
        closed = true;
        removeAllChangeListeners();
        synchronized (store) {
            openInstances.remove(this);
        }
    }

    static List<RealmObject> objects(Class<?> clazz) {
        synchronized (store) {
            List<RealmObject> list = store.get(clazz);
            return list == null ? new ArrayList<RealmObject>() : new ArrayList<>(list);
        }
    }

    /** Removes the object from the store, from every list that holds it and from every link to it. */
    @SuppressWarnings("unchecked")
    static void delete(RealmObject object) {
        synchronized (store) {
            List<RealmObject> list = store.get(object.getClass());
            if (list != null) list.remove(object);
            for (List<RealmObject> objects : store.values()) {
                for (RealmObject other : objects) {
                    for (Field field : fields(other.getClass())) {
                        Object value = get(field, other);
                        if (value == object) {
                            set(field, other, null);
                        } else if (value instanceof RealmList) {
                            while (((RealmList<Object>) value).remove(object)) ;
                        }
                    }
                }
            }
        }
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) return field;
        }
        throw new IllegalArgumentException("No field '" + name + "' in " + clazz.getSimpleName());
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for Realm (io.realm), part of the in-memory store in Realm.java; see README.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean matches(Object object);
    }

    private final Class<E> clazz;
    private final List<Condition> conditions = new ArrayList<>();
    private Comparator<Object> order;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /** The field may be a dotted path through linked objects, such as "account.id". */
    public RealmQuery<E> equalTo(final String fieldPath, final Object value) {
        conditions.add(new Condition() {
            @Override
            public boolean matches(Object object) {
                // Matches by Objects.equals, so the value must have the field's boxed type: an
                // Integer never matches a long field here, unlike Realm's typed equalTo overloads,
                // which match any integer field.
                return Objects.equals(value(object, fieldPath), value);
            }
        });
        return this;
    }

    /**
     * Only a Date overload here, unlike Realm, which also has numeric lessThan overloads.
     */
    public RealmQuery<E> lessThan(final String fieldPath, final Date value) {
        conditions.add(new Condition() {
            @Override
            public boolean matches(Object object) {
                Date date = (Date) value(object, fieldPath);
                return date != null && date.before(value);
            }
        });
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        order = comparator(fieldName, sortOrder);
        return this;
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        order = comparator(fieldName1, sortOrder1).thenComparing(comparator(fieldName2, sortOrder2));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    @SuppressWarnings("unchecked")
    List<E> run() {
        List<E> found = new ArrayList<>();
        for (RealmObject object : Realm.objects(clazz)) {
            boolean matches = true;
            for (Condition condition : conditions) {
                matches &= condition.matches(object);
            }
            if (matches) found.add((E) object);
        }
        if (order != null) Collections.sort(found, order);
        return found;
    }

    /** Nulls sort first, as the smallest value. */
    @SuppressWarnings("unchecked")
    private static Comparator<Object> comparator(final String fieldName, Sort sortOrder) {
        Comparator<Object> ascending = new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                Comparable<Object> x = (Comparable<Object>) value(a, fieldName);
                Object y = value(b, fieldName);
                if (x == null || y == null) return x == y ? 0 : (x == null ? -1 : 1);
                return x.compareTo(y);
            }
        };
        return sortOrder == Sort.ASCENDING ? ascending : ascending.reversed();
    }

    private static Object value(Object object, String fieldPath) {
        for (String name : fieldPath.split("\\.")) {
            if (object == null) return null;
            object = Realm.get(Realm.field(object.getClass(), name), object);
        }
        return object;
    }
}

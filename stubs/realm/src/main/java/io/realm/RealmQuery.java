// Stand-in for Realm (io.realm.RealmQuery): see stubs/realm in the README.
package io.realm;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Conditions are kept in order with the markers OR, NOT, BEGIN and END. Consecutive conditions
 * are joined by AND, which binds tighter than OR.
 */
public class RealmQuery<E extends RealmModel> {
    private static final Object OR = new Object();
    private static final Object NOT = new Object();
    private static final Object BEGIN = new Object();
    private static final Object END = new Object();

    private final Class<E> mClass;
    private final List<RealmModel> mObjects;
    private final List<Object> mTokens = new ArrayList<>();
    private Comparator<E> mComparator;

    RealmQuery(Class<E> clazz, List<RealmModel> objects) {
        mClass = clazz;
        mObjects = objects;
    }

    public RealmQuery<E> beginGroup() {
        mTokens.add(BEGIN);
        return this;
    }

    public RealmQuery<E> endGroup() {
        mTokens.add(END);
        return this;
    }

    public RealmQuery<E> or() {
        mTokens.add(OR);
        return this;
    }

    public RealmQuery<E> not() {
        mTokens.add(NOT);
        return this;
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, value -> value == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, value -> value != null);
    }

    public RealmQuery<E> isEmpty(String fieldName) {
        return add(fieldName, value -> value != null && length(value) == 0);
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        return add(fieldName, value -> value != null && length(value) != 0);
    }

    public RealmQuery<E> beginsWith(String fieldName, String text, Case casing) {
        return add(fieldName, value -> value != null && fold(value, casing).startsWith(fold(text, casing)));
    }

    public RealmQuery<E> endsWith(String fieldName, String text, Case casing) {
        return add(fieldName, value -> value != null && fold(value, casing).endsWith(fold(text, casing)));
    }

    public RealmQuery<E> contains(String fieldName, String text, Case casing) {
        return add(fieldName, value -> value != null && fold(value, casing).contains(fold(text, casing)));
    }

    public RealmQuery<E> equalTo(String fieldName, String text, Case casing) {
        return add(fieldName, value -> Objects.equals(fold(value, casing), fold(text, casing)));
    }

    public RealmQuery<E> equalTo(String fieldName, Object other) {
        return add(fieldName, value -> same(value, other));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String text, Case casing) {
        return add(fieldName, value -> !Objects.equals(fold(value, casing), fold(text, casing)));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object other) {
        return add(fieldName, value -> !same(value, other));
    }

    public RealmQuery<E> in(String fieldName, String[] texts, Case casing) {
        return add(fieldName, value -> {
            for (String text : texts) {
                if (Objects.equals(fold(value, casing), fold(text, casing))) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> in(String fieldName, Object[] others) {
        return add(fieldName, value -> {
            for (Object other : others) {
                if (same(value, other)) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> greaterThan(String fieldName, Object other) {
        return add(fieldName, value -> value != null && compare(value, other) > 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Object other) {
        return add(fieldName, value -> value != null && compare(value, other) >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Object other) {
        return add(fieldName, value -> value != null && compare(value, other) < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Object other) {
        return add(fieldName, value -> value != null && compare(value, other) <= 0);
    }

    public RealmQuery<E> between(String fieldName, Object from, Object to) {
        return add(fieldName, value -> value != null && compare(value, from) >= 0 && compare(value, to) <= 0);
    }

    /**
     * By the first field, then the next; nulls first when ascending.
     */
    public RealmQuery<E> sort(String[] fieldNames, Sort[] orders) {
        mComparator = (lhs, rhs) -> {
            for (int i = 0; i < fieldNames.length; i++) {
                Object left = value(lhs, fieldNames[i]);
                Object right = value(rhs, fieldNames[i]);
                int result = left == null ? (right == null ? 0 : -1) : right == null ? 1 : compare(left, right);
                if (result != 0) {
                    return orders[i] == Sort.ASCENDING ? result : -result;
                }
            }
            return 0;
        };
        return this;
    }

    public RealmResults<E> findAll() {
        // The matches are copied into a plain list when findAll runs, so later writes to the store
        // never show up in the returned results, unlike Realm, whose query results are live and
        // update as the data changes.
        RealmResults<E> results = new RealmResults<>();
        for (RealmModel object : mObjects) {
            if (mClass.isInstance(object) && matches(mClass.cast(object))) {
                results.add(mClass.cast(object));
            }
        }
        if (mComparator != null) {
            results.sort(mComparator);
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    public long count() {
        return findAll().size();
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        mTokens.add((Predicate<E>) object -> test.test(value(object, fieldName)));
        return this;
    }

    private boolean matches(E object) {
        return or(object, new int[1]);
    }

    private boolean or(E object, int[] at) {
        boolean result = and(object, at);
        while (at[0] < mTokens.size() && mTokens.get(at[0]) == OR) {
            at[0]++;
            result |= and(object, at);
        }
        return result;
    }

    private boolean and(E object, int[] at) {
        boolean result = true;
        while (at[0] < mTokens.size() && mTokens.get(at[0]) != OR && mTokens.get(at[0]) != END) {
            result &= one(object, at);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private boolean one(E object, int[] at) {
        Object token = mTokens.get(at[0]++);
        if (token == NOT) {
            return !one(object, at);
        }
        if (token == BEGIN) {
            boolean result = or(object, at);
            at[0]++;
            return result;
        }
        return ((Predicate<E>) token).test(object);
    }

    private static Object value(Object object, String fieldName) {
        Field field = Realm.field(object.getClass(), f -> f.getName().equals(fieldName));
        if (field == null) {
            throw new IllegalArgumentException("No field " + fieldName + " in " + object.getClass().getName());
        }
        return Realm.value(object, field);
    }

    private static String fold(Object value, Case casing) {
        return value == null || casing == Case.SENSITIVE ? (String) value : value.toString().toLowerCase();
    }

    private static int length(Object value) {
        if (value instanceof String) {
            return ((String) value).length();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).size();
        }
        return value.getClass().isArray() ? Array.getLength(value) : -1;
    }

    /**
     * Numbers by numeric value whatever their boxed type; anything else by equals.
     */
    private static boolean same(Object value, Object other) {
        if (value instanceof Number && other instanceof Number) {
            return compare(value, other) == 0;
        }
        return Objects.equals(value, other);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object value, Object other) {
        if (value instanceof Number && other instanceof Number) {
            return Double.compare(((Number) value).doubleValue(), ((Number) other).doubleValue());
        }
        return ((Comparable) value).compareTo(other);
    }
}

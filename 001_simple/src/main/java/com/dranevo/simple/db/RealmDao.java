/*
 * Implements the base DAO's storage hooks on Realm for one model class: reads, writes, deletes and
 * counts all go to the Realm object the DbSession hands out. Reads turn the generic Query into a
 * RealmQuery by replaying its conditions in list order, add any sorting, and return detached
 * copies. Callers can keep those copies after the Realm closes, and edits to them are not saved
 * until written back. Writes and deletes expect the session to have a write transaction open.
 * After each change the session's change or delete listeners are told which models were touched.
 */
package com.dranevo.simple.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.internal.RealmObjectProxy;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Subclasses fix Model and Key and pass the model class and session through to BaseDao.
 */
public abstract class RealmDao<Model extends RealmModel, Key> extends BaseDao<Model, Key> {

    protected RealmDao(@NonNull Class<Model> modelClass, @NonNull DbSession dbSession) {
        super(modelClass, dbSession);
    }

    /**
     * Casts the session's database object to Realm; a session whose object is not a Realm makes
     * this cast throw ClassCastException.
     */
    private Realm getRealm() {
        return (Realm) getDbSession().getDbObject();
    }

    /**
     * Returns the first row matching the conditions, or null when none match. Sorts in the query
     * are not applied here, so "first" follows Realm's natural order. The match is copied out with
     * copyFromRealm, so the caller gets an unmanaged object.
     */
    @Override
    protected Model dbSelectOne(@Nullable Query query) {
        RealmQuery<Model> realmQuery = getRealm().where(mModelClass);

        setConditions(realmQuery, query);

        Model result = realmQuery.findFirst();

        if (result != null) {
            return getRealm().copyFromRealm(result);
        } else {
            return null;
        }
    }

    /**
     * Passes count 0, which the two-argument form reads as no limit.
     */
    @Override
    protected List<Model> dbSelect(@Nullable Query query) {
        return dbSelect(query, 0);
    }

    /**
     * Runs the query, sorts if asked, copies every match out of Realm and only then trims the list
     * to count.
     */
    @Override
    protected List<Model> dbSelect(@Nullable Query query, int count) {
        RealmQuery<Model> realmQuery = getRealm().where(mModelClass);

        setConditions(realmQuery, query);

        List<Model> results;
        // Sort keys go to Realm in the map's iteration order, so with several keys the first one
        // iterated sets the primary order. A true value means ascending and false means
        // descending.
        if (query != null && query.sorts.size() != 0) {
            String[] sortNames = new String[query.sorts.size()];
            io.realm.Sort[] sortTypes = new io.realm.Sort[query.sorts.size()];

            // One index fills both arrays in step, so each field name lines up with its direction.
            int i = 0;
            for (Map.Entry<String, Boolean> sort : query.sorts.entrySet()) {
                sortNames[i] = sort.getKey();
                sortTypes[i] = sort.getValue() ? io.realm.Sort.ASCENDING : io.realm.Sort.DESCENDING;
                i++;
            }
            // The whole sorted result set is copied before trimming, so even a small count costs a
            // copy of every match.
            results = getRealm().copyFromRealm(realmQuery.sort(sortNames, sortTypes).findAll());
        } else {
            // Without sorts, rows come back in Realm's natural order.
            results = getRealm().copyFromRealm(realmQuery.findAll());
        }

        // A count of 0 means no limit; otherwise the list is cut to at most count items. With 10
        // matches, count 3 yields the first 3 and count 20 yields all 10. A negative count gives a
        // negative end index, and subList throws IndexOutOfBoundsException.
        if (count == 0) {
            return results;
        } else {
            return results.subList(0, Math.min(results.size(), count));
        }
    }

    /**
     * insertOrUpdate must run inside a write transaction, which the session opens. It adds a new
     * row or overwrites the row with the same primary key, and the caller's object stays
     * unmanaged. Listeners then get that same object in a one-element list.
     */
    @Override
    protected void dbInsertOrUpdate(@NonNull Model model) {
        getRealm().insertOrUpdate(model);

        getDbSession().listenChanged(Collections.singletonList(model));
    }

    /**
     * Batch form: one insertOrUpdate call for the whole list, then one change notification
     * carrying the same list.
     */
    @Override
    protected void dbInsertOrUpdate(@NonNull List<Model> models) {
        getRealm().insertOrUpdate(models);

        getDbSession().listenChanged(models);
    }

    /**
     * A managed object (a RealmObjectProxy) is deleted directly. An unmanaged copy, such as one
     * returned by the select methods, is first written with copyToRealmOrUpdate. That call locates
     * the stored row by primary key and returns its managed form, which is then deleted. If no row
     * with that key exists, one is created and deleted in the same step, so the net effect is
     * still no row.
     */
    @Override
    protected void dbDelete(@NonNull Model model) {
        if (model instanceof RealmObjectProxy) {
            RealmObject.deleteFromRealm(model);
        } else {
            RealmObject.deleteFromRealm(getRealm()
                    .copyToRealmOrUpdate(model));
        }

        // Listeners receive the object the caller passed in, not the managed form that was
        // deleted.
        getDbSession().listenDeleted(Collections.singletonList(model));
    }

    /**
     * Applies the same managed or unmanaged choice to each item, then sends a single delete
     * notification for the whole list. An exception partway through stops the loop before any
     * notification is sent.
     */
    @Override
    protected void dbDelete(@NonNull List<Model> models) {
        for (Model model : models) {
            if (model instanceof RealmObjectProxy) {
                RealmObject.deleteFromRealm(model);
            } else {
                RealmObject.deleteFromRealm(getRealm()
                        .copyToRealmOrUpdate(model));
            }
        }

        getDbSession().listenDeleted(models);
    }

    @Override
    protected void dbTruncate() {
        // Managed rows are removed one by one. Deleted-event listeners get detached copies taken
        // before, so the removed items stay readable.
        List<Model> results = getRealm().where(mModelClass).findAll();
        List<Model> models = getRealm().copyFromRealm(results);
        for (Model model : results) {
            RealmObject.deleteFromRealm(model);
        }
        getDbSession().listenDeleted(models);
    }

    /**
     * Counts matches inside Realm without copying any rows. Sorts in the query are ignored because
     * they cannot change a count, and a null query counts every row of the model class.
     */
    @Override
    protected long dbCount(@Nullable Query query) {
        RealmQuery<Model> realmQuery = getRealm().where(mModelClass);
        setConditions(realmQuery, query);
        return realmQuery.count();
    }

    /**
     * Replays the query's conditions one by one in list order. Realm's builder is positional, so
     * order carries meaning: [EQUAL_TO a=1, OR, EQUAL_TO b=2] becomes a == 1 OR b == 2, and a NOT
     * applies to what follows it. A null query adds nothing and leaves the query matching all
     * rows.
     */
    private void setConditions(RealmQuery<Model> realmQuery, Query query) {
        if (query != null) {
            for (Condition condition : query.conditions) {
                setCondition(realmQuery, condition);
            }
        }
    }

    /**
     * Translates one Condition into the matching RealmQuery call, passing field names to Realm
     * unchanged. Only the first value is read, except by IN, which passes the whole array, and
     * BETWEEN, which reads two.
     */
    private void setCondition(RealmQuery<Model> realmQuery, Condition condition) {
        switch (condition.operation) {
            // Group, OR and NOT take no field or value; they only shape how the following
            // predicates combine.
            case BEGIN_GROUP:
                realmQuery.beginGroup();
                break;
            case END_GROUP:
                realmQuery.endGroup();
                break;
            case OR:
                realmQuery.or();
                break;
            case NOT:
                realmQuery.not();
                break;
            case IS_NULL:
                realmQuery.isNull(condition.fieldName);
                break;
            // Null or empty string, wrapped in its own group so that a preceding NOT or a
            // following OR acts on the pair as one predicate.
            case IS_EMPTY:
                realmQuery
                        .beginGroup()
                        .isNull(condition.fieldName)
                        .or()
                        .isEmpty(condition.fieldName)
                        .endGroup();
                break;
            case IS_NOT_NULL:
                realmQuery.isNotNull(condition.fieldName);
                break;
            // Not null and not empty; the two predicates inside the group are joined by Realm's
            // implicit AND.
            case IS_NOT_EMPTY:
                realmQuery
                        .beginGroup()
                        .isNotNull(condition.fieldName)
                        .isNotEmpty(condition.fieldName)
                        .endGroup();
                break;
            // The three text operations need a String first value, and any other type fails the
            // cast with ClassCastException. caseSensitive picks Case.SENSITIVE or
            // Case.INSENSITIVE.
            case BEGINS_WITH:
                // Every case that takes a value rejects a null or empty values array with
                // IllegalArgumentException before reading values[0].
                if (condition.values == null || condition.values.length == 0) {
                    throw new IllegalArgumentException(condition.operation.name()
                            + " operation must have value");
                }
                realmQuery.beginsWith(
                        condition.fieldName,
                        (String) condition.values[0],
                        condition.caseSensitive ? Case.SENSITIVE : Case.INSENSITIVE
                );
                break;
            case ENDS_WITH:
                if (condition.values == null || condition.values.length == 0) {
                    throw new IllegalArgumentException(condition.operation.name()
                            + " operation must have value");
                }
                realmQuery.endsWith(
                        condition.fieldName,
                        (String) condition.values[0],
                        condition.caseSensitive ? Case.SENSITIVE : Case.INSENSITIVE
                );
                break;
            case CONTAINS:
                if (condition.values == null || condition.values.length == 0) {
                    throw new IllegalArgumentException(condition.operation.name()
                            + " operation must have value");
                }
                realmQuery.contains(
                        condition.fieldName,
                        (String) condition.values[0],
                        condition.caseSensitive ? Case.SENSITIVE : Case.INSENSITIVE
                );
                break;
            // Dispatches on the runtime type of the first value to the matching equalTo overload,
            // and only String uses caseSensitive. An unsupported type raises
            // IllegalArgumentException naming the class. A null first value matches no branch, so
            // its getClass() call throws NullPointerException.
            case EQUAL_TO:
                if (condition.values == null || condition.values.length == 0) {
                    throw new IllegalArgumentException(condition.operation.name()
                            + " operation must have value");
                } else if (condition.values[0] instanceof String) {
                    realmQuery.equalTo(condition.fieldName, (String) condition.values[0],
                            condition.caseSensitive ? Case.SENSITIVE : Case.INSENSITIVE
                    );
                } else if (condition.values[0] instanceof Integer) {
                    realmQuery.equalTo(condition.fieldName, (Integer) condition.values[0]);
                } else if (condition.values[0] instanceof Long) {
                    realmQuery.equalTo(condition.fieldName, (Long) condition.values[0]);
                } else if (condition.values[0] instanceof Float) {
                    realmQuery.equalTo(condition.fieldName, (Float) condition.values[0]);
                } else if (condition.values[0] instanceof Double) {
                    realmQuery.equalTo(condition.fieldName, (Double) condition.values[0]);
                } else if (condition.values[0] instanceof Date) {
                    realmQuery.equalTo(condition.fieldName, (Date) condition.values[0]);
                } else if (condition.values[0] instanceof Byte) {
                    realmQuery.equalTo(condition.fieldName, (Byte) condition.values[0]);
                } else if (condition.values[0] instanceof Short) {
                    realmQuery.equalTo(condition.fieldName, (Short) condition.values[0]);
                } else if (condition.values[0] instanceof Boolean) {
                    realmQuery.equalTo(condition.fieldName, (Boolean) condition.values[0]);
                } else {
                    throw new IllegalArgumentException(
                            condition.operation.name()
                                    + " operation is not support this value type "
                                    + condition.values[0].getClass().getCanonicalName()
                    );
                }
                break;
            // Same type dispatch and failure cases as EQUAL_TO, using notEqualTo.
            case NOT_EQUAL_TO:
                if (condition.values == null || condition.values.length == 0) {
                    throw new IllegalArgumentException(condition.operation.name()
                            + " operation must have value");
                } else if (condition.values[0] instanceof String) {
                    realmQuery.notEqualTo(condition.fieldName, (String) condition.values[0],
                            condition.caseSensitive ? Case.SENSITIVE : Case.INSENSITIVE
                    );
                } else if (condition.values[0] instanceof Integer) {
                    realmQuery.notEqualTo(condition.fieldName, (Integer) condition.values[0]);
                } else if (condition.values[0] instanceof Long) {
                    realmQuery.notEqualTo(condition.fieldName, (Long) condition.values[0]);
                } else if (condition.values[0] instanceof Float) {
                    realmQuery.notEqualTo(condition.fieldName, (Float) condition.values[0]);
                } else if (condition.values[0] instanceof Double) {
                    realmQuery.notEqualTo(condition.fieldName, (Double) condition.values[0]);
                } else if (condition.values[0] instanceof Date) {
                    realmQuery.notEqualTo(condition.fieldName, (Date) condition.values[0]);
                } else if (condition.values[0] instanceof Byte) {
                    realmQuery.notEqualTo(condition.fieldName, (Byte) condition.values[0]);
                } else if (condition.values[0] instanceof Short) {
                    realmQuery.notEqualTo(condition.fieldName, (Short) condition.values[0]);
                } else if (condition.values[0] instanceof Boolean) {
                    realmQuery.notEqualTo(condition.fieldName, (Boolean) condition.values[0]);
                } else {
                    throw new IllegalArgumentException(
                            condition.operation.name()
                                    + " operation is not support this value type "
                                    + condition.values[0].getClass().getCanonicalName()
                    );
                }
                break;
            // The type is judged from the first element, but the whole values array is cast, so
            // the cast depends on the array's own component type. Values built as new
            // String[]{"a", "b"} work, while an Object[] holding Strings throws
            // ClassCastException.
            case IN:
                if (condition.values == null || condition.values.length == 0) {
                    throw new IllegalArgumentException(condition.operation.name()
                            + " operation must have value");
                } else if (condition.values[0] instanceof String) {
                    realmQuery.in(
                            condition.fieldName,
                            (String[]) condition.values,
                            condition.caseSensitive ? Case.SENSITIVE : Case.INSENSITIVE
                    );
                } else if (condition.values[0] instanceof Integer) {
                    realmQuery.in(
                            condition.fieldName,
                            (Integer[]) condition.values
                    );
                } else if (condition.values[0] instanceof Long) {
                    realmQuery.in(
                            condition.fieldName,
                            (Long[]) condition.values
                    );
                } else if (condition.values[0] instanceof Float) {
                    realmQuery.in(
                            condition.fieldName,
                            (Float[]) condition.values
                    );
                } else if (condition.values[0] instanceof Double) {
                    realmQuery.in(
                            condition.fieldName,
                            (Double[]) condition.values
                    );
                } else if (condition.values[0] instanceof Date) {
                    realmQuery.in(
                            condition.fieldName,
                            (Date[]) condition.values
                    );
                } else if (condition.values[0] instanceof Byte) {
                    realmQuery.in(
                            condition.fieldName,
                            (Byte[]) condition.values
                    );
                } else if (condition.values[0] instanceof Short) {
                    realmQuery.in(
                            condition.fieldName,
                            (Short[]) condition.values
                    );
                } else if (condition.values[0] instanceof Boolean) {
                    realmQuery.in(
                            condition.fieldName,
                            (Boolean[]) condition.values
                    );
                } else {
                    throw new IllegalArgumentException(
                            condition.operation.name()
                                    + " operation is not support this value type "
                                    + condition.values[0].getClass().getCanonicalName()
                    );
                }
                break;
            // Ordering comparisons accept only Integer, Long, Float, Double and Date. String,
            // Boolean, Byte and Short values fall to the IllegalArgumentException branch.
            case GREATER_THAN:
                if (condition.values == null || condition.values.length == 0) {
                    throw new IllegalArgumentException(condition.operation.name()
                            + " operation must have value");
                } else if (condition.values[0] instanceof Integer) {
                    realmQuery.greaterThan(condition.fieldName, (Integer) condition.values[0]);
                } else if (condition.values[0] instanceof Long) {
                    realmQuery.greaterThan(condition.fieldName, (Long) condition.values[0]);
                } else if (condition.values[0] instanceof Float) {
                    realmQuery.greaterThan(condition.fieldName, (Float) condition.values[0]);
                } else if (condition.values[0] instanceof Double) {
                    realmQuery.greaterThan(condition.fieldName, (Double) condition.values[0]);
                } else if (condition.values[0] instanceof Date) {
                    realmQuery.greaterThan(condition.fieldName, (Date) condition.values[0]);
                } else {
                    throw new IllegalArgumentException(
                            condition.operation.name()
                                    + " operation is not support this value type "
                                    + condition.values[0].getClass().getCanonicalName()
                    );
                }
                break;
            // Same accepted types as GREATER_THAN, using lessThan.
            case LESS_THAN:
                if (condition.values == null || condition.values.length == 0) {
                    throw new IllegalArgumentException(condition.operation.name()
                            + " operation must have value");
                } else if (condition.values[0] instanceof Integer) {
                    realmQuery.lessThan(condition.fieldName, (Integer) condition.values[0]);
                } else if (condition.values[0] instanceof Long) {
                    realmQuery.lessThan(condition.fieldName, (Long) condition.values[0]);
                } else if (condition.values[0] instanceof Float) {
                    realmQuery.lessThan(condition.fieldName, (Float) condition.values[0]);
                } else if (condition.values[0] instanceof Double) {
                    realmQuery.lessThan(condition.fieldName, (Double) condition.values[0]);
                } else if (condition.values[0] instanceof Date) {
                    realmQuery.lessThan(condition.fieldName, (Date) condition.values[0]);
                } else {
                    throw new IllegalArgumentException(
                            condition.operation.name()
                                    + " operation is not support this value type "
                                    + condition.values[0].getClass().getCanonicalName()
                    );
                }
                break;
            // Same accepted types as GREATER_THAN, inclusive of the given value.
            case GREATER_THAN_OR_EQUAL_TO:
                if (condition.values == null || condition.values.length == 0) {
                    throw new IllegalArgumentException(condition.operation.name()
                            + " operation must have value");
                } else if (condition.values[0] instanceof Integer) {
                    realmQuery.greaterThanOrEqualTo(
                            condition.fieldName,
                            (Integer) condition.values[0]
                    );
                } else if (condition.values[0] instanceof Long) {
                    realmQuery.greaterThanOrEqualTo(
                            condition.fieldName,
                            (Long) condition.values[0]
                    );
                } else if (condition.values[0] instanceof Float) {
                    realmQuery.greaterThanOrEqualTo(
                            condition.fieldName,
                            (Float) condition.values[0]
                    );
                } else if (condition.values[0] instanceof Double) {
                    realmQuery.greaterThanOrEqualTo(
                            condition.fieldName,
                            (Double) condition.values[0]
                    );
                } else if (condition.values[0] instanceof Date) {
                    realmQuery.greaterThanOrEqualTo(
                            condition.fieldName,
                            (Date) condition.values[0]
                    );
                } else {
                    throw new IllegalArgumentException(
                            condition.operation.name()
                                    + " operation is not support this value type "
                                    + condition.values[0].getClass().getCanonicalName()
                    );
                }
                break;
            // Same accepted types as GREATER_THAN, inclusive of the given value.
            case LESS_THAN_OR_EQUAL_TO:
                if (condition.values == null || condition.values.length == 0) {
                    throw new IllegalArgumentException(condition.operation.name()
                            + " operation must have value");
                } else if (condition.values[0] instanceof Integer) {
                    realmQuery.lessThanOrEqualTo(condition.fieldName, (Integer) condition.values[0]);
                } else if (condition.values[0] instanceof Long) {
                    realmQuery.lessThanOrEqualTo(condition.fieldName, (Long) condition.values[0]);
                } else if (condition.values[0] instanceof Float) {
                    realmQuery.lessThanOrEqualTo(condition.fieldName, (Float) condition.values[0]);
                } else if (condition.values[0] instanceof Double) {
                    realmQuery.lessThanOrEqualTo(condition.fieldName, (Double) condition.values[0]);
                } else if (condition.values[0] instanceof Date) {
                    realmQuery.lessThanOrEqualTo(condition.fieldName, (Date) condition.values[0]);
                } else {
                    throw new IllegalArgumentException(
                            condition.operation.name()
                                    + " operation is not support this value type "
                                    + condition.values[0].getClass().getCanonicalName()
                    );
                }
                break;
            // Reads values[0] as the lower bound and values[1] as the upper, both cast to the
            // first value's type. Only an empty array is checked, so a one-element array throws
            // ArrayIndexOutOfBoundsException, and a second value of another type throws
            // ClassCastException. Example: values {1, 10} on an Integer field calls between(field,
            // 1, 10).
            case BETWEEN:
                if (condition.values == null || condition.values.length == 0) {
                    throw new IllegalArgumentException(condition.operation.name()
                            + " operation must have value");
                } else if (condition.values[0] instanceof Integer) {
                    realmQuery.between(
                            condition.fieldName,
                            (Integer) condition.values[0],
                            (Integer) condition.values[1]
                    );
                } else if (condition.values[0] instanceof Long) {
                    realmQuery.between(
                            condition.fieldName,
                            (Long) condition.values[0],
                            (Long) condition.values[1]
                    );
                } else if (condition.values[0] instanceof Float) {
                    realmQuery.between(
                            condition.fieldName,
                            (Float) condition.values[0],
                            (Float) condition.values[1]
                    );
                } else if (condition.values[0] instanceof Double) {
                    realmQuery.between(
                            condition.fieldName,
                            (Double) condition.values[0],
                            (Double) condition.values[1]
                    );
                } else if (condition.values[0] instanceof Date) {
                    realmQuery.between(
                            condition.fieldName,
                            (Date) condition.values[0],
                            (Date) condition.values[1]
                    );
                } else {
                    throw new IllegalArgumentException(
                            condition.operation.name()
                                    + " operation is not support this value type "
                                    + condition.values[0].getClass().getCanonicalName()
                    );
                }
                break;
        }
    }
}

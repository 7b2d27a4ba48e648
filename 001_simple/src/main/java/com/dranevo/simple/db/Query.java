/*
 * Builds a database-neutral query as two ordered collections: a flat list of conditions in call
 * order and a map of sort directions. Every method appends and returns this, so calls chain.
 * Grouping, or and not are recorded as marker conditions in the same list rather than as nested
 * structures. Readers in the package walk the list through conditionIterator and read the sort map
 * directly.
 */
package com.dranevo.simple.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Query {
    /**
     * Package-visible so the query's consumer can read it. Nothing here checks that beginGroup and
     * endGroup calls pair up.
     */
    List<Condition> conditions = new ArrayList<>();
    /**
     * Insertion-ordered, so sorts keep the order of their first sort call. Sorting the same field
     * again only changes its direction, not its position.
     */
    Map<String, Boolean> sorts = new LinkedHashMap<>();

    Iterator<Condition> conditionIterator() {
        return conditions.iterator();
    }

    public <T> Query between(String fieldName, T from, T to) {
        conditions.add(new Condition(Condition.Operation.BETWEEN, fieldName, from, to));
        return this;
    }

    public <T> Query equalTo(String fieldName, T value) {
        // A null value turns into an isNull condition, e.g. equalTo("name", null) adds IS_NULL on
        // name.
        if (value != null) {
            conditions.add(new Condition(Condition.Operation.EQUAL_TO, fieldName, value));
            return this;
        } else {
            return isNull(fieldName);
        }
    }

    public Query endsWith(String fieldName, String value) {
        // String values are wrapped in a one-element array, the same shape the in conditions use.
        conditions.add(new Condition(Condition.Operation.ENDS_WITH, fieldName, new String[]{value}));
        return this;
    }

    public Query isNotEmpty(String fieldName) {
        conditions.add(new Condition(Condition.Operation.IS_NOT_EMPTY, fieldName));
        return this;
    }

    public <T> Query notEqualTo(String fieldName, T value) {
        if (value != null) {
            conditions.add(new Condition(Condition.Operation.NOT_EQUAL_TO, fieldName, value));
            return this;
        } else {
            // Null adds an IS_NOT_NULL condition on the field instead.
            return isNotNull(fieldName);
        }
    }

    public <T> Query greaterThan(String fieldName, T value) {
        conditions.add(new Condition(Condition.Operation.GREATER_THAN, fieldName, value));
        return this;
    }

    public Query contains(String fieldName, String value, boolean caseSens) {
        // The case flag is set by chaining on the new condition before it is stored. Overloads
        // without the flag leave the condition's default.
        conditions.add(new Condition(Condition.Operation.CONTAINS, fieldName, new String[]{value}).caseSensitive(caseSens));
        return this;
    }

    public <T> Query lessThan(String fieldName, T value) {
        conditions.add(new Condition(Condition.Operation.LESS_THAN, fieldName, value));
        return this;
    }

    public Query isNotNull(String fieldName) {
        conditions.add(new Condition(Condition.Operation.IS_NOT_NULL, fieldName));
        return this;
    }

    public <T> Query greaterThanOrEqualTo(String fieldName, T value) {
        conditions.add(new Condition(Condition.Operation.GREATER_THAN_OR_EQUAL_TO, fieldName, value));
        return this;
    }

    public <T> Query lessThanOrEqualTo(String fieldName, T value) {
        conditions.add(new Condition(Condition.Operation.LESS_THAN_OR_EQUAL_TO, fieldName, value));
        return this;
    }

    /**
     * A String argument with a flag selects this overload over the generic one, and null still
     * falls back to isNotNull.
     */
    public Query notEqualTo(String fieldName, String value, boolean caseSens) {
        if (value != null) {
            conditions.add(new Condition(Condition.Operation.NOT_EQUAL_TO, fieldName, new String[]{value}).caseSensitive(caseSens));
            return this;
        } else {
            return isNotNull(fieldName);
        }
    }

    /**
     * Only records a marker, and adding the matching endGroup is up to the caller.
     */
    public Query beginGroup() {
        conditions.add(new Condition(Condition.Operation.BEGIN_GROUP));
        return this;
    }

    public Query beginsWith(String fieldName, String value, boolean caseSens) {
        conditions.add(new Condition(Condition.Operation.BEGINS_WITH, fieldName, new String[]{value}).caseSensitive(caseSens));
        return this;
    }

    public Query endGroup() {
        conditions.add(new Condition(Condition.Operation.END_GROUP));
        return this;
    }

    public Query or() {
        conditions.add(new Condition(Condition.Operation.OR));
        return this;
    }

    public Query beginsWith(String fieldName, String value) {
        conditions.add(new Condition(Condition.Operation.BEGINS_WITH, fieldName, new String[]{value}));
        return this;
    }

    public Query not() {
        conditions.add(new Condition(Condition.Operation.NOT));
        return this;
    }

    public Query isNull(String fieldName) {
        conditions.add(new Condition(Condition.Operation.IS_NULL, fieldName));
        return this;
    }

    public Query contains(String fieldName, String value) {
        conditions.add(new Condition(Condition.Operation.CONTAINS, fieldName, new String[]{value}));
        return this;
    }

    public Query isEmpty(String fieldName) {
        conditions.add(new Condition(Condition.Operation.IS_EMPTY, fieldName));
        return this;
    }

    public Query endsWith(String fieldName, String value, boolean caseSens) {
        conditions.add(new Condition(Condition.Operation.ENDS_WITH, fieldName, new String[]{value}).caseSensitive(caseSens));
        return this;
    }

    public Query equalTo(String fieldName, String value, boolean caseSens) {
        if (value != null) {
            conditions.add(new Condition(Condition.Operation.EQUAL_TO, fieldName, new String[]{value}).caseSensitive(caseSens));
            return this;
        } else {
            return isNull(fieldName);
        }
    }

    /**
     * The whole array is passed as the condition's values, and the String overload below adds the
     * case flag.
     */
    public <T> Query in(String fieldName, T[] values) {
        conditions.add(new Condition(Condition.Operation.IN, fieldName, values));
        return this;
    }

    public Query in(String fieldName, String[] values, boolean caseSens) {
        conditions.add(new Condition(Condition.Operation.IN, fieldName, values).caseSensitive(caseSens));
        return this;
    }

    /**
     * Ascending when isAscending is true. Repeated calls for one field keep the last direction.
     */
    public Query sort(String fieldName, boolean isAscending) {
        sorts.put(fieldName, isAscending);
        return this;
    }
}

/*
 * Keeps an in-memory copy of each model class's rows and answers every select, selectOne and count
 * from that copy. Writes go first to the subclass's storage hooks and are then mirrored into
 * memory. Copies live in a static map keyed first by database name and then by model class name.
 * Each copy is a key-to-model map when the model holder reports a key, and otherwise a
 * synchronized list; it is filled once by dbSelect(null) when the first DAO for that pair is
 * built. Filtering walks the query's conditions in order through setConditions and setCondition,
 * and sorting builds a comparator from the query's sort map through setSorts and setSort.
 */
package com.dranevo.simple.db;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dranevo.simple.db.model.ModelField;
import com.dranevo.simple.db.model.ModelHolder;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 最基本从Dao实现类
 */

public abstract class BaseDao<Model, Key> implements Dao<Model>
{
    /**
     * Maps database name to (model class name to cache). The inner value is a Map<Key, Model> for
     * keyed models or a synchronized List<Model> otherwise, and it is cast back on each read. The
     * field is package-visible, so other classes in this package can reach the same caches.
     */
    static final Map<String, Map<String, Object>> sCacheMap = new ConcurrentHashMap<>();
    /**
     * One holder per model class name, shared by every session and DAO of that class.
     */
    private static final Map<String, ModelHolder> sModelHolderMap = new ConcurrentHashMap<>();

    private ModelHolder<Model, Key> mModelHolder;
    /**
     * Exactly one of mModelList and mModelCache is set, chosen by mModelHolder.hasKey(); the other
     * stays null, and every write and find branches on the same test.
     */
    private List<Model> mModelList;
    private Map<Key, Model> mModelCache;
    private DbSession mDbSession;
    protected Class<Model> mModelClass;

    /**
     * Order matters: the holder must exist before initCache checks hasKey, and the session must be
     * set before the caches are looked up by its database name. newModelHolder and, on a cache
     * miss, dbSelect run inside this superclass constructor, before any subclass field
     * initializers have run.
     */
    protected BaseDao(@NonNull Class<Model> modelClass, @NonNull DbSession session)
    {
        this.mModelClass = modelClass;
        mModelHolder = getModelHolder();
        mDbSession = session;
        initCache();
    }

    private void initCache()
    {
        if (mModelHolder.hasKey())
        {
            mModelCache = getModelCache();
        } else
        {
            mModelList = getModelList();
        }
    }

    /**
     * Double-checked lookup: the unlocked get serves the common case, and the second get under the
     * lock keeps two threads from each creating a map for the same name.
     */
    private Map<Key, Model> getModelCache()
    {
        Map<String, Object> dbCacheMap = sCacheMap.get(mDbSession.getDbName());
        if (dbCacheMap == null)
        {
            synchronized (sCacheMap)
            {
                dbCacheMap = sCacheMap.get(mDbSession.getDbName());
                if (dbCacheMap == null)
                {
                    dbCacheMap = new ConcurrentHashMap<>();
                    sCacheMap.put(mDbSession.getDbName(), dbCacheMap);
                }
            }
        }

        Map<Key, Model> modelCache = (Map<Key, Model>) dbCacheMap.get(mModelClass.getName());
        if (modelCache == null)
        {
            synchronized (dbCacheMap)
            {
                modelCache = (Map<Key, Model>) dbCacheMap.get(mModelClass.getName());
                if (modelCache == null)
                {
                    // The full read runs while holding the per-database lock, so other model
                    // classes of the same database wait for it; a null result from the subclass
                    // leaves an empty cache.
                    List<Model> allData = dbSelect(null);
                    modelCache = new ConcurrentHashMap<>();
                    if (allData != null)
                    {
                        for (Model data : allData)
                        {
                            // Rows with equal keys collapse to the last one read, since put
                            // replaces the earlier entry.
                            modelCache.put(mModelHolder.getKeyValue(data), data);
                        }
                    }
                    dbCacheMap.put(mModelClass.getName(), modelCache);
                }

            }
        }

        return modelCache;

    }

    /**
     * Same double-checked creation as getModelCache, but rows are kept in read order in a list,
     * because models without a key can't be indexed.
     */
    @SuppressWarnings("unchecked")
    private List<Model> getModelList()
    {
        Map<String, Object> dbCacheMap = sCacheMap.get(mDbSession.getDbName());
        if (dbCacheMap == null)
        {
            synchronized (sCacheMap)
            {
                dbCacheMap = sCacheMap.get(mDbSession.getDbName());
                if (dbCacheMap == null)
                {
                    dbCacheMap = new ConcurrentHashMap<>();
                    sCacheMap.put(mDbSession.getDbName(), dbCacheMap);
                }
            }
        }

        List<Model> modelList = (List<Model>) dbCacheMap.get(mModelClass.getName());
        if (modelList == null)
        {
            synchronized (dbCacheMap)
            {
                modelList = (List<Model>) dbCacheMap.get(mModelClass.getName());
                if (modelList == null)
                {
                    List<Model> allData = dbSelect(null);
                    modelList = new ArrayList<>();
                    if (allData != null)
                    {
                        modelList.addAll(allData);
                    }
                    // Wrapped as synchronized for single add and remove calls; the finds iterate
                    // over a copy taken under the wrapper's lock.
                    modelList = Collections.synchronizedList(modelList);
                    dbCacheMap.put(mModelClass.getName(), modelList);
                }

            }
        }

        return modelList;
    }

    /**
     * Built at most once per class name, using the same double-checked lock; newModelHolder is
     * called only on the first miss.
     */
    @SuppressWarnings("unchecked")
    private ModelHolder<Model, Key> getModelHolder()
    {
        ModelHolder<Model, Key> modelHolder = sModelHolderMap.get(mModelClass.getName());
        if (modelHolder == null)
        {
            synchronized (sModelHolderMap)
            {
                modelHolder = sModelHolderMap.get(mModelClass.getName());
                if (modelHolder == null)
                {
                    modelHolder = newModelHolder();
                    sModelHolderMap.put(mModelClass.getName(), modelHolder);
                }
            }
        }

        return modelHolder;
    }

    /**
     * Supplies the model's key and field access; called from the constructor only when no holder
     * exists yet for this class name.
     */
    protected abstract ModelHolder<Model, Key> newModelHolder();

    protected DbSession getDbSession()
    {
        return mDbSession;
    }

    /*************************************************
     * QUERY OPERATION
     *************************************************/

    @Override
    public final Model selectOne(@Nullable Query query)
    {
        // Served from memory; this path does not call dbSelectOne.
        return findModelFirst(query);
    }

    protected abstract Model dbSelectOne(@Nullable Query query);

    @Override
    public final List<Model> select(@Nullable Query query)
    {
        // A limit of 0 means no limit in findModelAll.
        return select(query, 0);
    }

    @Override
    public final List<Model> select(@Nullable Query query, int limit)
    {
        return findModelAll(query, limit);
    }

    /**
     * Called here with a null query to load every row into the cache.
     */
    protected abstract List<Model> dbSelect(@Nullable Query query);

    protected abstract List<Model> dbSelect(@Nullable Query query, int limit);

    @Override
    public Model selectOne()
    {
        return selectOne(null);
    }

    @Override
    public List<Model> select()
    {
        return select(null);
    }

    /*************************************************
     * INSERT OR UPDATE OPERATION
     ************************************************/

    @Override
    public final void insertOrUpdate(Model model)
    {
        if (model == null)
        {
            return;
        }

        // Storage is written before memory, so if dbInsertOrUpdate throws, the cache keeps its old
        // state.
        dbInsertOrUpdate(model);

        // 更新内存
        if (mModelHolder.hasKey())
        {
            mModelCache.put(mModelHolder.getKeyValue(model), model);
        } else
        {
            // For keyless models the object is appended, so inserting the same model twice leaves
            // two entries and later finds return both.
            mModelList.add(model);
        }
    }

    protected abstract void dbInsertOrUpdate(@NonNull Model model);

    @Override
    public final void insertOrUpdate(List<Model> modelList)
    {
        if (modelList == null)
        {
            return;
        }

        // The whole list goes to storage in one call before any cache update; if that call throws,
        // no element reaches memory.
        dbInsertOrUpdate(modelList);

        for (Model model : modelList)
        {
            if (mModelHolder.hasKey())
            {
                mModelCache.put(mModelHolder.getKeyValue(model), model);
            } else
            {
                mModelList.add(model);
            }
        }
    }

    protected abstract void dbInsertOrUpdate(@NonNull List<Model> modelList);

    /*************************************************
     * DELETE OPERATION
     *************************************************/

    @Override
    public final void delete(Model model)
    {
        if (model == null)
        {
            return;
        }

        dbDelete(model);

        // 更新内存
        if (mModelHolder.hasKey())
        {
            mModelCache.remove(mModelHolder.getKeyValue(model));
        } else
        {
            // remove drops only the first element equal to model by equals, so a model added twice
            // still remains once.
            mModelList.remove(model);
        }
    }

    protected abstract void dbDelete(@NonNull Model model);

    @Override
    public final void delete(List<Model> modelList)
    {
        if (modelList == null)
        {
            return;
        }

        dbDelete(modelList);

        for (Model model : modelList)
        {
            if (mModelHolder.hasKey())
            {
                mModelCache.remove(mModelHolder.getKeyValue(model));
            } else
            {
                mModelList.remove(model);
            }
        }
    }

    protected abstract void dbDelete(@NonNull List<Model> modelList);

    @Override
    public final void truncate()
    {
        // The cache object is shared through sCacheMap, so clearing it in place empties it for
        // every DAO of the same database and class.
        dbTruncate();
        // 更新内存
        if (mModelHolder.hasKey())
        {
            mModelCache.clear();
        } else
        {
            mModelList.clear();
        }
    }

    protected abstract void dbTruncate();

    @Override
    public long count(@Nullable Query query)
    {
        // Counts matches in memory, copying each through the holder on the way; dbCount is not
        // consulted.
        List<Model> models = findModelAll(query);
        return models == null ? 0 : models.size();
    }

    @Override
    public long count()
    {
        return count(null);
    }

    protected abstract long dbCount(@Nullable Query query);

    /*************************************************
     * BUSINESS
     *************************************************/

    private Model findModelFirst(Query query)
    {
        // With a sort, the first match in sort order; without one, the first in cache iteration
        // order, which for keyed models is not defined.
        if (query != null && query.sorts.size() != 0)
        {
            // All matches are copied and sorted before being trimmed to one, so the cost grows
            // with the number of matches.
            List<Model> models = findModelAll(query, 1);
            return models.isEmpty() ? null : models.get(0);
        }
        // The keyed cache's values view is iterated live; ConcurrentHashMap iterators tolerate
        // concurrent writes without throwing.
        Collection<Model> modelCollection = mModelHolder.hasKey() ? mModelCache.values() : new ArrayList<>(mModelList);
        for (Model model : modelCollection)
        {
            // A null query passes a null iterator, which setConditions treats as matching every
            // model.
            if (setConditions(query == null ? null : query.conditionIterator(), model))
            {
                return mModelHolder.copy(model);
            }
        }

        return null;
    }

    private List<Model> findModelAll(Query query)
    {
        return findModelAll(query, 0);
    }

    private List<Model> findModelAll(Query query, int limit)
    {
        List<Model> modelList = new ArrayList<>();
        Collection<Model> modelCollection = mModelHolder.hasKey() ? mModelCache.values() : new ArrayList<>(mModelList);
        for (Model model : modelCollection)
        {
            if (setConditions(query == null ? null : query.conditionIterator(), model))
            {
                // Each match passes through the holder's copy before it is collected.
                modelList.add(mModelHolder.copy(model));
            }
        }

        Comparator<Model> comparator = setSorts(query == null ? null : query.sorts);
        if (comparator != null)
        {
            // Sorting happens after filtering and before the limit, so a limit keeps the first
            // matches in sort order.
            Collections.sort(modelList, comparator);
        }

        // Example: 10 matches with limit 3 give subList(0, 3), and 2 matches with limit 3 give
        // both. A negative limit makes Math.min negative, and subList then throws.
        return limit == 0 ? modelList : modelList.subList(0, Math.min(modelList.size(), limit));
    }

    /**
     * Returns null when there are no sorts, so the caller skips sorting. Otherwise the comparator
     * tries the entries in the map's iteration order and the first nonzero result decides, so
     * earlier entries take precedence.
     */
    private Comparator<Model> setSorts(final Map<String, Boolean> sorts)
    {
        if (sorts == null || sorts.size() == 0)
        {
            return null;
        }

        return new Comparator<Model>()
        {

            @Override
            public int compare(Model lhs, Model rhs)
            {
                int result = 0;
                for (Map.Entry<String, Boolean> sort : sorts.entrySet())
                {
                    result = setSort(sort, lhs, rhs);
                    if (result != 0)
                    {
                        return result;
                    }
                }
                return result;
            }

        };
    }

    /**
     * Nulls sort before non-null values when ascending: comparing "b" with null gives 1, so null
     * comes first, and a false sort value flips the sign and puts nulls last. Strings compare by
     * char value, or by upper-cased text when this DAO is a RealmDao. Values that match no branch
     * leave the result at 0 and count as equal.
     */
    private int setSort(Map.Entry<String, Boolean> sort, Model lhs, Model rhs)
    {
        int result = 0;
        ModelField<Model, ?> field = mModelHolder.getField(sort.getKey());
        Object value1 = field.getFieldValue(lhs);
        Object value2 = field.getFieldValue(rhs);
        if (value1 == null && value2 == null)
        {
            return 0;
        } else if (value1 != null && value2 == null)
        {
            return 1;
        } else if (value1 == null)
        {
            return -1;
        } else if (value1 instanceof String)
        {
            if (this instanceof RealmDao)
            {
                result = ((String) value1).toUpperCase().compareTo(((String) value2).toUpperCase());
            } else
            {
                result = ((String) value1).compareTo(((String) value2));
            }
        } else if (value1 instanceof Comparable)
        {
            // compareTo receives value2 unchecked, so both fields must hold mutually comparable
            // types, or the call throws ClassCastException.
            result = ((Comparable) value1).compareTo(value2);
        } else if (value1.getClass() == int.class)
        {
            result = ((int) value1 - (int) value2);
        } else if (value1.getClass() == byte.class)
        {
            result = ((byte) value1 - (byte) value2);
        } else if (value1.getClass() == short.class)
        {
            result = ((short) value1 - (short) value2);
        } else if (value1.getClass() == char.class)
        {
            result = ((char) value1 - (char) value2);
        } else if (value1.getClass() == float.class)
        {
            result = (float) value1 > (float) value2 ? 1 : ((float) value1 < (float) value2 ? -1 : 0);
        } else if (value1.getClass() == double.class)
        {
            result = (double) value1 > (double) value2 ? 1 : ((double) value1 < (double) value2 ? -1 : 0);
        } else if (value1.getClass() == long.class)
        {
            result = (long) value1 > (long) value2 ? 1 : ((long) value1 < (long) value2 ? -1 : 0);
        }
        // A true value keeps ascending order and false reverses it.
        return sort.getValue() ? result : -result;
    }

    // 依次判断条件，OR、NOT 作用于其后的条件，BEGIN_GROUP 到 END_GROUP 之间递归求值
    private boolean setConditions(Iterator<Condition> iterator, Model model)
    {
        // A null iterator, which comes from a null query, matches every model.
        if (iterator == null)
        {
            return true;
        }

        // Starts true, so an empty condition list matches and the first ANDed result decides
        // alone.
        boolean totalResult = true;
        Stack<Condition.Operation> operationStack = new Stack<>();
        while (iterator.hasNext())
        {
            Condition condition = iterator.next();
            boolean result;
            boolean endStatement;
            switch (condition.operation)
            {
                // Closes a group begun by BEGIN_GROUP and hands its value back to the caller,
                // which shares the same iterator. At the top level it ends evaluation and ignores
                // any remaining conditions.
                case END_GROUP:
                    return totalResult;

                case OR:
                    operationStack.clear();
                    break;

                case NOT:
                    // NOT is only recorded: the break leads to the push after the switch, and the
                    // next condition or group gets negated.
                    break;

                case BEGIN_GROUP:
                    // The recursion reads conditions from the shared iterator up to the matching
                    // END_GROUP, so the outer loop resumes after it. The group's value then takes
                    // pending NOT and OR like a single condition.
                    result = setConditions(iterator, model);
                    endStatement = false;
                    // The stack is drained so that pending operations apply to this one result
                    // only.
                    if (operationStack.size() > 0)
                    {
                        while (!operationStack.empty())
                        {
                            switch (operationStack.pop())
                            {
                                case NOT:
                                    result = !result;
                                    break;

                                case OR:
                                    totalResult |= result;
                                    endStatement = true;
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                    if (!endStatement)
                    {
                        totalResult &= result;
                    }
                    // continue skips the push, which keeps condition results off the operation
                    // stack.
                    continue;

                default:
                    result = setCondition(condition, model);
                    endStatement = false;
                    if (operationStack.size() > 0)
                    {
                        while (!operationStack.empty())
                        {
                            switch (operationStack.pop())
                            {
                                case NOT:
                                    result = !result;
                                    break;

                                case OR:
                                    totalResult |= result;
                                    endStatement = true;
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                    if (!endStatement)
                    {
                        totalResult &= result;
                    }
                    continue;
            }

            // Reached only by OR and NOT, whose cases break instead of returning or continuing.
            operationStack.push(condition.operation);
        }

        // A trailing OR or NOT with nothing after it has no effect.
        return totalResult;
    }

    // 判断单个条件是否满足
    private boolean setCondition(Condition condition, Model model)
    {

        switch (condition.operation)
        {
            case BEGINS_WITH:
                ModelField field = mModelHolder.getField(condition.fieldName);
                String value = (String) field.getFieldValue(model);
                // A null or empty field never matches, even for an empty pattern: "" begins with
                // "" gives false here.
                if (!TextUtils.isEmpty(value))
                {
                    // Case-insensitive matching lower-cases both sides with the default locale.
                    return condition.caseSensitive
                            ? value.startsWith((String) condition.values[0])
                            : value.toLowerCase().startsWith(((String) condition.values[0]).toLowerCase());
                }
                return false;

            case ENDS_WITH:
                field = mModelHolder.getField(condition.fieldName);
                value = (String) field.getFieldValue(model);
                if (!TextUtils.isEmpty(value))
                {
                    return condition.caseSensitive
                            ? value.endsWith((String) condition.values[0])
                            : value.toLowerCase().endsWith(((String) condition.values[0]).toLowerCase());
                }
                return false;

            case CONTAINS:
                field = mModelHolder.getField(condition.fieldName);
                value = (String) field.getFieldValue(model);
                if (!TextUtils.isEmpty(value))
                {
                    return condition.caseSensitive
                            ? value.contains((String) condition.values[0])
                            : value.toLowerCase().contains(((String) condition.values[0]).toLowerCase());
                }
                return false;

            case EQUAL_TO:
                field = mModelHolder.getField(condition.fieldName);
                // The case-insensitive branch applies only when the first value is a String;
                // equalsIgnoreCase returns false for a null field value.
                if (condition.values[0] instanceof String && !condition.caseSensitive)
                {
                    return ((String) condition.values[0]).equalsIgnoreCase((String) field.getFieldValue(model));
                } else
                {
                    // Relies on the boxed value's equals, so the types must match: an Integer 5
                    // does not equal a Long field holding 5.
                    return condition.values[0].equals(field.getFieldValue(model));
                }

            case NOT_EQUAL_TO:
                field = mModelHolder.getField(condition.fieldName);
                if (condition.values[0] instanceof String && !condition.caseSensitive)
                {
                    return !((String) condition.values[0]).equalsIgnoreCase((String) field.getFieldValue(model));
                } else
                {
                    // A null field value counts as not equal here.
                    return !condition.values[0].equals(field.getFieldValue(model));
                }
            case IN:
                field = mModelHolder.getField(condition.fieldName);
                if (condition.values[0] instanceof String && !condition.caseSensitive)
                {
                    // The cast needs values to be a String[] at run time, as it is when the
                    // varargs constructor receives only Strings; the first match returns true at
                    // once.
                    for (String caseValue : (String[]) condition.values)
                    {
                        if (caseValue.equalsIgnoreCase((String) field.getFieldValue(model)))
                        {
                            return true;
                        }
                    }
                    return false;
                } else
                {
                    // Compares every value with the field until one matches; if none matches the
                    // result is false.
                    for (Object caseValue : condition.values)
                    {
                        if (caseValue.equals(field.getFieldValue(model)))
                        {
                            return true;
                        }
                    }
                    return false;
                }

            case GREATER_THAN:
                field = mModelHolder.getField(condition.fieldName);
                if (field.getFieldValue(model) == null)
                {
                    return false;
                }
                // A null field value, and values other than Integer, Long, Float, Double or Date,
                // never match.
                if (condition.values[0] instanceof Integer)
                {
                    // The first value picks the type and the field is cast to it, so a Long field
                    // compared with an Integer value throws ClassCastException.
                    return ((Integer) field.getFieldValue(model)).compareTo((Integer) condition.values[0]) > 0;
                } else if (condition.values[0] instanceof Long)
                {
                    return ((Long) field.getFieldValue(model)).compareTo((Long) condition.values[0]) > 0;
                } else if (condition.values[0] instanceof Float)
                {
                    return ((Float) field.getFieldValue(model)).compareTo((Float) condition.values[0]) > 0;
                } else if (condition.values[0] instanceof Double)
                {
                    return ((Double) field.getFieldValue(model)).compareTo((Double) condition.values[0]) > 0;
                } else if (condition.values[0] instanceof Date)
                {
                    return ((Date) field.getFieldValue(model)).compareTo((Date) condition.values[0]) > 0;
                }
                return false;

            case LESS_THAN:
                field = mModelHolder.getField(condition.fieldName);
                if (field.getFieldValue(model) == null)
                {
                    return false;
                }

                // Same type dispatch as GREATER_THAN, keeping only fields strictly smaller than
                // the value.
                if (condition.values[0] instanceof Integer)
                {
                    return ((Integer) field.getFieldValue(model)).compareTo((Integer) condition.values[0]) < 0;
                } else if (condition.values[0] instanceof Long)
                {
                    return ((Long) field.getFieldValue(model)).compareTo((Long) condition.values[0]) < 0;
                } else if (condition.values[0] instanceof Float)
                {
                    return ((Float) field.getFieldValue(model)).compareTo((Float) condition.values[0]) < 0;
                } else if (condition.values[0] instanceof Double)
                {
                    return ((Double) field.getFieldValue(model)).compareTo((Double) condition.values[0]) < 0;
                } else if (condition.values[0] instanceof Date)
                {
                    return ((Date) field.getFieldValue(model)).compareTo((Date) condition.values[0]) < 0;
                }
                return false;

            case GREATER_THAN_OR_EQUAL_TO:
                field = mModelHolder.getField(condition.fieldName);
                if (field.getFieldValue(model) == null)
                {
                    return false;
                }
                if (condition.values[0] instanceof Integer)
                {
                    return ((Integer) field.getFieldValue(model)).compareTo((Integer) condition.values[0]) >= 0;
                } else if (condition.values[0] instanceof Long)
                {
                    return ((Long) field.getFieldValue(model)).compareTo((Long) condition.values[0]) >= 0;
                } else if (condition.values[0] instanceof Float)
                {
                    return ((Float) field.getFieldValue(model)).compareTo((Float) condition.values[0]) >= 0;
                } else if (condition.values[0] instanceof Double)
                {
                    return ((Double) field.getFieldValue(model)).compareTo((Double) condition.values[0]) >= 0;
                } else if (condition.values[0] instanceof Date)
                {
                    return ((Date) field.getFieldValue(model)).compareTo((Date) condition.values[0]) >= 0;
                }
                return false;

            case LESS_THAN_OR_EQUAL_TO:
                field = mModelHolder.getField(condition.fieldName);
                if (field.getFieldValue(model) == null)
                {
                    return false;
                }
                if (condition.values[0] instanceof Integer)
                {
                    return ((Integer) field.getFieldValue(model)).compareTo((Integer) condition.values[0]) <= 0;
                } else if (condition.values[0] instanceof Long)
                {
                    return ((Long) field.getFieldValue(model)).compareTo((Long) condition.values[0]) <= 0;
                } else if (condition.values[0] instanceof Float)
                {
                    return ((Float) field.getFieldValue(model)).compareTo((Float) condition.values[0]) <= 0;
                } else if (condition.values[0] instanceof Double)
                {
                    return ((Double) field.getFieldValue(model)).compareTo((Double) condition.values[0]) <= 0;
                } else if (condition.values[0] instanceof Date)
                {
                    return ((Date) field.getFieldValue(model)).compareTo((Date) condition.values[0]) <= 0;
                }
                return false;

            case BETWEEN:
                field = mModelHolder.getField(condition.fieldName);
                if (field.getFieldValue(model) == null)
                {
                    return false;
                }
                // Both bounds are inclusive and values[1] is the upper one: with bounds 1 and 5, a
                // field of 5 matches and 6 does not. A lower bound above the upper bound matches
                // nothing.
                if (condition.values[0] instanceof Integer)
                {
                    return ((Integer) field.getFieldValue(model)).compareTo((Integer) condition.values[0]) >= 0
                            && ((Integer) field.getFieldValue(model)).compareTo((Integer) condition.values[1]) <= 0;
                } else if (condition.values[0] instanceof Long)
                {
                    return ((Long) field.getFieldValue(model)).compareTo((Long) condition.values[0]) >= 0
                            && ((Long) field.getFieldValue(model)).compareTo((Long) condition.values[1]) <= 0;
                } else if (condition.values[0] instanceof Float)
                {
                    return ((Float) field.getFieldValue(model)).compareTo((Float) condition.values[0]) >= 0
                            && ((Float) field.getFieldValue(model)).compareTo((Float) condition.values[1]) <= 0;
                } else if (condition.values[0] instanceof Double)
                {
                    return ((Double) field.getFieldValue(model)).compareTo((Double) condition.values[0]) >= 0
                            && ((Double) field.getFieldValue(model)).compareTo((Double) condition.values[1]) <= 0;
                } else if (condition.values[0] instanceof Date)
                {
                    return ((Date) field.getFieldValue(model)).compareTo((Date) condition.values[0]) >= 0
                            && ((Date) field.getFieldValue(model)).compareTo((Date) condition.values[1]) <= 0;
                }
                return false;

            case IS_NULL:
                field = mModelHolder.getField(condition.fieldName);
                return field.getFieldValue(model) == null;

            case IS_NOT_NULL:
                field = mModelHolder.getField(condition.fieldName);
                return field.getFieldValue(model) != null;

            case IS_EMPTY:
                field = mModelHolder.getField(condition.fieldName);
                // Null, "", a zero-length array and an empty Collection count as empty; any other
                // type, such as an Integer 0, does not.
                Object fieldValue = field.getFieldValue(model);
                if (fieldValue == null)
                {
                    return true;
                } else if (fieldValue instanceof String)
                {
                    return ((String) fieldValue).isEmpty();
                } else if (fieldValue.getClass().isArray())
                {
                    return Array.getLength(fieldValue) == 0;
                } else if (fieldValue instanceof Collection)
                {
                    return ((Collection) fieldValue).size() == 0;
                }

                return false;

            case IS_NOT_EMPTY:
                field = mModelHolder.getField(condition.fieldName);
                fieldValue = field.getFieldValue(model);
                if (fieldValue == null)
                {
                    return false;
                } else if (fieldValue instanceof String)
                {
                    return !((String) fieldValue).isEmpty();
                } else if (fieldValue.getClass().isArray())
                {
                    return Array.getLength(fieldValue) > 0;
                } else if (fieldValue instanceof Collection)
                {
                    return ((Collection) fieldValue).size() > 0;
                }
                // Types other than String, array or Collection also give false here, so such a
                // field is neither empty nor not empty.
                return false;

            // setConditions handles NOT, OR and the group markers itself and never passes them
            // here; any such value gives false.
            case NOT:
            case BEGIN_GROUP:
            case END_GROUP:
            default:
                return false;
        }
    }

}

/*
 * Backs models that live only in memory. Every storage hook of BaseDao is a no-op, so writes touch
 * only the shared cache. dbSelect returns null, which BaseDao turns into an empty cache when the
 * first DAO for a database and model class is built.
 */
package com.dranevo.simple.db;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public abstract class CacheDao<Model, Key> extends BaseDao<Model, Key>
{
    protected CacheDao(@NonNull Class<Model> modelClass, @NonNull DbSession session)
    {
        super(modelClass, session);
    }

    @Override
    protected Model dbSelectOne(@NonNull Query query)
    {
        return null;
    }

    @Override
    protected List<Model> dbSelect(@NonNull Query query)
    {
        return dbSelect(query, 0);
    }

    @Override
    protected List<Model> dbSelect(@NonNull Query query, int limit)
    {
        return null;
    }

    @Override
    protected void dbInsertOrUpdate(@NonNull Model model)
    {

    }

    @Override
    protected void dbInsertOrUpdate(@NonNull List<Model> modelList)
    {

    }

    @Override
    protected void dbDelete(@NonNull Model model)
    {

    }

    @Override
    protected void dbDelete(@NonNull List<Model> modelList)
    {

    }

    @Override
    protected void dbTruncate()
    {

    }

    @Override
    protected long dbCount(@Nullable Query query)
    {
        // BaseDao's count reads memory and does not use this value.
        return 0;
    }
}

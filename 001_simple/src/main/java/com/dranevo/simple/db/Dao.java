/*
 * Declares the select, write, delete and count operations of a DAO over one model type; in BaseDao
 * the no-argument forms pass a null query, which matches everything.
 */
package com.dranevo.simple.db;

import androidx.annotation.Nullable;

import java.util.List;

public interface Dao<Model> {
    Model selectOne(@Nullable Query query);

    List<Model> select(@Nullable Query query);

    List<Model> select(@Nullable Query query, int limit);

    Model selectOne();

    List<Model> select();

    void insertOrUpdate(Model model);

    void insertOrUpdate(List<Model> modelList);

    void delete(Model model);

    void delete(List<Model> modelList);

    void truncate();

    long count(@Nullable Query query);

    long count();
}

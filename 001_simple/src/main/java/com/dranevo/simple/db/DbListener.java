/*
 * Receives batches of changed or deleted model objects, delivered when a session commits.
 */
package com.dranevo.simple.db;

import java.util.List;

public interface DbListener<T> {
    void onChanged(List<T> datas);

    void onDeleted(List<T> datas);
}

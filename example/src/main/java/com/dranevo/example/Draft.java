package com.dranevo.example;

import com.dranevo.simple.compiler.annotations.CacheOnly;
import com.dranevo.simple.compiler.annotations.ModelKey;

/**
 * An item being edited: kept in memory only.
 */
@CacheOnly
public class Draft {
    /**
     * The cache keys drafts by this id. Inserting an existing id replaces that draft.
     */
    @ModelKey
    public String id;

    public String text;
}

/*
 * Describes a model type through a name-to-field map and an optional key field, both filled by
 * subclasses, which also define how a model is copied.
 */
package com.dranevo.simple.db.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class ModelHolder<Model, Key> {
    protected ModelField<Model, Key> keyField;
    protected Map<String, ModelField> fields = new HashMap<>();

    /**
     * Returns null when no key field is set, so callers can check hasKey first.
     */
    public Key getKeyValue(Model model) {
        if (keyField != null) {
            return keyField.getFieldValue(model);
        }
        return null;
    }

    public boolean hasKey() {
        return keyField != null;
    }

    public ModelField<Model, Key> getKeyField() {
        return keyField;
    }

    public <T> ModelField<Model, T> getField(String fieldName) {
        return fields.get(fieldName);
    }

    public Collection<ModelField> getFields() {
        return fields.values();
    }

    public abstract Model copy(Model model);
}

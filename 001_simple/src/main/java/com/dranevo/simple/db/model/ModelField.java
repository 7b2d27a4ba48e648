/*
 * Names one field of a model and declares how subclasses read and write its value on a given model
 * object.
 */
package com.dranevo.simple.db.model;

public abstract class ModelField<Model, Type> {
    private String fieldName;

    public ModelField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public abstract Type getFieldValue(Model model);

    public abstract void setFieldValue(Model model, Type value);
}

/*
 * Builds the source of a DAO class for one model type, keyed either by @PrimaryKey for Realm
 * models or by @ModelKey for cache-only models. The constructor scans the model's members once.
 * Fields that are not static, not transient and not marked @Ignore become Field entries, and
 * methods are matched to those fields as getters or setters by name and signature. brewJava writes
 * the package, the imports from emitImport, and a class extending the chosen base DAO; its
 * newModelHolder returns an anonymous ModelHolder that registers one ModelField per field and
 * copies models field by field. emitImport removes private fields that lack an accessor pair, so
 * it must run before the field loops, and brewJava calls it first. tabCount is shared indentation
 * state that each emit method returns to the level it found.
 */
package com.dranevo.simple.compiler;

import com.dranevo.simple.compiler.annotations.ModelKey;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.NoType;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

class ModelClass {
    /**
     * One indent level; setTab writes tabCount of these.
     */
    static final String TAB = "    ";

    /**
     * Picks the base DAO class name and session name written into the generated text, and the
     * annotation that marks the key field.
     */
    enum Type {
        REALM("RealmDao", "RealmSession", PrimaryKey.class),
        CACHE_ONLY("CacheDao", "CacheSession", ModelKey.class);

        String daoName;
        String sessionName;
        Class keyAnnotation;

        Type(String dao, String session, Class key) {
            daoName = dao;
            sessionName = session;
            keyAnnotation = key;
        }
    }

    /**
     * One persisted field of the model. getter and setter stay null when no method matches.
     */
    class Field {
        String name;
        boolean isKey;
        ProcessClass clazz;
        boolean isPrivate;
        String getter;
        String setter;

        Field(String name, ProcessClass clazz, boolean isKey) {
            this.name = name;
            this.isKey = isKey;
            this.clazz = clazz;
        }
    }

    Type type;
    String packageName;
    String modelDaoClassName;
    ProcessClass modelClass;
    /**
     * Stays null when no field carries the key annotation, and brewJava then writes Void as the
     * key type argument; with several annotated fields the last one seen is kept.
     */
    private Field keyField;
    private List<Field> modelFields = new ArrayList<>();

    /**
     * Current indent depth for setTab; raised and lowered in pairs, so it is back to zero after
     * brewJava.
     */
    int tabCount;

    private ProcessingEnvironment processingEnv;
    private Types typeUtils;


    private Elements elementUtils;

    ModelClass(ProcessingEnvironment processingEnv, TypeElement modelTypeElement, Type type) {
        this.type = type;
        this.processingEnv = processingEnv;
        typeUtils = processingEnv.getTypeUtils();
        elementUtils = processingEnv.getElementUtils();
        // Loads the model with loadMethod true, so its @Method methods are wrapped too; the DAO
        // name drops type arguments, e.g. model com.x.User gives UserDao in com.x.
        modelClass = new ProcessClass(processingEnv, modelTypeElement.asType(), true);
        this.packageName = modelClass.packageName;
        this.modelDaoClassName = modelClass.className(false, false) + "Dao";

        List<? extends Element> memberElements = modelClass.typeElement.getEnclosedElements();
        for (Element memberElement : memberElements) {

            if (memberElement.getKind() == ElementKind.FIELD) {
                // Static, transient and @Ignore fields get no ModelField and no copy step.
                if (memberElement.getAnnotation(Ignore.class) != null ||
                        memberElement.getModifiers().contains(Modifier.TRANSIENT) ||
                        memberElement.getModifiers().contains(Modifier.STATIC))
                    continue;
                // isKey uses the key annotation of this DAO kind only, so a @PrimaryKey on a
                // cache-only model does not mark the key.
                Field field = new Field(memberElement.getSimpleName().toString(),
                        new ProcessClass(processingEnv, memberElement.asType(), false),
                        memberElement.getAnnotation(type.keyAnnotation) != null);
                field.isPrivate = memberElement.getModifiers().contains(Modifier.PRIVATE);
                if (memberElement.getAnnotation(type.keyAnnotation) != null) {
                    keyField = field;
                }
                modelFields.add(field);
            }

            // getter lookup: no parameters, returns the field's type
            if (memberElement.getKind() == ElementKind.METHOD) {
                ExecutableElement executableElement = (ExecutableElement) memberElement;
                String methodName = executableElement.getSimpleName().toString();
                // Only fields already added earlier in the member list can match, and the return
                // type must be the field's exact type; names are tried as get, is, then the bare
                // name, e.g. boolean field active matches getActive(), isActive() or active().
                for (Field field : modelFields) {
                    if (executableElement.getParameters().size() > 0) continue;
                    if (!typeUtils.isSameType(executableElement.getReturnType(), field.clazz.typeMirror)) continue;
                    if (methodName.equals("get" + toUpperCaseFirst(field.name))) {
                        field.getter = methodName;
                        break;
                    }
                    if (methodName.equals("is" + toUpperCaseFirst(field.name))) {
                        field.getter = methodName;
                        break;
                    }
                    if (methodName.equals(field.name)) {
                        field.getter = methodName;
                        break;
                    }
                }
            }

            // setter lookup: one parameter, returns void
            if (memberElement.getKind() == ElementKind.METHOD) {
                ExecutableElement executableElement = (ExecutableElement) memberElement;
                String methodName = executableElement.getSimpleName().toString();
                for (Field field : modelFields) {
                    if (executableElement.getParameters().size() != 1) continue;
                    if (!(executableElement.getReturnType() instanceof NoType)) continue;
                    if (methodName.equals("set" + toUpperCaseFirst(field.name))) {
                        field.setter = methodName;
                        break;
                    }
                    // For a field starting with is, that prefix is dropped once, so field isActive
                    // accepts setActive besides setIsActive.
                    if (field.name.startsWith("is")) {
                        if (methodName.equals("set" + field.name.replaceFirst("is", ""))) {
                            field.setter = methodName;
                            break;
                        }
                    }
                }
            }
        }
    }

    String getModelDaoClassName() {
        return packageName + '.' + modelDaoClassName;
    }

    String emitImport() {
        StringBuilder builder = new StringBuilder();

        // A set, so a type used by several fields is imported once; its iteration order sets the
        // order of the import lines.
        Set<String> importSet = new HashSet<>();

        importSet.add("com.dranevo.simple.db.model.ModelField");
        importSet.add("com.dranevo.simple.db.model.ModelHolder");
        importSet.add("com.dranevo.simple.db." + type.daoName);
        importSet.add("com.dranevo.simple.db.DbSession");

        List<ProcessClass> result = new ArrayList<>();

        if (modelClass != null) {
            result.addAll(modelClass.getAllClass());
        }

        // private fields without both a getter and a setter are dropped from the generated model
        Iterator<Field> iterator = modelFields.iterator();
        while (iterator.hasNext()) {
            Field field = iterator.next();
            if (field.isPrivate) {
                if (field.getter == null || field.setter == null) {
                    // This removal changes modelFields for the field loops in brewJava, so no
                    // generated line calls an accessor the model lacks.
                    iterator.remove();
                    continue;
                }
            }
            // Adds the field type with its type arguments and boxed type, e.g. a List<Item> field
            // adds java.util.List and the Item class.
            result.addAll(field.clazz.getAllClass());
        }

        for (ProcessClass processClass : result) {
            // Primitives and type variables have a null package and need no import; types in the
            // same package or in java.lang are visible without one.
            if (processClass.packageName != null) {
                if (!processClass.packageName.equals(packageName) && !processClass.packageName.equals("java.lang")) {
                    importSet.add(processClass.importString());
                }
            }
        }

        for (String value : importSet) {
            // Array types are imported by their element type, e.g. "com.x.Item[][]" becomes
            // "com.x.Item".
            while (value.endsWith("[]")) value = value.substring(0, value.length() - 2);
            builder.append("import ").append(value).append(";\n");
        }

        return builder.toString();
    }

    /**
     * Emits an anonymous ModelField subclass for one field, typed by the model and the boxed field
     * type, e.g. int field count gives ModelField<User, Integer>("count"). A non-private field is
     * read and written directly as model.count and model.count = value, and a private one through
     * its getter and setter. The first line gets no indent because the caller writes it after
     * "field = ".
     */
    String emitModelField(Field field) {
        StringBuilder builder = new StringBuilder();

        builder.append("new ModelField<")
                .append(modelClass.className(false, true))
                .append(", ")
                .append(field.clazz.className(true, true))
                .append(">(\"")
                .append(field.name)
                .append("\") {\n");

        ++tabCount;

        setTab(builder).append("@Override\n");
        setTab(builder).append("public ").append(field.clazz.className(true, true)).append(" getFieldValue(")
                .append(modelClass.className(false, true))
                .append(" model) {\n");

        ++tabCount;
        setTab(builder).append("return model.").append(field.isPrivate ? field.getter + "()" : field.name).append(";\n");
        --tabCount;

        setTab(builder).append("}\n\n");

        setTab(builder).append("@Override\n");
        setTab(builder).append("public void setFieldValue(").append(modelClass.className(false, true)).append(" model, ")
                .append(field.clazz.className(true, true))
                .append(" value) {\n");
        ++tabCount;

        setTab(builder).append("model.").append(field.isPrivate ? field.setter + "(value)" : field.name + " = value").append(";\n");
        --tabCount;
        setTab(builder).append("}\n");
        // Back to the caller's depth, so the closing brace lines up with the line that opened the
        // expression.
        --tabCount;
        setTab(builder).append("}");
        return builder.toString();
    }

    String brewJava() {
        StringBuilder builder = new StringBuilder();
        builder.append("package ").append(packageName).append(";\n\n");

        // Must come before the field loops below, since emitImport drops private fields without
        // both accessors.
        builder.append(emitImport()).append('\n');

        builder.append("public class ")
                .append(modelDaoClassName)
                .append(" extends ").append(type.daoName)
                .append("<")
                .append(modelClass.className(false, true))
                .append(", ")
                .append(keyField == null ? "Void" : keyField.clazz.className(true, true))
                .append("> {\n\n");

        ++tabCount;

        setTab(builder).append("public ")
                .append(modelDaoClassName)
                .append("(").append(type.sessionName ==null ? "" :"DbSession session").append(") {\n");
        ++tabCount;

        // The class literal uses the name without type arguments, which a Java class literal
        // cannot carry.
        setTab(builder)
                .append("super(")
                .append(modelClass.className(false, false))
                .append(".class")
                .append(type.sessionName ==null ? "" : ", session")
                .append(");\n");


        --tabCount;
        setTab(builder).append("}\n\n");

        setTab(builder).append("@Override\n");

        // The key type argument is the boxed key field type, e.g. Long for a long key, or Void
        // when no key field was found.
        setTab(builder).append("protected ModelHolder<")
                .append(modelClass.className(false, true))
                .append(", ")
                .append(keyField == null ? "Void" : keyField.clazz.className(true, true))
                .append("> newModelHolder() {\n");

        ++tabCount;

        setTab(builder).append("return new ModelHolder<")
                .append(modelClass.className(false, true))
                .append(", ")
                .append(keyField == null ? "Void" : keyField.clazz.className(true, true))
                .append(">() {\n");

        ++tabCount;

        // An instance initializer of the anonymous holder, so the fields are registered each time
        // a holder is created.
        setTab(builder).append("{\n");
        ++tabCount;

        setTab(builder).append("ModelField<").append(modelClass.className(false, true)).append(", ?> field;\n");

        for (Field field : modelFields) {
            setTab(builder).append("field = ").append(emitModelField(field)).append(";\n");
            setTab(builder).append("fields.put(field.getFieldName(), field);\n");
            // The unchecked cast narrows the wildcard variable to the key's own type, e.g.
            // ModelField<User, Long>.
            if (field.isKey) {
                setTab(builder).append("keyField = (ModelField<").append(modelClass.className(false, true)).append(", ")
                        .append(field.clazz.className(true, true))
                        .append(">) field;\n");
            }
        }

        --tabCount;
        setTab(builder).append("}\n\n");

        setTab(builder).append("@Override\n");
        setTab(builder).append("public ").append(modelClass.className(false, true))
                .append(" copy(").append(modelClass.className(false, true)).append(" model) {\n");
        ++tabCount;

        setTab(builder).append(modelClass.className(false, true))
                .append(" newModel = new ")
                .append(modelClass.className(false, true))
                .append("();\n");
        // copy needs an accessible no-argument model constructor; non-private fields are assigned
        // directly, so a reference-typed field points at the same object in both models.
        for (Field field : modelFields) {
            String valueGet = "model." + (field.isPrivate ? field.getter + "()" : field.name);
            setTab(builder).append("newModel.")
                    .append(field.isPrivate ? field.setter + "(" + valueGet + ")" : field.name + " = " + valueGet)
                    .append(";\n");
        }
        setTab(builder).append("return newModel;\n");

        --tabCount;
        setTab(builder).append("}\n");

        // Writes "};" to close the anonymous holder and its return statement, then closes the
        // method and the class.
        --tabCount;
        setTab(builder).append("};\n");
        --tabCount;
        setTab(builder).append("}\n\n");
        --tabCount;
        builder.append("}\n");
        return builder.toString();
    }

    /**
     * Returns the same builder so the caller can keep chaining appends.
     */
    StringBuilder setTab(StringBuilder builder) {
        for (int i = 0; i < tabCount; i++) {
            builder.append(TAB);
        }
        return builder;
    }

    /**
     * Subtracts 32, the distance from a to A, only for an ASCII lowercase first letter, e.g. name
     * gives Name (n is 110, N is 78); other first characters are kept.
     */
    String toUpperCaseFirst(String name) {
        char[] chars = name.toCharArray();
        if (chars[0] >= 'a' && chars[0] <= 'z') {
            chars[0] -= 32;
        }
        return new String(chars);
    }
}

/*
 * Generates the Java source of a repository class from a type annotated with DataSource, during
 * annotation processing. The constructor reads the annotation's local and remote class values and
 * records which local methods are unimplemented or need a database session, and which remote
 * methods are unimplemented. brewJava then walks every method of the data source and emits a
 * static method that returns an anonymous BaseDataRequest, with rawLocal and rawRemote steps,
 * local-first and remote-first chains, and async variants built by emitSync, emitAsync and
 * emitAsyncFlow. All emitters share the tabCount indentation counter, so each increment must be
 * matched by a decrement before they return. The constructor must run before brewJava, because
 * brewJava reads the maps it fills.
 */
package com.dranevo.simple.compiler;

import com.dranevo.simple.compiler.annotations.DataSource;
import com.dranevo.simple.compiler.annotations.DbHandle;
import com.dranevo.simple.compiler.annotations.EMPTY;
import com.dranevo.simple.compiler.annotations.MethodType;
import com.dranevo.simple.compiler.annotations.Unimplemented;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.ExecutableType;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

class RepositoryClass {
    String packageName;
    String repositoryClassName;

    /**
     * Per-method flags for the local data source. unimplemented starts as true, so a data source
     * method with no matching local method (the default object created in brewJava) gets no
     * rawLocal step. dbTransaction only matters when dbHandle is set.
     */
    class LocalMethodState {
        boolean unimplemented = true;
        boolean dbHandle;
        boolean dbTransaction;
    }

    ProcessClass dataSourceClass;
    /**
     * Stays null when the annotation has no local value or names the EMPTY type; brewJava only
     * dereferences it when a matching local method was found, and that can only happen after this
     * was set.
     */
    ProcessClass localDataSourceClass;
    ProcessClass remoteDataSourceClass;
    /**
     * Holds only the public, non-static methods declared directly in the local class, because
     * getEnclosedElements does not return inherited members.
     */
    Map<ExecutableElement, LocalMethodState> localMethods = new HashMap<>();
    /**
     * Only remote methods marked Unimplemented are kept. When a remote class exists, a data source
     * method that is absent from this list is treated as implemented remotely.
     */
    List<ExecutableElement> unimplementedRemoteMethods = new ArrayList<>();

    private ProcessingEnvironment processingEnv;
    private Types typeUtils;
    private Elements elementUtils;

    RepositoryClass(ProcessingEnvironment processingEnv, TypeElement dataSourceTypeElement) {
        this.processingEnv =processingEnv;
        typeUtils = processingEnv.getTypeUtils();
        elementUtils = processingEnv.getElementUtils();
        dataSourceClass = new ProcessClass(processingEnv, dataSourceTypeElement.asType(), true);
        packageName = dataSourceClass.packageName;
        // Every occurrence of "DataSource" in the simple name is replaced, e.g. "UserDataSource"
        // becomes "UserRepository". A name without that text yields a repository with the same
        // simple name as the data source.
        repositoryClassName = dataSourceClass.className(false, false).replace("DataSource", "Repository");
        AnnotationMirror annotation = Utils.getAnnotationMirror(dataSourceClass.typeElement, DataSource.class);
        AnnotationValue value = Utils.getAnnotationValue(annotation, "local");
        if (null != value) {
            TypeMirror typeMirror = (TypeMirror) value.getValue();
            // The EMPTY type marks that no local class was given; it is detected by comparing the
            // type's string form with EMPTY's class name.
            if (!typeMirror.toString().equals(EMPTY.class.getName())) {
                localDataSourceClass = new ProcessClass(processingEnv, typeMirror);
                List<? extends Element> memberElements = localDataSourceClass.typeElement.getEnclosedElements();
                for (Element memberElement : memberElements) {
                    if (memberElement.getKind() == ElementKind.METHOD && memberElement.getModifiers().contains(Modifier.PUBLIC)
                            && !memberElement.getModifiers().contains(Modifier.STATIC)) {
                        LocalMethodState state = new LocalMethodState();
                        // Overwrites the default true, so a local method counts as implemented
                        // unless it carries Unimplemented.
                        state.unimplemented = memberElement.getAnnotation(Unimplemented.class) != null;
                        DbHandle dbHandle = memberElement.getAnnotation(DbHandle.class);
                        if (dbHandle != null) {
                            state.dbHandle = true;
                            // The transaction flag is read only from a present DbHandle; without
                            // the annotation both database flags stay false.
                            state.dbTransaction = dbHandle.transaction();
                        }
                        localMethods.put((ExecutableElement) memberElement, state);
                    }
                }
            }
        }
        // The same annotation mirror is reused for the remote value. Unlike the local scan, only
        // Unimplemented methods are recorded here.
        value = Utils.getAnnotationValue(annotation, "remote");
        if (null != value) {
            TypeMirror typeMirror = (TypeMirror) value.getValue();
            if (!typeMirror.toString().equals(EMPTY.class.getName())) {
                remoteDataSourceClass = new ProcessClass(processingEnv, typeMirror);
                List<? extends Element> memberElements = remoteDataSourceClass.typeElement.getEnclosedElements();
                for (Element memberElement : memberElements) {
                    if (memberElement.getKind() == ElementKind.METHOD && memberElement.getModifiers().contains(Modifier.PUBLIC)
                            && !memberElement.getModifiers().contains(Modifier.STATIC) && memberElement.getAnnotation(Unimplemented.class) != null) {
                        unimplementedRemoteMethods.add((ExecutableElement) memberElement);
                    }
                }
            }
        }
    }

    /**
     * Fully qualified name of the generated class, e.g. "com.app" and "UserRepository" give
     * "com.app.UserRepository".
     */
    String getRepositoryClassName() {
        return packageName + '.' + repositoryClassName;
    }

    /**
     * Collects imports into a set, so a class referenced by several signatures is imported once.
     * HashSet iteration order is unspecified, so the order of the import lines can vary between
     * runs.
     */
    String emitImport() {
        StringBuilder builder = new StringBuilder();
        Set<String> importSet = new HashSet<>();
        importSet.add("com.dranevo.simple.AsyncListener");
        importSet.add("com.dranevo.simple.AsyncFlowListener");
        importSet.add("com.dranevo.simple.BaseDataRequest");
        importSet.add("com.dranevo.simple.DataRequest");
        importSet.add("com.dranevo.simple.From");
        importSet.add("com.dranevo.simple.BaseRepository");
        List<ProcessClass> result = new ArrayList<>();
        if (dataSourceClass != null) result.addAll(dataSourceClass.getAllClass());
        if (localDataSourceClass != null) result.addAll(localDataSourceClass.getAllClass());
        if (remoteDataSourceClass != null) result.addAll(remoteDataSourceClass.getAllClass());
        for (ProcessClass processClass : result) {
            // Classes with a null package, classes in the repository's own package and classes in
            // java.lang need no import and are skipped.
            if (processClass.packageName != null && !processClass.packageName.equals(packageName) &&
                    !processClass.packageName.equals("java.lang")) {
                importSet.add(processClass.importString());
            }
        }
        for (String value : importSet) {
            // Array types would otherwise produce an invalid line such as "import a.B[];", so every
            // trailing pair of brackets is stripped.
            while (value.endsWith("[]"))
                value = value.substring(0, value.length() - 2);
            builder.append("import ").append(value).append(";\n");
        }
        return builder.toString();
    }

    /**
     * tabCount is the current indentation depth shared by every emitter; setTab writes that many
     * TAB strings before a line.
     */
    static final String TAB = "    ";
    int tabCount;
    /**
     * Emits one step of a synchronous chain for the source named by from ("Local" or "Remote"), or
     * nothing when that source is unimplemented. The raw call receives the previous step's data
     * when the method has a pre-result, otherwise null. For a READ without a pre-result it adds an
     * early return. Example for a READ returning List<User> from "Local": "data =
     * rawLocal(null);", then "if (data != null && data.size() > 0) {", then "return wrap(data);"
     * and "}", so an empty local result falls through to the next step.
     */
    String emitSync(boolean unimplemented, ProcessMethod method, String from) {
        StringBuilder builder = new StringBuilder();
        if (!unimplemented) {
            setTab(builder).append(method.returnClass != null ? "data = " : "").append("raw").append(from).append('(')
                    .append(method.hasPreResult ? "data" : "null").append(");\n");
            if (method.type == MethodType.READ && !method.hasPreResult) {
                // Primitive results cannot be null, so no guard is opened and the return is
                // emitted unconditionally.
                if (method.returnClass != null && !method.returnClass.isPrimitive) {
                    if (method.returnClass.isCollection) {
                        setTab(builder).append("if (data != null && data.size() > 0) {\n");
                    } else if (method.returnClass.isArray) {
                        setTab(builder).append("if (data != null && data.length > 0) {\n");
                    } else {
                        setTab(builder).append("if (data != null) {\n");
                    }
                    tabCount++;
                }
                if (method.returnClass != null) {
                    setTab(builder).append("return wrap(data);\n");
                }
                if (method.returnClass != null && !method.returnClass.isPrimitive) {
                    tabCount--;
                    setTab(builder).append("}\n");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Async counterpart of emitSync, emitted inside a Runnable's run method. Instead of returning
     * a value it copies data into a final local so the anonymous Runnable can capture it. The
     * local is named per source, e.g. finalLocalData, so two steps in one scope never clash. It
     * then posts l.onResult with the From constant made by upper-casing from, e.g. From.LOCAL.
     */
    String emitAsync(boolean unimplemented, ProcessMethod method, String from) {
        StringBuilder builder = new StringBuilder();
        if (!unimplemented) {
            setTab(builder).append(method.returnClass != null ? "data = " : "").append("raw").append(from).append('(')
                    .append(method.hasPreResult ? "data" : "null").append(");\n");
            if (method.type == MethodType.READ && !method.hasPreResult) {
                if (method.returnClass != null && !method.returnClass.isPrimitive) {
                    if (method.returnClass.isCollection) {
                        setTab(builder).append("if (data != null && data.size() > 0) {\n");
                    } else if (method.returnClass.isArray) {
                        setTab(builder).append("if (data != null && data.length > 0) {\n");
                    } else {
                        setTab(builder).append("if (data != null) {\n");
                    }
                    tabCount++;
                }
                if (method.returnClass != null) {
                    setTab(builder).append("if (l != null) {\n");
                    tabCount++;
                    setTab(builder).append("final ").append(method.returnClass.className(false, true))
                            .append(" final").append(from).append("Data = data;\n");
                    setTab(builder).append("runOnUiThread(");
                    setRunnable(builder, "l.onResult(wrap(final" + from + "Data), From." + from.toUpperCase() + ");").append(");\n");
                    tabCount--;
                    setTab(builder).append("}\n");
                    // Leaves run() once a usable result has been found, even when l is null, so
                    // later steps are not run.
                    setTab(builder).append("return;\n");
                }
                if (method.returnClass != null && !method.returnClass.isPrimitive) {
                    tabCount--;
                    setTab(builder).append("}\n");
                }
            }
        }
        return builder.toString();
    }

    /**
     * Emits one step for a flow listener: nothing is skipped or returned early. Each implemented
     * source reports separately, e.g. from "Remote" posts "l.onRemote(wrap(finalRemoteData));",
     * and a void method posts l.onRemote(true).
     */
    String emitAsyncFlow(boolean unimplemented, ProcessMethod method, String from) {
        StringBuilder builder = new StringBuilder();
        if (!unimplemented) {
            setTab(builder).append(method.returnClass != null ? "data = " : "").append("raw").append(from).append('(')
                    .append(method.hasPreResult ? "data" : "null").append(");\n");
            setTab(builder).append("if (l != null) {\n");
            tabCount++;
            if (method.returnClass != null) {
                setTab(builder).append("final ").append(method.returnClass.className(false, true))
                        .append(" final").append(from).append("Data = data;\n");
                setTab(builder).append("runOnUiThread(");
                setRunnable(builder, "l.on" + from + "(wrap(final" + from + "Data));").append(");\n");
                // Both branches undo the increment made after the opening "if (l != null) {",
                // which keeps tabCount balanced on return.
                tabCount--;
                setTab(builder).append("}\n");
            } else {
                setTab(builder).append("runOnUiThread(");
                setRunnable(builder, "l.on" + from + "(true);").append(");\n");
                tabCount--;
                setTab(builder).append("}\n");
            }
        }
        return builder.toString();
    }

    /**
     * Builds the whole output file in this order: package, imports, class header, singleton,
     * listener registration, one static method per data source method, and the closing brace.
     * tabCount is raised here and lowered just before the final brace, so a balanced run leaves it
     * where it started.
     */
    String brewJava() {
        StringBuilder builder = new StringBuilder();
        builder.append("package ").append(packageName).append(";\n\n");
        builder.append(emitImport()).append('\n');
        builder.append("public class ").append(repositoryClassName).append(" extends BaseRepository").append(" {\n\n");
        tabCount++;

        //instance and constructor
        setTab(builder).append("private static volatile ").append(repositoryClassName).append(" mInstance;\n");
        setTab(builder).append("\n");
        setTab(builder).append("private ").append(repositoryClassName).append("() {\n");
        setTab(builder).append("}\n\n");

        //get instance
        setTab(builder).append("private static ").append(repositoryClassName).append(" getInstance() {\n");
        tabCount++;
        // Emits double-checked locking on the volatile mInstance.
        setTab(builder).append("if (mInstance == null) {\n");
        tabCount++;
        setTab(builder).append("synchronized (").append(repositoryClassName).append(".class) {\n");
        tabCount++;
        setTab(builder).append("if (mInstance == null) {\n");
        tabCount++;
        setTab(builder).append("mInstance = new ").append(repositoryClassName).append("();\n");
        tabCount--;
        setTab(builder).append("}\n");
        tabCount--;
        setTab(builder).append("}\n");
        tabCount--;
        setTab(builder).append("}\n");
        setTab(builder).append("return mInstance;\n");
        tabCount--;
        setTab(builder).append("}\n\n");

        //register listener
        setTab(builder).append("public static <T> void registerListener(Class<T> listenerClass, T listener) {\n");
        tabCount++;
        setTab(builder).append("if (listener != null) {\n");
        tabCount++;
        setTab(builder).append("getInstance().addListener(listenerClass, listener);\n");
        tabCount--;
        setTab(builder).append("}\n");
        tabCount--;
        setTab(builder).append("}\n\n");
        setTab(builder).append("public static <T> void unregisterListener(Class<T> listenerClass, T listener) {\n");
        tabCount++;
        setTab(builder).append("if (listener != null) {\n");
        tabCount++;
        setTab(builder).append("getInstance().removeListener(listenerClass, listener);\n");
        tabCount--;
        setTab(builder).append("}\n");
        tabCount--;
        setTab(builder).append("}\n\n");

        // Every data source method produces one generated method, whose body is a single request
        // object.
        for (ProcessMethod method : dataSourceClass.methods) {
            LocalMethodState localMethodState = null;
            // A local method matches when its signature is a subsignature of the data source
            // method's signature and the simple names are equal. The scan stops at the first hit,
            // and HashMap key order decides which hit comes first when several qualify.
            for (ExecutableElement localMethod : localMethods.keySet()) {
                if (typeUtils.isSubsignature((ExecutableType) localMethod.asType(), (ExecutableType) method.methodElement.asType())
                        && localMethod.getSimpleName().equals(method.methodElement.getSimpleName())) {
                    localMethodState = localMethods.get(localMethod);
                    break;
                }
            }
            if (localMethodState == null)
                localMethodState = new LocalMethodState();
            // Without a remote class every method lacks a remote step. With one, only methods
            // listed as unimplemented lack it.
            boolean unimplementedRemoteMethod = remoteDataSourceClass == null;
            for (ExecutableElement remoteMethod : unimplementedRemoteMethods) {
                if (typeUtils.isSubsignature((ExecutableType) remoteMethod.asType(), (ExecutableType) method.methodElement.asType())
                        && remoteMethod.getSimpleName().equals(method.methodElement.getSimpleName())) {
                    unimplementedRemoteMethod = true;
                    break;
                }
            }

            //main abstract method
            setTab(builder).append("/**\n");
            // Emits a Javadoc link such as "@see UserDataSource#getUser(String)", listing the
            // parameter class names separated by commas.
            setTab(builder).append(" * @see ").append(dataSourceClass.className(false, false)).append('#').append(method.methodName).append('(');
            boolean firstParam = true;
            for (ProcessMethod.MethodParam param : method.parameters) {
                if (firstParam)
                    firstParam = false;
                else builder.append(", ");
                builder.append(param.paramClass.className(false, false));
            }
            builder.append(")\n");
            setTab(builder).append(" */\n");
            setTab(builder).append(method.methodString(true)).append(" {\n");
            tabCount++;
            // The request's type arguments are the boxed return type, or Boolean for a void
            // method, and the exception name. Void methods later return true so the Boolean slot
            // has a value.
            setTab(builder).append("return new BaseDataRequest<");
            if (method.returnClass == null)
                builder.append("Boolean");
            else
                builder.append(method.returnClass.className(null, true, true));
            builder.append(", ");
            builder.append(method.getExceptionName());
            builder.append(">() {\n");
            tabCount++;

            //rawLocal
            if (!localMethodState.unimplemented) {
                setTab(builder).append("@Override\n");
                setTab(builder).append("protected final ");
                if (method.returnClass == null)
                    builder.append("Boolean");
                else
                    builder.append(method.returnClass.className(null, true, true));
                builder.append(" rawLocal(");
                if (method.returnClass == null)
                    builder.append("Boolean");
                else
                    builder.append(method.returnClass.className(null, true, true));
                builder.append(" preResult) {\n");
                tabCount++;
                if (method.returnClass != null)
                    setTab(builder).append(method.returnClass.className(null, true, true)).append(" result = null;\n");
                // A new local data source is created on each call and given the repository
                // singleton.
                setTab(builder).append(localDataSourceClass.className(false, true)).append(" localDataSource = new ").append(localDataSourceClass.className(false, true)).append("(getInstance());\n");
                // With DbHandle, the session is initialised before the call and always released in
                // finally, even when beginning the transaction fails. The try block is opened here
                // and closed further below, and both use the same flag, which keeps the braces
                // balanced.
                if (localMethodState.dbHandle) {
                    setTab(builder).append("localDataSource.initDbSession();\n");
                    setTab(builder).append("try {\n");
                    tabCount++;
                    // beginTransaction runs inside the try, so the session is still released if
                    // starting the transaction throws.
                    if (localMethodState.dbTransaction)
                        setTab(builder).append("localDataSource.getDbSession().beginTransaction();\n");
                }
                // Arguments repeat the enclosing method's parameter names, which the anonymous
                // class captures. A parameter flagged as the pre-result is replaced by preResult.
                setTab(builder).append(method.returnClass == null ? "" : "result = ").append("localDataSource.").append(method.methodName).append('(');
                firstParam = true;
                for (ProcessMethod.MethodParam param : method.parameters) {
                    if (firstParam) {
                        firstParam = false;
                    } else {
                        builder.append(", ");
                    }
                    if (param.preResult) {
                        builder.append("preResult");
                    } else {
                        builder.append(param.paramName);
                    }
                }
                builder.append(");\n");
                if (localMethodState.dbHandle) {
                    if (localMethodState.dbTransaction) {
                        // Commit is emitted after the call and inside the try, so an exception
                        // from the call skips it and reaches the rollback.
                        setTab(builder).append("localDataSource.getDbSession().commit();\n");
                    }
                    // The catch with rollback exists only for transactions; it rethrows, so the
                    // caller sees the failure.
                    if (localMethodState.dbTransaction) {
                        tabCount--;
                        setTab(builder).append("} catch (Throwable error) {\n");
                        tabCount++;
                        setTab(builder).append("localDataSource.getDbSession().rollback();\n");
                        setTab(builder).append("throw error;\n");
                    }
                    // For a transaction the emitted shape is: try { begin; call; commit; } catch
                    // (Throwable error) { rollback; throw error; } finally { release(); }. Without
                    // a transaction only try and finally are emitted.
                    tabCount--;
                    setTab(builder).append("} finally {\n");
                    tabCount++;
                    setTab(builder).append("localDataSource.getDbSession().release();\n");
                    tabCount--;
                    setTab(builder).append("}\n");
                }
                if (method.returnClass != null) {
                    setTab(builder).append("return result;\n");
                } else {
                    setTab(builder).append("return true;\n");
                }
                tabCount--;
                setTab(builder).append("}\n\n");
            }

            //rawRemote
            if (!unimplementedRemoteMethod) {
                setTab(builder).append("@Override\n");
                setTab(builder).append("protected final ");
                if (method.returnClass == null)
                    builder.append("Boolean");
                else
                    builder.append(method.returnClass.className(null, true, true));
                builder.append(" rawRemote(");
                if (method.returnClass == null)
                    builder.append("Boolean");
                else
                    builder.append(method.returnClass.className(null, true, true));
                builder.append(" preResult)");
                // The throws clause is added only when the method declares an exception; rawLocal
                // never gets one.
                if (method.hasException()) {
                    builder.append(" throws ").append(method.getExceptionName());
                }
                builder.append(" {\n");
                tabCount++;
                // A non-void method returns the remote call directly; a void method makes the call
                // and then returns true.
                setTab(builder).append(method.returnClass == null ? "" : "return ").append("new ").
                        append(remoteDataSourceClass.className(false, true)).append("(getInstance())").
                        append(".").append(method.methodName).append('(');
                firstParam = true;
                for (ProcessMethod.MethodParam param : method.parameters) {
                    if (firstParam) {
                        firstParam = false;
                    } else {
                        builder.append(", ");
                    }
                    if (param.preResult) {
                        builder.append("preResult");
                    } else {
                        builder.append(param.paramName);
                    }
                }
                builder.append(");\n");
                if (method.returnClass == null)
                    setTab(builder).append("return true;\n");
                tabCount--;
                setTab(builder).append("}\n\n");
            }

            //local->remote
            setTab(builder).append("@Override\n");
            setTab(builder).append("public final ");
            if (method.returnClass == null)
                builder.append("Boolean");
            else
                builder.append(method.returnClass.className(null, true, true));
            builder.append(" localRemote() throws ").append(method.getExceptionName()).append(" {\n");
            tabCount++;
            // A primitive data has no initializer, because primitive locals cannot be null.
            if (method.returnClass != null)
                setTab(builder).append(method.returnClass.className(false, true)).
                        append(" data").append(method.returnClass.isPrimitive ? "" : " = null").append(";\n");
            if (method.type == MethodType.READ) {
                builder.append(emitSync(localMethodState.unimplemented, method, "Local"));
                builder.append(emitSync(unimplementedRemoteMethod, method, "Remote"));
            } else if (method.type == MethodType.WRITE) {
                builder.append(emitSync(localMethodState.unimplemented, method, "Local"));
                builder.append(emitSync(unimplementedRemoteMethod, method, "Remote"));
            }
            if (method.returnClass != null) {
                // For a primitive READ the final return is left out, since emitSync already
                // returned unconditionally.
                if (!method.returnClass.isPrimitive || method.type == MethodType.WRITE) {
                    setTab(builder).append("return wrap(data);\n");
                }
            } else {
                setTab(builder).append("return true;\n");
            }
            tabCount--;
            setTab(builder).append("}\n\n");

            //remote->local
            setTab(builder).append("@Override\n");
            setTab(builder).append("public final ");
            if (method.returnClass == null)
                builder.append("Boolean");
            else
                builder.append(method.returnClass.className(null, true, true));
            builder.append(" remoteLocal() throws ").append(method.getExceptionName()).append(" {\n");
            tabCount++;
            if (method.returnClass != null)
                setTab(builder).append(method.returnClass.className(false, true))
                        .append(" data").append(method.returnClass.isPrimitive ? "" : " = null").append(";\n");
            if (method.type == MethodType.READ) {
                builder.append(emitSync(unimplementedRemoteMethod, method, "Remote"));
                builder.append(emitSync(localMethodState.unimplemented, method, "Local"));
            } else if (method.type == MethodType.WRITE) {
                builder.append(emitSync(unimplementedRemoteMethod, method, "Remote"));
                builder.append(emitSync(localMethodState.unimplemented, method, "Local"));
            }
            if (method.returnClass != null) {
                if (!method.returnClass.isPrimitive || method.type == MethodType.WRITE) {
                    setTab(builder).append("return wrap(data);\n");
                }
            } else {
                setTab(builder).append("return true;\n");
            }
            tabCount--;
            setTab(builder).append("}\n\n");

            //get
            setTab(builder).append("@Override\n");
            setTab(builder).append("public final ");
            if (method.returnClass == null)
                builder.append("Boolean");
            else
                builder.append(method.returnClass.className(null, true, true));
            builder.append(" get() throws ").append(method.getExceptionName()).append(" {\n");
            tabCount++;
            if (method.type == MethodType.READ) {
                setTab(builder).append("return localRemote();\n");
            } else if (method.type == MethodType.WRITE) {
                setTab(builder).append("return remoteLocal();\n");
            }
            tabCount--;
            setTab(builder).append("}\n\n");

            //remote
            setTab(builder).append("@Override\n");
            setTab(builder).append("public final ");
            if (method.returnClass == null)
                builder.append("Boolean");
            else
                builder.append(method.returnClass.className(null, true, true));
            builder.append(" remote() throws ").append(method.getExceptionName()).append(" {\n");
            tabCount++;
            setTab(builder).append("return super.remote();\n");
            tabCount--;
            setTab(builder).append("}\n\n");

            //asyncRemote
            setTab(builder).append("@Override\n");
            setTab(builder).append("public final void asyncRemote(final AsyncListener<");
            if (method.returnClass == null)
                builder.append("Boolean");
            else
                builder.append(method.returnClass.className(null, true, true));
            builder.append(", ").append(method.getExceptionName()).append("> l) {\n");
            tabCount++;
            setTab(builder).append("mExecutor.execute(new Runnable() {\n");
            tabCount++;
            setTab(builder).append("@Override\n");
            setTab(builder).append("public void run() {\n");
            tabCount++;
            setTab(builder).append("try {\n");
            tabCount++;
            if (method.returnClass == null) {
                setTab(builder).append("remote();\n");
            } else {
                setTab(builder).append("final ").append(method.returnClass.className(false, true)).append(" data = remote();\n");
            }
            setTab(builder).append("if (l != null) {\n");
            tabCount++;
            setTab(builder).append("runOnUiThread(");
            setRunnable(builder, "l.onResult(" + (method.returnClass == null ? "true" : "data") + ", From.REMOTE);").append(");\n");
            tabCount--;
            setTab(builder).append("}\n");
            tabCount--;
            setTab(builder).append("} catch (final " + method.getExceptionName() + " t) {\n");
            tabCount++;
            setTab(builder).append("if (l != null) {\n");
            tabCount++;
            setTab(builder).append("runOnUiThread(");
            setRunnable(builder, "l.onError(t);").append(");\n");
            tabCount--;
            setTab(builder).append("}\n");
            tabCount--;
            setTab(builder).append("}\n");
            tabCount--;
            setTab(builder).append("}\n");
            tabCount--;
            setTab(builder).append("});\n");
            tabCount--;
            setTab(builder).append("}\n\n");

            // A declared error type comes only from the remote step; without that step javac
            // rejects its catch. The fallback Exception can always be caught.
            boolean catchError = !unimplementedRemoteMethod || !method.hasException();

            //asyncGet
            setTab(builder).append("@Override\n");
            setTab(builder).append("public final void asyncGet(final AsyncListener<");
            if (method.returnClass == null)
                builder.append("Boolean");
            else
                builder.append(method.returnClass.className(null, true, true));
            builder.append(", ").append(method.getExceptionName()).append("> l) {\n");
            tabCount++;
            setTab(builder).append("mExecutor.execute(new Runnable() {\n");
            tabCount++;
            setTab(builder).append("@Override\n");
            setTab(builder).append("public void run() {\n");
            tabCount++;
            // When catchError is false, no try block is opened and the matching catch below is
            // skipped as well, because both use the same flag.
            if (catchError) {
                setTab(builder).append("try {\n");
                tabCount++;
            }
            if (method.returnClass != null)
                setTab(builder).append(method.returnClass.className(false, true))
                        .append(" data").append(method.returnClass.isPrimitive ? "" : " = null").append(";\n");
            if (method.type == MethodType.READ) {
                builder.append(emitAsync(localMethodState.unimplemented, method, "Local"));
                builder.append(emitAsync(unimplementedRemoteMethod, method, "Remote"));
                // Reached only when no early return fired. It is tagged REMOTE if a remote step
                // exists, else LOCAL. Example: local returns an empty list and remote returns 3
                // items, so the remote guard fires and reports From.REMOTE. A primitive READ gets
                // no delivery here, since emitAsync already returned.
                if (method.returnClass == null) {
                    setTab(builder).append("if (l != null) {\n");
                    tabCount++;
                    setTab(builder).append("runOnUiThread(");
                    setRunnable(builder, "l.onResult(true, From." + (unimplementedRemoteMethod ? "LOCAL" : "REMOTE") + ");").append(");\n");
                    tabCount--;
                    setTab(builder).append("}\n");
                } else if (!method.returnClass.isPrimitive) {
                    setTab(builder).append("if (l != null) {\n");
                    tabCount++;
                    setTab(builder).append("final ").append(method.returnClass.className(false, true)).append(" finalData = data;\n");
                    setTab(builder).append("runOnUiThread(");
                    setRunnable(builder, "l.onResult(wrap(finalData), From." + (unimplementedRemoteMethod ? "LOCAL" : "REMOTE") + ");").append(");\n");
                    tabCount--;
                    setTab(builder).append("}\n");
                }
            } else if (method.type == MethodType.WRITE) {
                builder.append(emitAsync(unimplementedRemoteMethod, method, "Remote"));
                builder.append(emitAsync(localMethodState.unimplemented, method, "Local"));
                // For a WRITE the final report names the last step that ran: LOCAL when the local
                // step exists, otherwise REMOTE.
                if (method.returnClass == null) {
                    setTab(builder).append("if (l != null) {\n");
                    tabCount++;
                    setTab(builder).append("runOnUiThread(");
                    setRunnable(builder, "l.onResult(true, From." + (localMethodState.unimplemented ? "REMOTE" : "LOCAL") + ");").append(");\n");
                    tabCount--;
                    setTab(builder).append("}\n");
                } else {
                    setTab(builder).append("if (l != null) {\n");
                    tabCount++;
                    setTab(builder).append("final ").append(method.returnClass.className(false, true)).append(" finalData = data;\n");
                    setTab(builder).append("runOnUiThread(");
                    setRunnable(builder, "l.onResult(wrap(finalData), From." + (localMethodState.unimplemented ? "REMOTE" : "LOCAL") + ");").append(");\n");
                    tabCount--;
                    setTab(builder).append("}\n");
                }
            }
            if (catchError) {
                tabCount--;
                setTab(builder).append("} catch (final " + method.getExceptionName() + " t) {\n");
                tabCount++;
                setTab(builder).append("if (l != null) {\n");
                tabCount++;
                setTab(builder).append("runOnUiThread(");
                setRunnable(builder, "l.onError(t);").append(");\n");
                tabCount--;
                setTab(builder).append("}\n");
                tabCount--;
                setTab(builder).append("}\n");
            }
            tabCount--;
            setTab(builder).append("}\n");
            tabCount--;
            setTab(builder).append("});\n");
            tabCount--;
            setTab(builder).append("}\n\n");

            //asyncGet flow
            setTab(builder).append("@Override\n");
            setTab(builder).append("public final void asyncGet(final AsyncFlowListener<");
            if (method.returnClass == null)
                builder.append("Boolean");
            else
                builder.append(method.returnClass.className(null, true, true));
            builder.append(", ").append(method.getExceptionName()).append("> l) {\n");
            tabCount++;
            setTab(builder).append("mExecutor.execute(new Runnable() {\n");
            tabCount++;
            setTab(builder).append("@Override\n");
            setTab(builder).append("public void run() {\n");
            tabCount++;
            if (catchError) {
                setTab(builder).append("try {\n");
                tabCount++;
            }
            if (method.returnClass != null)
                setTab(builder).append(method.returnClass.className(false, true))
                        .append(" data").append(method.returnClass.isPrimitive ? "" : " = null").append(";\n");
            if (method.type == MethodType.READ) {
                builder.append(emitAsyncFlow(localMethodState.unimplemented, method, "Local"));
                builder.append(emitAsyncFlow(unimplementedRemoteMethod, method, "Remote"));
            } else if (method.type == MethodType.WRITE) {
                builder.append(emitAsyncFlow(unimplementedRemoteMethod, method, "Remote"));
                builder.append(emitAsyncFlow(localMethodState.unimplemented, method, "Local"));
            }
            if (catchError) {
                tabCount--;
                setTab(builder).append("} catch (final " + method.getExceptionName() + " t) {\n");
                tabCount++;
                setTab(builder).append("if (l != null) {\n");
                tabCount++;
                setTab(builder).append("runOnUiThread(");
                setRunnable(builder, "l.onError(t);").append(");\n");
                tabCount--;
                setTab(builder).append("}\n");
                tabCount--;
                setTab(builder).append("}\n");
            }
            tabCount--;
            setTab(builder).append("}\n");
            tabCount--;
            setTab(builder).append("});\n");
            tabCount--;
            setTab(builder).append("}\n\n");

            //close method
            tabCount--;
            setTab(builder).append("}");
            for (ProcessClass processClass : method.transforms) {
                builder.append(".transform(new ").append(processClass.className(false, true)).append("())");
            }
            builder.append(";\n");
            tabCount--;
            setTab(builder).append("}\n\n");
        }

        //close class
        tabCount--;
        builder.append("}\n");
        return builder.toString();
    }

    /**
     * Returns the same builder so the caller can chain the line's text; a tabCount of zero or less
     * writes nothing.
     */
    StringBuilder setTab(StringBuilder builder) {
        for (int i = 0; i < tabCount; i++) {
            builder.append(TAB);
        }
        return builder;
    }

    /**
     * Emits an anonymous Runnable whose run body is runCode, indented one level deeper. It leaves
     * tabCount unchanged and writes no trailing newline, so callers can append ");\n" to close
     * runOnUiThread.
     */
    StringBuilder setRunnable(StringBuilder builder, String runCode) {
        builder.append("new Runnable() {\n");
        tabCount++;
        setTab(builder).append("@Override\n");
        setTab(builder).append("public void run() {\n");
        tabCount++;
        setTab(builder).append(runCode).append('\n');
        tabCount--;
        setTab(builder).append("}\n");
        tabCount--;
        setTab(builder).append("}");
        return builder;
    }
}

/*
 * Captures one annotated method during annotation processing and renders it as text for generated
 * code. The constructor reads the Method annotation's type and transform classes, the thrown
 * types, the return type and each parameter, and wraps every type in a ProcessClass. A parameter
 * marked PreResult must have exactly the return type. methodString builds a public static
 * signature that returns DataRequest of the return type, or Boolean when the method is void, and
 * of the exception type, and it leaves PreResult parameters out. getAllClass gathers what each
 * wrapped type reports, taking parameters first, then the return type, transforms and throwables.
 */
package com.dranevo.simple.compiler;

import com.dranevo.simple.compiler.annotations.Method;
import com.dranevo.simple.compiler.annotations.MethodType;
import com.dranevo.simple.compiler.annotations.PreResult;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.VariableElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

class ProcessMethod {

    ExecutableElement methodElement;

    String methodName;

    List<MethodParam> parameters = new ArrayList<>();

    /**
     * Stays null for a void method, and methodString then writes Boolean as the result type.
     */
    ProcessClass returnClass;

    /**
     * The constructor overwrites this with the Method annotation's value.
     */
    MethodType type = MethodType.READ;

    List<ProcessClass> transforms = new ArrayList<>();

    List<ProcessClass> throwables = new ArrayList<>();

    /**
     * Set once any parameter carries PreResult.
     */
    boolean hasPreResult;

    private Types typeUtils;

    private Elements elementUtils;

    static class MethodParam {

        String paramName;

        ProcessClass paramClass;

        boolean preResult;

        MethodParam(String paramName, ProcessClass paramClass, boolean preResult) {
            this.paramName = paramName;
            this.paramClass = paramClass;
            this.preResult = preResult;
        }
    }

    ProcessMethod(ProcessingEnvironment processingEnv, ExecutableElement methodElement) {
        this.typeUtils = processingEnv.getTypeUtils();
        this.elementUtils = processingEnv.getElementUtils();
        this.methodElement = methodElement;
        this.methodName = methodElement.getSimpleName().toString();

        // The element must carry Method, because getAnnotation returns null otherwise and value()
        // would then fail.
        Method method = this.methodElement.getAnnotation(Method.class);
        this.type = method.value();

        // Class-valued members are read through the annotation mirror. Reading them from the
        // Method instance during processing throws MirroredTypeException. Each array entry is an
        // AnnotationValue that wraps a TypeMirror.
        AnnotationValue value = Utils.getAnnotationValue(Utils.getAnnotationMirror(methodElement, Method.class),
                "transform");
        if (value != null) {
            List<? extends AnnotationValue> transforms = (List<? extends AnnotationValue>) value.getValue();
            for (AnnotationValue annotationValue : transforms) {
                this.transforms.add(new ProcessClass(processingEnv, (TypeMirror) annotationValue.getValue()));
            }
        }

        // Thrown types keep their declaration order, and getExceptionName uses only the first.
        for (TypeMirror mirror : methodElement.getThrownTypes()) {
            this.throwables.add(new ProcessClass(processingEnv, mirror));
        }

        TypeMirror typeMirror = methodElement.getReturnType();
        if (typeMirror.getKind() != TypeKind.VOID) {
            this.returnClass = new ProcessClass(processingEnv, typeMirror);
        }
        List<? extends VariableElement> variableElements = methodElement.getParameters();
        for (VariableElement variableElement : variableElements) {
            PreResult preResult = variableElement.getAnnotation(PreResult.class);
            if (preResult == null) {
                parameters.add(new MethodParam(variableElement.getSimpleName().toString(),
                        new ProcessClass(processingEnv, variableElement.asType()), false));
            } else {
                // A void method always fails this check, so it cannot take a PreResult parameter.
                // For example, String load(@PreResult String old) passes.
                if (!this.typeUtils.isSameType(typeMirror, variableElement.asType())) {
                    throw new RuntimeException("PreResult's type must be the same of return type");
                }
                parameters.add(new MethodParam(variableElement.getSimpleName().toString(),
                        new ProcessClass(processingEnv, variableElement.asType()), true));
                hasPreResult = true;
            }

        }
    }

    String methodString(boolean unionGeneric) {
        StringBuilder builder = new StringBuilder();
        builder.append("public static DataRequest<");
        if (returnClass == null) {
            builder.append("Boolean");
        } else {
            builder.append(returnClass.className(null, true, unionGeneric));
        }
        builder.append(", ");
        builder.append(getExceptionName());
        builder.append(">");
        builder.append(' ').append(methodName).append('(');
        // first decides whether a comma is needed. Skipped PreResult parameters make i == 0 an
        // unreliable test for that.
        boolean first = true;
        for (int i = 0; i < parameters.size(); i++) {
            MethodParam param = parameters.get(i);
            // PreResult parameters are not part of the generated signature
            if (param.preResult) {
                continue;
            }
            if (!first) {
                builder.append(", ");
            }
            builder.append("final ");
            // The index is compared with the last of all parameters, PreResult ones included. If a
            // PreResult parameter comes last, an array just before it stays an array. The varargs
            // rewrite relies on the rendered array name ending in the two characters [].
            if (param.paramClass.typeMirror.getKind() == TypeKind.ARRAY && i == parameters.size() - 1) {
                // a trailing array parameter becomes varargs: "[]" is replaced with "..."
                builder.append(param.paramClass.className(false, unionGeneric)).delete(builder.length() - 2,
                        builder.length()).append("...");
            } else {
                builder.append(param.paramClass.className(false, unionGeneric));
            }
            builder.append(' ').append(param.paramName);
            first = false;
        }
        builder.append(')');
        return builder.toString();
    }

    List<ProcessClass> getAllClass() {
        List<ProcessClass> classes = new ArrayList<>();
        for (MethodParam param : parameters) {
            classes.addAll(param.paramClass.getAllClass());
        }

        if (returnClass != null) {
            classes.addAll(returnClass.getAllClass());
        }

        for (ProcessClass pc : transforms) {
            classes.addAll(pc.getAllClass());
        }

        for (ProcessClass pc : throwables) {
            classes.addAll(pc.getAllClass());
        }

        return classes;
    }

    /**
     * With throws A, B this yields A's name. With no throws clause it falls back to Exception.
     */
    String getExceptionName() {
        return hasException() ? throwables.get(0).className(false, true) : "Exception";
    }

    boolean hasException(){
        return throwables.size() > 0;
    }
}

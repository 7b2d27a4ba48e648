/*
 * Describes one type mirror in the terms the generators need: package, class name, whether it is
 * primitive, a collection or an array, and its type arguments or array component as nested
 * ProcessClass instances. Primitives also carry their boxed type, so names can be written where
 * generics need a reference type. className renders the name with or without boxing and type
 * arguments. getAllClass flattens this tree, together with the types of any loaded @Method
 * methods, into the list ModelClass turns into imports.
 */
package com.dranevo.simple.compiler;

import com.dranevo.simple.compiler.annotations.Method;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.PrimitiveType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.Elements;
import javax.lang.model.util.Types;

class ProcessClass {
    TypeMirror typeMirror;
    TypeElement typeElement;
    String packageName;
    List<ProcessMethod> methods = new ArrayList<>();

    boolean isPrimitive;

    boolean isCollection;

    boolean isArray;
    private List<ProcessClass> typeParameters = new ArrayList<>();

    private ProcessClass boxedClass;
    private String className;

    private Types typeUtils;
    private Elements elementUtils;

    /**
     * Skips method loading; nested type arguments, components and boxed types are built through
     * this form.
     */
    ProcessClass(ProcessingEnvironment processingEnv, TypeMirror typeMirror) {
       this(processingEnv, typeMirror, false);
    }

    ProcessClass(ProcessingEnvironment processingEnv, TypeMirror typeMirror, boolean loadMethod) {
        typeUtils = processingEnv.getTypeUtils();
        elementUtils = processingEnv.getElementUtils();
        this.typeMirror = typeMirror;
        Element element = typeUtils.asElement(typeMirror);
        // Primitives and type variables have no TypeElement, so it stays null for them.
        this.typeElement = element instanceof TypeElement ? (TypeElement) element : null;


        // Collection<?>, so parameterized collections such as List<String> or Set<Item> are
        // assignable to it.
        DeclaredType collectionType = typeUtils.getDeclaredType(elementUtils.getTypeElement("java.util.Collection"), typeUtils.getWildcardType(null, null));


        if (typeMirror.getKind().isPrimitive()) {
            isPrimitive = true;
            // Boxing gives, e.g., java.lang.Integer for int, used when a wrapped name is asked
            // for.
            boxedClass = new ProcessClass(processingEnv, typeUtils.boxedClass((PrimitiveType) typeMirror).asType());
        } else if (typeUtils.isAssignable(typeMirror, collectionType)) {
            isCollection = true;
        } else if (typeUtils.isAssignable(typeMirror, collectionType) || typeMirror.getKind() == TypeKind.ARRAY) {
            isArray = true;
        }

        if (typeMirror instanceof DeclaredType) {
            DeclaredType declaredType = (DeclaredType) typeMirror;
            for (TypeMirror typeMirrorParameter : declaredType.getTypeArguments()) {
                typeParameters.add(new ProcessClass(processingEnv, typeMirrorParameter));
            }
        }

        if (typeMirror instanceof ArrayType) {
            ArrayType arrayType = (ArrayType) typeMirror;
            typeParameters.add(new ProcessClass(processingEnv, arrayType.getComponentType()));
        }

        // Arrays take package and name from their component: for Item[][] in com.x the component
        // Item[] gives package com.x and name Item[][]. An array of primitives gets a null
        // package.
        if (typeMirror.getKind() == TypeKind.ARRAY) {
            packageName = typeParameters.get(0).packageName;
            className = typeParameters.get(0).className(false, true) + "[]";
        } else if (typeElement == null) {
            packageName = null;
            className = typeMirror.toString();
        } else {
            packageName = getPackageName(typeElement);
            className = getClassName(typeElement, packageName);
        }

        // Methods are loaded only when the caller asks, and only those annotated @Method are kept.
        if (loadMethod && typeElement != null) {

            List<? extends Element> memberElements = typeElement.getEnclosedElements();

            for (Element memberElement : memberElements) {
                if (memberElement.getKind() == ElementKind.METHOD) {
                    if (memberElement.getAnnotation(Method.class) != null) {
                        methods.add(new ProcessMethod(processingEnv, (ExecutableElement) memberElement));
                    }
                }
            }
        }
    }

    /**
     * Package plus class name, so a nested class gives com.x.Outer.Inner; array names keep their
     * [] suffix here.
     */
    String importString() {
        return packageName + '.' + className;
    }



    /**
     * A given insertType opens with "<" and insertType before the type arguments and closes after
     * them, e.g. className("A", false, true) on List<String> gives List<A<String>>. Type arguments
     * are rendered boxed with their own arguments, e.g. Map<String, Integer>; arrays skip both
     * steps.
     */
    String className(String insertType, boolean wrapped, boolean withTypeParam) {
        StringBuilder builder = new StringBuilder(wrapped && isPrimitive ? boxedClass.className : className);
        if (typeMirror.getKind() != TypeKind.ARRAY) {
            if (insertType != null)
                builder.append('<').append(insertType);
            if (withTypeParam && this.typeParameters.size() > 0) {
                builder.append('<');
                boolean first = true;
                for (ProcessClass typeParameter : typeParameters) {
                    if (!first)
                        builder.append(", ");
                    builder.append(typeParameter.className(true, true));
                    first = false;
                }
                builder.append('>');
            }
            if (insertType != null)
                builder.append('>');
        }
        return builder.toString();
    }

    String className(boolean wrapped, boolean withTypeParam) {
        return className(null, wrapped, withTypeParam);
    }

    /**
     * Depth-first list starting with this type; the same type can appear more than once, and
     * emitImport collapses duplicates through its set.
     */
    List<ProcessClass> getAllClass() {
        List<ProcessClass> result = new ArrayList<>();
        result.add(this);
        if (boxedClass != null) result.add(boxedClass);
        for (ProcessMethod method : methods) {
            result.addAll(method.getAllClass());
        }
        for (ProcessClass processClass : typeParameters) {
            result.addAll(processClass.getAllClass());
        }
        return result;
    }

    private String getPackageName(TypeElement type) {
        return elementUtils.getPackageOf(type).getQualifiedName().toString();
    }

    private String getClassName(TypeElement type, String packageName) {
        // Strips the package and its dot, so a nested class keeps its outer name, e.g.
        // "Outer.Inner"; the unnamed package has no dot to strip.
        int packageLen = packageName.isEmpty() ? 0 : packageName.length() + 1;
        return type.getQualifiedName().toString().substring(packageLen);
    }
}

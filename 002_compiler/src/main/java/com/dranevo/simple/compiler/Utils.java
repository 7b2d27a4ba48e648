package com.dranevo.simple.compiler;

import java.util.Map;

import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.AnnotationMirror;
import javax.lang.model.element.AnnotationValue;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.tools.Diagnostic;

/**
 * Messages through the Messager, and annotation values read as mirrors.
 */
class Utils {

    static void logNote(ProcessingEnvironment processingEnv, String message) {
        processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, message);
    }

    /**
     * The element makes the message point at that source. An error printed through the Messager
     * makes the compilation fail.
     */
    static void logError(ProcessingEnvironment processingEnv, Element element, String format, Object... args) {
        processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, String.format(format, args), element);
    }

    /**
     * The element's mirror of that annotation, or null when the element does not carry it.
     */
    static AnnotationMirror getAnnotationMirror(Element element, Class<?> annotationClass) {
        for (AnnotationMirror mirror : element.getAnnotationMirrors()) {
            // Matched by name: the mirror's type string against the class's canonical name.
            if (mirror.getAnnotationType().toString().equals(annotationClass.getCanonicalName())) {
                return mirror;
            }
        }
        return null;
    }

    /**
     * Only a value set on the annotation is found; a member left to its default gives null.
     */
    static AnnotationValue getAnnotationValue(AnnotationMirror mirror, String name) {
        for (Map.Entry<? extends ExecutableElement, ? extends AnnotationValue> entry : mirror.getElementValues().entrySet()) {
            // contentEquals compares the Name with the String without converting the Name first.
            if (entry.getKey().getSimpleName().contentEquals(name)) {
                return entry.getValue();
            }
        }
        return null;
    }
}

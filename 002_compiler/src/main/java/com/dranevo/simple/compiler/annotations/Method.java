/*
 * Marks a method for ProcessMethod, which reads the kind from value and wraps each transform
 * class.
 */
package com.dranevo.simple.compiler.annotations;

import com.dranevo.simple.transform.Transform;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface Method {

    MethodType value() default MethodType.READ;

    Class<? extends Transform>[] transform() default {};
}

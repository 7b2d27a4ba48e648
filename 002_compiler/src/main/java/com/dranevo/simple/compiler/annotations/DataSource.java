/*
 * Names a local class and a remote class for the annotated type.
 */
package com.dranevo.simple.compiler.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface DataSource {

    /**
     * Defaults to the EMPTY placeholder because an annotation member cannot default to null.
     */
    Class<?> local() default EMPTY.class;

    Class<?> remote() default EMPTY.class;
}

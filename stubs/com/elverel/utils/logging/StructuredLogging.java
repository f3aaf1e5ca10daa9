// Stand-in for the maker's structured logging: marks a method as one logged operation.
package com.elverel.utils.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.slf4j.event.Level;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StructuredLogging {
    String value();

    Level logLevel() default Level.INFO;

    boolean autoBegin() default true;
}

package com.drarenor.app.service.restful;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the maker's platform annotation: the path and HTTP method a RESTful service method
 * answers.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DWRequestMapping {

    String path();

    DWRequestMethod method() default DWRequestMethod.POST;
}

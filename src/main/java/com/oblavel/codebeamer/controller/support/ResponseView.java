package com.oblavel.codebeamer.controller.support;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a controller method whose return value (or exception) is rendered by the
 * "response:" view, see {@link ResponseViewReturnValueHandler} and {@link ResponseViewExceptionHandler}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ResponseView {

	/**
	 * @return the name of the view configured in ResponseView.properties, or empty for the default view
	 */
	String value() default "";
}

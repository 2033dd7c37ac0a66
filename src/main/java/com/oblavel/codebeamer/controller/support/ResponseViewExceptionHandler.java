package com.oblavel.codebeamer.controller.support;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

/**
 * Handles (catches) all exceptions thrown in @ResponseView annotated controller methods.
 * These exceptions end up in the "response:Exception" view with the exception in the 'return' field.
 * 
 */
public class ResponseViewExceptionHandler extends AbstractHandlerExceptionResolver {
	
	public static final String EXCEPTION_VIEW = "Exception";

	private static final Class[] HANDLER_CLASSES = new Class[] {HandlerMethod.class};
	
	public ResponseViewExceptionHandler() {
		setMappedHandlerClasses(HANDLER_CLASSES);
		// The lowest order value gives this resolver precedence over other exception resolvers, so
		// exceptions from annotated methods never reach them.
		setOrder(Integer.MIN_VALUE);
	}

	/**
	 * Returns {@code true} if the provided handler is a handler method and it is also annotated with {@link ResponseView}.
	 */
	@Override
	protected boolean shouldApplyTo(HttpServletRequest request, Object handler) {
		// Overriding replaces the base handler-class check, so the HandlerMethod test is repeated
		// here. A null handler or an unannotated method leaves the exception to other resolvers.
		if (handler instanceof HandlerMethod && ((HandlerMethod) handler).getMethodAnnotation(ResponseView.class) != null) {
			return true;
		}
		
		return false;
	}

	/**
	 * @return the ModelAndView for the exception response view
	 */
	@Override
	protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		// The view "response:Exception" receives the exception under the model key "return".
		return new ModelAndView(ResponseViewResolver.VIEW_PREFIX + EXCEPTION_VIEW, ResponseViewHandler.MODEL_ATTRIBUTE, ex);
	}
}

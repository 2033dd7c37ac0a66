/*
 * Renders the return value of any handler method annotated with ResponseView as a named view.
 * afterPropertiesSet puts this handler first in the adapter's return value handlers.
 * supportsReturnType then claims only annotated methods, and handleReturnValue stores the value in
 * the model and sets a prefixed view name.
 */
package com.oblavel.codebeamer.controller.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

public class ResponseViewReturnValueHandler implements HandlerMethodReturnValueHandler, InitializingBean {

    @Autowired
    private RequestMappingHandlerAdapter adapter;

    @Override
    public void afterPropertiesSet() throws Exception {
        List<HandlerMethodReturnValueHandler> handlers = adapter.getReturnValueHandlers();
        if (handlers != null && !handlers.isEmpty()) {
            handlers = new ArrayList<HandlerMethodReturnValueHandler>(handlers);
            // Spring uses the first handler whose supportsReturnType returns true, so index 0
            // keeps default handlers from taking annotated methods first.
            handlers.add(0, this);
        } else {
            handlers = Collections.singletonList(this);
        }

        adapter.setReturnValueHandlers(handlers);
    }

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        if (returnType.getMethodAnnotation(ResponseView.class) != null) {
            return true;
        }
        return false;
    }

    @Override
    public void handleReturnValue(
            Object returnValue, MethodParameter returnType, ModelAndViewContainer mavContainer, NativeWebRequest webRequest)
                    throws Exception {

        ResponseView view = returnType.getMethodAnnotation(ResponseView.class);
        if (view != null) {
            // A null annotation value becomes "", leaving the bare prefix as the view name.
            mavContainer.setViewName(ResponseViewResolver.VIEW_PREFIX + StringUtils.defaultString(view.value()));
            mavContainer.addAttribute(ResponseViewHandler.MODEL_ATTRIBUTE, returnValue);
        }
    }

}

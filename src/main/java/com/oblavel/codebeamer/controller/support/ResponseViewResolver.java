package com.oblavel.codebeamer.controller.support;

import java.util.Collections;
import java.util.Locale;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.view.ContentNegotiatingViewResolver;

/**
 * A simple {@link ViewResolver} transforming the response according to some rules,
 * and returning the generated content using simpler view renderer.
 *
 * Only view names starting with {@link #VIEW_PREFIX} are handled: the prefix is stripped,
 * the remaining name is resolved by {@link ContentNegotiatingViewResolver}, and the
 * resolved view is wrapped into a {@link ResponseViewHandler}.
 */
public class ResponseViewResolver extends ContentNegotiatingViewResolver  {
    /** Prefix used to identify the view as response view. */
    public static final String VIEW_PREFIX = "response:";


    /**
     * The constructor sets the "viewResolvers" to an empty list.
     */
    public ResponseViewResolver() {
        super();
        // With an empty resolver list, candidates come only from the default views set on this
        // resolver.
        setViewResolvers(Collections.<ViewResolver> emptyList());
    }

    /**
     * Does not pass the ServletContext to the view resolvers.
     */
    @Override
    protected void initServletContext(ServletContext servletContext) {
    }

    @Override
    public View resolveViewName(String viewName, Locale locale) throws Exception {
        View result = null;

        // Names without the prefix return null, so the next resolver in the chain can handle them.
        if ( StringUtils.startsWith(viewName, VIEW_PREFIX) ) {
            // "response:" alone gives a null name, in which case DTO views are inferred from their
            // classes.
            viewName = StringUtils.trimToNull(viewName.substring(VIEW_PREFIX.length()));

            result = super.resolveViewName(viewName, locale);
            if ( result!=null ) {
                result = new ResponseViewHandler(viewName, locale, result);
            }
        }

        return result;
    }
}

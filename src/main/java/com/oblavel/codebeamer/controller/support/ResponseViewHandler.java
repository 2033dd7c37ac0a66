/*
 * Turns the object stored under the "return" model attribute into plain maps, lists and strings,
 * then hands it to a delegate JSON/XML view. The conversion rules come from one static Properties
 * table, loaded once in the static initializer and shared by all instances and static helpers.
 * render() calls prepare(), which recurses through arrays, collections, maps and DTOs, and looks
 * up view names, aliases and formats through getView(), getFieldProperty() and getFormat().
 * render() also picks the HTTP status for exceptions and sets a Location header for POST results.
 * describeClass() builds a JSON-schema-like description of a DTO class from the same rules.
 */
package com.oblavel.codebeamer.controller.support;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.security.AuthenticationRequiredException;
import com.oblavel.codebeamer.utils.RegexpUtils;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.FailedLoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.NestedNullException;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.springframework.context.MessageSource;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.View;

/**
 * A {@link View} implementation that allows to customize the returned object
 * (for example hiding and renaming the sensitive fields, and so on) called by {@link ResponseViewResolver}.
 *
 * The object will be returned as a {@link Map} containing simple Java types only,
 * which means the default View implementations of Spring can handle it later, and
 * generate the corresponding JSON/XML response from it.
 *
 * @see {@link ResponseViewResolver}
 * @see {@link ResponseViewHandler#getProperties}
 */
public class ResponseViewHandler implements View {
    /** Standard logging instance for the view. */
    private static final Logger logger = LogManager.getLogger(ResponseView.class);

    /** Extra logging instance for logging the exceptions thrown by the Remoting API. */
    private static final Logger remoting = LogManager.getLogger("remoting");

    /** The name of the model attribute what should be modified according to the view. */
    public static final String MODEL_ATTRIBUTE = "return";

    /** Property names representing resource (localized) values. */
    public static final List<String> RESOURCE_PROPERTIES = Collections.unmodifiableList(Arrays.asList("label", "plural", "tooltip"));

    /** ISO8601 date-time format (without milliseconds) used for Date objects. */
    public static final DateTimeFormatter ISO_DATE_TIME = ISODateTimeFormat.dateTimeNoMillis();

    /** Patterns for parsing the property references in the format string. */
    public static final Pattern PROPERTY_REFERENCE_PATTERN = Pattern.compile("\\$\\{([^\\}]*)\\}");

    /** Type definition of the integer attributes. */
    public static final String INTEGER_TYPE = "integer";

    /** Type definition of the number attributes. */
    public static final String NUMBER_TYPE = "number";

    /** Type definition of the boolean attributes. */
    public static final String BOOLEAN_TYPE = "boolean";

    /**
     * Maps Java simple type names to schema type names. Keys are simple names, so the boxed and
     * primitive forms both appear, e.g. "Integer" and "int" both map to "integer". Any type not
     * listed falls back to its lower-cased simple name in prepare().
     */
    private static final Map<String, String> simpleTypeMap = new java.util.LinkedHashMap<String, String>();

    /** The {@link Properties} controlling the rules of conversion of the return object. */
    private static final Properties config = new Properties();
    static {
        // loading the view configuration
        try {
            // The resource is looked up relative to the ResponseView class. If loading fails for
            // any reason, including a missing resource (a null stream makes load throw), the error
            // is only logged and config stays empty. Then getView() finds nothing and DTOs pass
            // through prepare() unchanged.
            config.load(ResponseView.class.getResourceAsStream("ResponseView.properties"));
        } catch (Throwable ex) {
            logger.error("Loading ResponseView.properties failed", ex);
        }
        // Filled after the config load and inside the same static block, so the table is ready
        // before any instance or static helper runs.
        simpleTypeMap.put(java.lang.Byte.class.getSimpleName(), INTEGER_TYPE);
        simpleTypeMap.put(Byte.TYPE.getSimpleName(), INTEGER_TYPE);
        simpleTypeMap.put(java.lang.Short.class.getSimpleName(), INTEGER_TYPE);
        simpleTypeMap.put(Short.TYPE.getSimpleName(), INTEGER_TYPE);
        simpleTypeMap.put(java.lang.Integer.class.getSimpleName(), INTEGER_TYPE);
        simpleTypeMap.put(Integer.TYPE.getSimpleName(), INTEGER_TYPE);
        simpleTypeMap.put(java.lang.Long.class.getSimpleName(), INTEGER_TYPE);
        simpleTypeMap.put(Long.TYPE.getSimpleName(), INTEGER_TYPE);
        simpleTypeMap.put(java.math.BigInteger.class.getSimpleName(), INTEGER_TYPE);

        simpleTypeMap.put(java.lang.Float.class.getSimpleName(), NUMBER_TYPE);
        simpleTypeMap.put(Float.TYPE.getSimpleName(), NUMBER_TYPE);
        simpleTypeMap.put(java.lang.Double.class.getSimpleName(), NUMBER_TYPE);
        simpleTypeMap.put(Double.TYPE.getSimpleName(), NUMBER_TYPE);
        simpleTypeMap.put(java.math.BigDecimal.class.getSimpleName(), NUMBER_TYPE);

        simpleTypeMap.put(java.lang.Boolean.class.getSimpleName(), BOOLEAN_TYPE);
        simpleTypeMap.put(Boolean.TYPE.getSimpleName(), BOOLEAN_TYPE);
    }

    /** The view name for JSON/XML rendering. */
    private String name;

    /** The delegate renderer view to generate the JSON/XML output. */
    private View renderer;


    /**
     * name is the view name with the resolver's prefix already stripped. It picks the starting
     * rule set for the returned object.
     */
    public ResponseViewHandler(String name, Locale locale, View renderer) {
        super();
        this.name = name;
        this.renderer = renderer;
    }

    @Override
    public String getContentType() {
        // The delegate produces the actual output, so it also decides the content type.
        return renderer.getContentType();
    }

    @Override
    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Object view = null;

        // A null model or a missing "return" attribute leaves the model untouched and skips
        // conversion.
        Object value = model!= null ? model.get(MODEL_ATTRIBUTE) : null;
        if ( value!=null ) {
            view = prepare(value, name, request);
            // The model is replaced by a singleton holding only the converted value, so any other
            // model attributes are not passed to the delegate renderer.
            model = Collections.singletonMap(MODEL_ATTRIBUTE, view);
        }

        // Exceptions were already converted above into an {exception, message} map. This branch
        // only sets the log level and the status code.
        if ( value instanceof Exception ) {
            HttpStatus status =  HttpStatus.INTERNAL_SERVER_ERROR;

            // Most exceptions log at WARN. Null pointer, executor and IO failures count as server
            // faults and log at ERROR.
            Level level= Level.WARN;
            if (value instanceof NullPointerException
                    || value instanceof RejectedExecutionException
                    || value instanceof ExecutionException
                    || value instanceof IOException
                    ) {
                level= Level.ERROR;
            }
            remoting.log(level, "REST-API call caused Exception", (Exception) value);


            // A @ResponseStatus annotation anywhere in the exception's type hierarchy takes
            // precedence over all the instanceof checks below. Without one, the first matching
            // check wins, and anything unmatched stays 500.
            ResponseStatus annotation = AnnotationUtils.findAnnotation(value.getClass(), ResponseStatus.class);
            if ( annotation != null ) {
                status = annotation.value();
            } else if ( value instanceof IllegalArgumentException ) {
                status = HttpStatus.BAD_REQUEST;
            } else if ( value instanceof AuthenticationRequiredException ) {
                // The challenge header value comes from the exception itself. A
                // FailedLoginException gets the default challenge instead, and both give 401.
                response.setHeader(AuthenticationRequiredException.AUTHENTICATION_HEADER, ((AuthenticationRequiredException)value).getAuthentication());
                status = HttpStatus.UNAUTHORIZED;
            } else if ( value instanceof FailedLoginException ) {
                response.setHeader(AuthenticationRequiredException.AUTHENTICATION_HEADER, AuthenticationRequiredException.DEFAULT_AUTHENTICATION);
                status = HttpStatus.UNAUTHORIZED;
            } else if ( value instanceof SecurityException ) {
                status = HttpStatus.FORBIDDEN;
            }

            response.setStatus(status.value());
        } else if ( "POST".equalsIgnoreCase(request.getMethod()) && view instanceof Map ) {
            Object uri = ((Map<?, ?>)view).get("uri");
            if ( uri!=null ) {
                response.setHeader("Location", uri.toString());
            }
        }

        // Runs in every case, including when no conversion happened. The delegate then gets the
        // original model.
        renderer.render(model, request, response);
    }

    /**
     * Recursively converts a value using viewName as the rule key. Arrays become Object arrays and
     * collections become lists. Maps, entries, DTOs, dates and exceptions become maps or strings.
     * Class objects become type descriptions. Empty arrays, collections and maps are returned as
     * the original object, and any other type (strings, numbers, DTOs without a view) passes
     * through unchanged.
     */
    public static Object prepare(Object value, String viewName, HttpServletRequest request) {
        Object result = value;

        if ( value!=null ) {
            if ( value.getClass().isArray() ) {
                int length = Array.getLength(value);
                if ( length>0 ) {
                    Object[] array = new Object[length];
                    for (int index = 0; index<length; index++) {
                        // Every element is converted with the same view name, so all elements
                        // follow one rule set.
                        array[index] = prepare(Array.get(value, index), viewName, request);
                    }
                    result = array;
                }
            } else if ( value instanceof Collection<?> ) {
                Collection<?> collection = (Collection<?>)value;
                if ( collection.size()>0 ) {
                    List<Object> list = new java.util.ArrayList<Object>(collection.size());
                    for ( Object member : collection ) {
                        list.add(prepare(member, viewName, request));
                    }
                    result = list;
                }
            } else if ( value instanceof Map<?, ?> ) {
                Map<?, ?> map = (Map<?, ?>)value;
                if ( map.size()>0 ) {
                    Map<Object, Object> mapped = new LinkedHashMap<Object, Object>(map.size());

                    // Keys and values get their own view names. For viewName "Foo" the key view is
                    // the value of "Foo.key.view" if configured, else "Foo.key". The value view
                    // works the same way. A null view name stays null, so getView() falls back to
                    // each element's class.
                    String keyView = viewName!=null ? StringUtils.defaultString(config.getProperty(viewName + ".key.view"), viewName + ".key") : null;
                    String valView = viewName!=null ? StringUtils.defaultString(config.getProperty(viewName + ".value.view"), viewName + ".value") : null;

                    for ( Map.Entry<?, ?> entry : map.entrySet() ) {
                        mapped.put(prepare(entry.getKey(), keyView, request), prepare(entry.getValue(), valView, request));
                    }

                    result = mapped;
                }
            } else if ( value instanceof Map.Entry<?, ?> ) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>)value;
                Map<String, Object> mapped = new LinkedHashMap<String, Object>(4);

                // An entry becomes a two-field map. The field names default to "key" and "value"
                // and can be renamed with "<view>.key.name" and "<view>.value.name".
                String keyName = viewName!=null ? StringUtils.defaultString(config.getProperty(viewName + ".key.name"), "key") : "key";
                String keyView = viewName!=null ? StringUtils.defaultString(config.getProperty(viewName + ".key.view"), viewName + ".key") : null;
                String valName = viewName!=null ? StringUtils.defaultString(config.getProperty(viewName + ".value.name"), "value") : "value";
                String valView = viewName!=null ? StringUtils.defaultString(config.getProperty(viewName + ".value.view"), viewName + ".value") : null;

                mapped.put(keyName, prepare(entry.getKey(), keyView, request));
                mapped.put(valName, prepare(entry.getValue(), valView, request));

                result = mapped;
            } else if ( value instanceof BaseDto ) {
                // Uses the given view name only if config defines it. Otherwise it walks the DTO's
                // class hierarchy. A null result leaves the DTO unconverted.
                String view = getObjectView(value, viewName);
                if ( view!=null ) {
                    Map<String, Object> mapped = new LinkedHashMap<String, Object>();
                    // The view's config value is a comma-separated list of bean property paths.
                    // Their order sets the key order of the resulting LinkedHashMap.
                    StringTokenizer parser = new StringTokenizer(config.getProperty(view), ",");
                    while (parser.hasMoreTokens()) {
                        String property = parser.nextToken().trim();
                        String alias = property;
                        Object propValue = null;

                        // "tracker.name trackerName" reads path tracker.name under alias
                        // trackerName. "tracker.name" alone keeps the path and takes its last
                        // segment "name" as alias. "id" uses itself as both. A separator at index
                        // 0 is ignored because of the > 0 checks.
                        int sep = property.indexOf(' ');
                        if ( sep>0 ) {
                            alias = property.substring(sep+1).trim();
                            property = property.substring(0, sep).trim();
                        } else if ( (sep = property.lastIndexOf('.')) >0 ) {
                            alias = property.substring(sep+1).trim();
                        }

                        try {
                            String propView = ResponseViewHandler.getFieldProperty(value.getClass(), view, property, alias, "view");

                            propValue = PropertyUtils.getProperty(value, property);
                            // The nested value is converted with the field's configured "view"
                            // setting if present. Otherwise it uses "<view>.<alias>", e.g.
                            // "Foo.tracker" for the tracker field of view Foo.
                            propValue = ResponseViewHandler.prepare(propValue, StringUtils.defaultIfEmpty(propView, view + "." + alias), request);

                            // A format applies only to string results, or to null results of the
                            // uri, name and description aliases, so these can be built even
                            // without a backing property. The format replaces the whole value.
                            // Each ${prop} in it is filled from the DTO itself, e.g. "/item/${id}"
                            // with id 7 gives "/item/7".
                            if ( propValue instanceof String || (propValue==null && ("uri".equals(alias) || "name".equals(alias) || "description".equals(alias))) ) {
                                String format = ResponseViewHandler.getFormat(value.getClass(), view, property, alias);
                                if ( format!=null ) {
                                    propValue = RegexpUtils.replaceAllRegexpMatches(format, PROPERTY_REFERENCE_PATTERN, new RegexpUtils.IReplacementLogic() {

                                        @Override
                                        public String getReplacement(Matcher matcher) {
                                            String propName = matcher.group(1);
                                            String replace = null;
                                            try {
                                                // A lookup failure leaves the replacement null and
                                                // does not abort the other fields. The same is true
                                                // of a null property value: String.valueOf turns it
                                                // into the text "null", not into null.
                                                replace = String.valueOf(PropertyUtils.getProperty(value, propName));
                                            } catch (Throwable ex) {
                                            }
                                            return replace;
                                        }
                                    });
                                }
                            }
                        } catch ( NestedNullException ex ) {
                            // BeanUtils throws this when an intermediate step of a nested path
                            // such as tracker.name is null. The field is then simply omitted.
                            propValue = null; // consider null objects as no nested end value
                        } catch ( Throwable ex ) {
                            // Any other failure affects only this field: it is logged with class,
                            // view and property, and the remaining fields are still produced.
                            logger.warn(new StringBuilder("prepare(class=").append(value.getClass()).append(", view=").append(view).append(", property=").append(property).append(") failed").toString(), ex);
                            propValue = null;
                        }

                        // Null values are dropped, so a missing key in the output means null or
                        // failed.
                        if ( propValue!=null  ) {
                            mapped.put(alias, propValue);
                        }
                    }

                    result = mapped;
                }
            } else if ( value instanceof Date ) {
                Date date = (Date)value;
                // Printed in ISO 8601 without milliseconds, with Joda's default time zone offset.
                result = ISO_DATE_TIME.print(date.getTime());
            } else if ( value instanceof Exception ) {
                // Only the simple class name and the message are exposed; no stack trace or cause.
                // The message may be null.
                Exception ex = (Exception)value;
                Map<String, Object> mapped = new LinkedHashMap<String, Object>(4);

                mapped.put("exception", ex.getClass().getSimpleName());
                mapped.put("message", ex.getMessage());

                result = mapped;
            } else if ( value instanceof Class<?> ) {
                Class<?> type = (Class<?>)value;
                String view = null;

                // The assignment inside the condition means the view lookup only runs for DTO
                // classes. A DTO class without a view falls through to the checks below.
                if ( BaseDto.class.isAssignableFrom(type) && (view = getView(type, viewName))!=null ) {
                    result = describeClass(type, view, request);
                } else if (type.isEnum()) {
                    Enum<?>[] constants = (Enum[]) type.getEnumConstants();
                    List<String> options = new java.util.ArrayList<String>(constants.length);
                    for (Enum<?> constant : constants ) {
                        options.add(constant.name());
                    }
                    result = Collections.singletonMap("enum", options);
                } else if (Date.class.isAssignableFrom(type)) {
                    Map<String, Object> dateType = new LinkedHashMap<String, Object>(4);
                    dateType.put("type", "string");
                    dateType.put("format", "date-time");

                    result = dateType;
                } else {
                    String typeName = type.getSimpleName();
                    if (simpleTypeMap.containsKey(typeName)) {
                        typeName = simpleTypeMap.get(typeName);
                    } else {
                        typeName = typeName.toLowerCase();
                    }
                    result = Collections.singletonMap("type", typeName);
                }
            }
        }

        return result;
    }

    /**
     * Gives code in the same package access to the shared rule table.
     */
    static Properties getProperties() {
        return config;
    }

    /**
     * Returns, which kind of information should be visible for the given class (or its superclass).
     * @param dtoClass Our class.
     * @param viewName We can force a certain kind of view with the {@code viewName} parameter. If it's {@code null}, will
     *                be determined automatically.
     * @return The visibility key.
     */
    public static String getView(Class<?> dtoClass, String viewName) {
        // A caller-supplied view name is used only if config defines it. Otherwise the first class
        // in the hierarchy whose simple name is a key wins. For class A extends B, with only "B"
        // configured, the result is "B".
        if ( StringUtils.isBlank(viewName)==false && config.getProperty(viewName)!=null ) {
            return viewName;
        }

        for ( Class<?> type=dtoClass; type!=null; type=type.getSuperclass() ) {
            viewName = type.getSimpleName();
            if ( config.getProperty(viewName)!=null ) {
                return StringUtils.trimToNull(viewName);
            }
        }

        return null;
    }

    /**
     * For a null object, viewName is returned as given, without checking that config defines it.
     */
    public static String getObjectView(Object object, String viewName) {
        if ( object!=null ) {
            viewName = getView(object.getClass(), viewName);
        }

        return viewName;
    }

    /**
     * Lookup order: "<view>.<alias>", then "<view>.<property>", then the same two keys with each
     * class's simple name, from the class up through its superclasses. The first key found ends
     * the search. A blank value returns null and so also hides any later match.
     */
    public static String getFormat(Class<?> dtoClass, String view, String property, String alias) {
        String format = config.getProperty(view + "." + alias);
        if ( format!=null ) {
            return StringUtils.trimToNull(format);
        }

        format = config.getProperty(view + "." + property);
        if ( format!=null ) {
            return StringUtils.trimToNull(format);
        }

        for ( Class<?> type=dtoClass; type!=null; type=type.getSuperclass() ) {
            format = config.getProperty(type.getSimpleName() + "." + alias);
            if ( format!=null ) {
                return StringUtils.trimToNull(format);
            }

            format = config.getProperty(type.getSimpleName() + "." + property);
            if ( format!=null ) {
                return StringUtils.trimToNull(format);
            }
        }

        return null;
    }

    /**
     * Same search as getFormat() but with a single key suffix: the view first, then the class
     * hierarchy. A blank value returns null and stops the search.
     */
    public static String getProperty(Class<?> dtoClass, String view, String property) {
        String result = config.getProperty(view + "." + property);
        if ( result!=null ) {
            return StringUtils.trimToNull(result);
        }

        for ( Class<?> type=dtoClass; type!=null; type=type.getSuperclass() ) {
            result = config.getProperty(type.getSimpleName() + "." + property);
            if ( result!=null ) {
                return StringUtils.trimToNull(result);
            }
        }

        return null;
    }

    /**
     * Looks up a per-field setting such as "view", "label" or "options". For view "Foo", path
     * "tracker.name" and alias "trackerName", it tries "Foo.trackerName.view", then
     * "Foo.tracker.name.view", then both forms for each class name in the hierarchy.
     */
    public static String getFieldProperty(Class<?> dtoClass, String view, String field, String alias, String property) {
        String format = config.getProperty(view + "." + alias + "." + property);
        if ( format!=null ) {
            return StringUtils.trimToNull(format);
        }

        format = config.getProperty(view + "." + field + "." + property);
        if ( format!=null ) {
            return StringUtils.trimToNull(format);
        }

        for ( Class<?> type=dtoClass; type!=null; type=type.getSuperclass() ) {
            format = config.getProperty(type.getSimpleName() + "." + alias + "." + property);
            if ( format!=null ) {
                return StringUtils.trimToNull(format);
            }

            format = config.getProperty(type.getSimpleName() + "." + field + "." + property);
            if ( format!=null ) {
                return StringUtils.trimToNull(format);
            }
        }

        return null;
    }

    /**
     * The configured value is used as a message code. With a null default message, Spring's
     * MessageSource throws NoSuchMessageException when the code is missing for the locale.
     */
    public static String getFieldProperty(Class<?> dtoClass, String view, String field, String alias, String property, Locale locale, MessageSource messageSource) {
        String result = getFieldProperty(dtoClass, view, field, alias, property);
        if ( result!=null ) {
            result = messageSource.getMessage(result, null, null, locale);
        }

        return result;
    }

    /**
     * Builds a JSON-schema-like map for a DTO class under a view: optional title, description and
     * plural, type "object", one property entry per field in the view's list, and an optional
     * "required" list. Nested DTO types are described by recursing through prepare().
     */
    public static Map<String, Object> describeClass(Class<?> type, String view, HttpServletRequest request) {
        Map<String, Object> description = new LinkedHashMap<String, Object>(8);

        for ( String property : RESOURCE_PROPERTIES ) {
            String propVal = getProperty(type, view, property);
            if ( propVal!=null ) {
                // The resource names are renamed to schema terms: label becomes "title" and
                // tooltip becomes "description". "plural" keeps its name.
                description.put("label".equals(property) ? "title" : "tooltip".equals(property) ? "description" : property, propVal);
            }
        }

        description.put("type", "object");

        Map<String, Map<String, Object>> fields = new LinkedHashMap<String, Map<String, Object>>(20);

        StringTokenizer parser = new StringTokenizer(config.getProperty(view), ",");
        while (parser.hasMoreTokens()) {
            String property = parser.nextToken().trim();
            String alias = property;

            int sep = property.indexOf(' ');
            if ( sep>0 ) {
                alias = property.substring(sep+1).trim();
                property = property.substring(0, sep).trim();
            } else if ( (sep = property.lastIndexOf('.')) >0 ) {
                alias = property.substring(sep+1).trim();
            }

            Map<String, Object> field = new LinkedHashMap<String, Object>(8);
            // Without a configured label, the title is "URI" for the uri alias and the capitalized
            // alias otherwise, e.g. "name" becomes "Name".
            field.put("title", StringUtils.defaultIfEmpty(getFieldProperty(type, view, property, alias, "label"), "uri".equals(alias) ? "URI" : StringUtils.capitalize(alias)));

            String fieldDesc = getFieldProperty(type, view, property, alias, "tooltip");
            if ( fieldDesc!=null ) {
                field.put("description", fieldDesc);
            }

            Type propType = null;
            // This fallback type is used when the path cannot be resolved on the bean: Integer for
            // id, String for everything else.
            Class<?> propClass = "id".equals(alias) ? Integer.class : String.class;

            String propView = getFieldProperty(type, view, property, alias, "view");

            // Walks the dotted path through bean descriptors, e.g. "tracker.name" reads
            // getTracker's type and then looks up name on that class. The last matched segment
            // decides the generic and raw types. Any failure keeps whatever was found so far.
            try {
                Class<?> currType = type;
                StringTokenizer parser2 = new StringTokenizer(property, ".");
                while (parser2.hasMoreTokens()) {
                    String nextProp = StringUtils.trimToNull(parser2.nextToken());

                    for ( PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(currType) ) {
                        if ( StringUtils.equals(descriptor.getName(), nextProp) ) {
                            propType = descriptor.getReadMethod().getGenericReturnType();
                            propClass = descriptor.getPropertyType();

                            currType = propClass;
                            break;
                        }
                    }
                }
            } catch ( Throwable ex ) {
                // do nothing
            }

            // Multi-valued fields are described by their element type: an array's component type,
            // or the content type of a collection-like generic type, e.g. List<String> gives
            // String.
            boolean multiple = false;
            if ( propClass.isArray() ) {
                multiple = true;
                propClass = propClass.getComponentType();
            } else if ( propType!=null ) {
                JavaType javaType = TypeFactory.defaultInstance().constructType(propType);
                if ( javaType.isCollectionLikeType() ) {
                    multiple = true;
                    propClass = javaType.getContentType().getRawClass();
                }
            }

            // The element class is described with the field's own view if configured, else
            // "<view>.<alias>".
            Object typeDesc = prepare(propClass, StringUtils.defaultIfEmpty(propView, view + "." + alias), request);

            if ( propClass.isEnum() ) {
                if ( multiple ) {
                    field.put("type", "array");
                    field.put("items", typeDesc);
                    field.put("uniqueItems", Boolean.TRUE);
                } else {
                    // A single enum field takes the {"enum": [...]} fragment directly into its own
                    // map.
                    field.putAll((Map<? extends String, ? extends Object>)typeDesc);
                }
            } else {
                List<String> options = null;

                // Configured options are a comma-separated list, and blank items are skipped. With
                // a format, each ${...} reference in the format is replaced by the option, e.g.
                // format "/item/${id}" and option "5" give "/item/5". Matcher.replaceAll treats
                // '$' and '\' inside an option as special characters.
                String fieldOptions = getFieldProperty(type, view, property, alias, "options");
                if ( fieldOptions!=null ) {
                    String format = getFormat(type, view, property, alias);
                    options = new java.util.ArrayList<String>();

                    StringTokenizer parser2 = new StringTokenizer(fieldOptions, ",");
                    while (parser2.hasMoreTokens()) {
                        String option = StringUtils.trimToNull(parser2.nextToken());
                        if ( option!=null ) {
                            if ( format!=null ) {
                                option = PROPERTY_REFERENCE_PATTERN.matcher(format).replaceAll(option);
                            }
                            options.add(option);
                        }
                    }
                }

                // For arrays and collections, configured options take the place of the element
                // type description.
                if ( multiple ) {
                    field.put("type", "array");
                    if ( options!=null && options.size()>0 ) {
                        field.put("items", Collections.singletonMap("enum", options));
                    } else {
                        field.put("items", typeDesc);
                    }
                } else if ( options!=null && options.size()>0 ) {
                    field.put("enum", options);
                } else if ( typeDesc instanceof Map ) {
                    Map<String, Object> typeMap = (Map<String, Object>)typeDesc;
                    for (Map.Entry<String, Object> attribute : typeMap.entrySet() ) {
                        // Copies the type's attributes into the field, except "plural" and keys
                        // already set, so the field's own title and description take precedence
                        // over those of a nested DTO.
                        if ( !"plural".equals(attribute.getKey()) && !field.containsKey(attribute.getKey()) ) {
                            field.put(attribute.getKey(), attribute.getValue());
                        }
                    }

                    String format = StringUtils.trimToNull(getFieldProperty(type, view, property, alias, "format"));
                    if ( format!=null ) {
                        field.put("format", format);
                    }

                    String maxLength = StringUtils.trimToNull(getFieldProperty(type, view, property, alias, "maxLength"));
                    if ( maxLength!=null ) {
                        try
                        {
                            // A maxLength value that is not an integer is silently ignored.
                            field.put("maxLength", Integer.valueOf(maxLength));
                        }
                        catch ( Throwable ex ) {}
                    }
                } else {
                    field.put("type", typeDesc);
                }
            }

            // Any field with the uri alias ends up with format "uri", overriding a configured
            // format.
            if ( "uri".equals(alias) ) {
                field.put("format", "uri");
            }

            fields.put(alias, field);
        }

        description.put("properties", fields);

        // "required" is a comma-separated list of aliases. Names that are not in the described
        // fields are dropped, and the key is omitted when none remain.
        String required = getProperty(type, view, "required");
        if ( required!=null ) {
            List<String> fieldNames = new ArrayList<String>(fields.size());
            StringTokenizer parser1 = new StringTokenizer(required, ",");
            while (parser1.hasMoreTokens()) {
                String property = StringUtils.trimToNull(parser1.nextToken());
                if ( property!=null && fields.containsKey(property) ) {
                    fieldNames.add(property);
                }
            }

            if ( fieldNames.size()>0 ) {
                description.put("required", fieldNames);
            }
        }

        return description;
    }
}

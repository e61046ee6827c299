/*
 * Stand-in for the StreamBase contrib tuple-to-bean converter: fills a bean through its setters.
 */
package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class BeanPojoize<T> {

    /**
     * Makes the converters that a PojoizerFactory hands out for nested beans.
     */
    public static class Builder {
        public <B> BeanPojoize<B> build(Supplier<B> supplier, Schema schema, PojoizerFactory factory) {
            return new BeanPojoize<B>(supplier, schema, factory);
        }
    }

    private final Supplier<T> supplier;
    private final Schema schema;
    private final PojoizerFactory factory;

    public BeanPojoize(Supplier<T> supplier, Schema schema, PojoizerFactory factory) {
        this.supplier = supplier;
        this.schema = schema;
        this.factory = factory;
    }

    /**
     * Makes a bean and, for each non-null field, calls its setter set&lt;FieldName&gt;; a tuple
     * field becomes a nested bean and a list of tuples a list of beans, of the setter's parameter
     * type. A field with no matching setter is skipped.
     */
    public T apply(Tuple tuple) throws StreamBaseException {
        T bean = supplier.get();
        for (Schema.Field f : schema) {
            Method setter = findSetter(bean.getClass(), "set" + f.getName());
            if (setter == null || tuple.isNull(f.getName())) {
                continue;
            }
            Object value = convert(tuple.getField(f.getName()), f.getCompleteDataType(),
                    setter.getGenericParameterTypes()[0]);
            try {
                setter.invoke(bean, value);
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                throw new StreamBaseException(Msg.format("Can not set {0} on {1}: {2}", f.getName(),
                        bean.getClass().getSimpleName(), e.getMessage()), e);
            }
        }
        return bean;
    }

    private static Method findSetter(Class<?> type, String name) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) {
                return m;
            }
        }
        return null;
    }

    private Object convert(Object value, CompleteDataType type, Type target) throws StreamBaseException {
        if (value instanceof Tuple) {
            Class<?> beanType = (Class<?>) (target instanceof ParameterizedType ? ((ParameterizedType) target).getRawType() : target);
            return factory.create(beanType, type.getSchema()).apply((Tuple) value);
        }
        if (value instanceof List) {
            Type elementType = target instanceof ParameterizedType
                    ? ((ParameterizedType) target).getActualTypeArguments()[0] : Object.class;
            List<Object> list = new ArrayList<Object>();
            for (Object element : (List<?>) value) {
                list.add(element == null ? null : convert(element, type.getElementType(), elementType));
            }
            return list;
        }
        return value;
    }
}

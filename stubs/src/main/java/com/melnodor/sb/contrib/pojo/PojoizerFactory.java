/*
 * Stand-in for the StreamBase contrib factory of tuple-to-bean converters.
 */
package com.melnodor.sb.contrib.pojo;

import com.melnodor.sb.Schema;

public class PojoizerFactory {
    private BeanPojoize.Builder builder = new BeanPojoize.Builder();

    public void setBuilder(BeanPojoize.Builder builder) {
        this.builder = builder;
    }

    /**
     * A converter for beans of a class with a public no-argument constructor.
     */
    public <T> BeanPojoize<T> create(Class<T> type, Schema schema) {
        return builder.build(() -> {
            try {
                return type.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Can not make a " + type.getName(), e);
            }
        }, schema, this);
    }
}

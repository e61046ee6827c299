/*
 * Stand-in for the StreamBase descriptor of a property whose values are an enum's constants.
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

public class JavaEnumPropertyDescriptor extends SBPropertyDescriptor {

    public JavaEnumPropertyDescriptor(String propertyName, Class<?> beanClass, Class<? extends Enum<?>> enumClass)
            throws IntrospectionException {
        super(propertyName, beanClass);
        setValue("enumValues", enumClass.getEnumConstants());
    }
}

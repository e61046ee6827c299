/*
 * Stand-in for the StreamBase property descriptor, with fluent setters for the property sheet.
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * optional() stores only a named feature value; displayName and description fill java.beans
 * fields.
 */
public class SBPropertyDescriptor extends PropertyDescriptor {

    public SBPropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
    }

    public SBPropertyDescriptor optional() {
        setValue("optional", Boolean.TRUE);
        return this;
    }

    public SBPropertyDescriptor displayName(String displayName) {
        setDisplayName(displayName);
        return this;
    }

    public SBPropertyDescriptor description(String description) {
        setShortDescription(description);
        return this;
    }
}

/*
 * Stand-in for the StreamBase property sheet base: a java.beans BeanInfo whose property
 * descriptors come from getPropertyDescriptorsChecked().
 */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public abstract class SBSimpleBeanInfo extends SimpleBeanInfo {

    public abstract SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException;

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            return getPropertyDescriptorsChecked();
        } catch (IntrospectionException e) {
            throw new IllegalStateException(getClass().getName() + ": " + e.getMessage(), e);
        }
    }
}

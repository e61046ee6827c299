/*
 * Describes the delete adapter's five configurable properties to the StreamBase property tooling,
 * giving each one a display name, a description and the optional flag. Each descriptor names a
 * property that LiveViewDelete exposes through its get and set methods.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * JavaBeans property configuration class for LiveViewDelete.  Configures
 * the display names and descriptions of the adapter properties.
 *
 */
public
class LiveViewDeleteBeanInfo
    extends SBSimpleBeanInfo
{
    /**
     * Must match the getLogLevel and setLogLevel pair on LiveViewDelete, and the enum descriptor
     * ties this property to the Operator.LogLevel type.
     */
    public final static String LOG_LEVEL_PROPERTY_NAME = "logLevel";
    
    /**
     * These names must match getShareConnection/setShareConnection and
     * getConnectInline/setConnectInline on LiveViewDelete.
     */
    static public String SHARE_CONNECTION	= "shareConnection";
    static public String CONNECT_IN_LINE	= "connectInline";

	@Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // All five descriptors are marked optional, so none has to be set; the adapter's
        // constructor supplies defaults for shareConnection, uri and logLevel.
        SBPropertyDescriptor[] p =
    	{	new SBPropertyDescriptor("encapsulatingLV", LiveViewDelete.class)
    			.optional()
    			.displayName("Set Server URI to encapsulating LiveView")
    			.description("If this adapter is running inside a LiveView application, connect to the encapulating LiveView server")
        ,   new SBPropertyDescriptor("uri", LiveViewDelete.class)
        		.displayName("    LiveView Server URI")
        		.description("")
                .optional()
        ,   new SBPropertyDescriptor(SHARE_CONNECTION, LiveViewDelete.class)
        		.displayName("Share LiveView Connection")
        		.description("If checked, this adapter will share a LiveView connection with all other LiveView adapters connected to the same URI")
                .optional()
        ,   new SBPropertyDescriptor(CONNECT_IN_LINE, LiveViewDelete.class)
        		.displayName("Connect Inline")
        		.description("If not currently connected, try to connect when the delete query arrives. This can cause long application hangs while the connection is attempted")
                .optional()        
         ,  new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, LiveViewDelete.class, Operator.LogLevel.class)
                .displayName("Log Level")
                .description("Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value.")
                .optional()                
        };
        return p;
    }
}

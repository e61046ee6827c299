/*
 * Describes the configurable properties of LiveViewPublish to the bean introspection machinery,
 * giving each one a display name, a description and an optional flag. The name constants are
 * public so that other adapters' BeanInfo classes can reuse them, and in the same way this class
 * takes the share-connection and connect-inline names from LiveViewDeleteBeanInfo. The log level
 * entry goes through JavaEnumPropertyDescriptor, which ties the property to the Operator.LogLevel
 * enum rather than to free text.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * JavaBeans property configuration class for LiveViewPublish.  Configures
 * the display names and descriptions of the adapter properties.
 *
 */
public
class LiveViewPublishBeanInfo
    extends SBSimpleBeanInfo
{
    /**
     * Each name must match a getter/setter pair on LiveViewPublish, here getLvTableName/setLvTableName,
     * or bean introspection fails. LiveViewCreateDropTables and LiveViewAlerts name their URI property
     * through URI_NAME too.
     */
    public final static String LVTABLE_NAME = "lvTableName";

    /**
     * Under the JavaBeans naming convention this name needs getUri/setUri accessors; the tests set
     * the URI of several adapters through setUri.
     */
    public final static String URI_NAME = "uri";

    /**
     * Maps to getLogLevel/setLogLevel, and its descriptor limits the values to the constants of
     * Operator.LogLevel.
     */
    public final static String LOG_LEVEL_PROPERTY_NAME = "logLevel";

	/**
	 * Builds a new array on every call. Every descriptor is created against LiveViewPublish.class,
	 * so each name must resolve to accessors on that class itself.
	 */
	@Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        // Every property is marked optional. encapsulatingLV makes the adapter ignore uri and
        // connect to a URI built from the liveview.port, liveview.ssl.port and liveview.ssl.only
        // system properties (see ConnectionTest). The limits stated in the descriptions, such as
        // ackPeriod being at least 100 or pubName being needed for reliable publishing, are only
        // text shown to users, and nothing in this class enforces them.
        SBPropertyDescriptor[] p =
    	{	new SBPropertyDescriptor("encapsulatingLV", LiveViewPublish.class)
    			.optional()
    			.displayName("Set Server URI to encapsulating LiveView")
    			.description("If this adapter is running inside a LiveView application, connect to the encapulating LiveView server")
        ,   new SBPropertyDescriptor(URI_NAME, LiveViewPublish.class)
        		.displayName("    LiveView Server URI")
        		.description("")
                .optional()
        ,   new SBPropertyDescriptor(LVTABLE_NAME, LiveViewPublish.class)
        		.displayName("LiveView Table Name")
        		.description("The LiveView table to publish to")
                .optional()
        ,   new SBPropertyDescriptor("dynamicTableName", LiveViewPublish.class)
        		.displayName("Dynamic Table Name")
        		.description("If checked, the first field of each input tuple names the table to publish to")
                .optional()
        ,   new SBPropertyDescriptor("adHoc", LiveViewPublish.class)
        		.displayName("Ad Hoc Publishing")
        		.description("If checked, each input tuple holds a table name and the JSON data to publish to it")
                .optional()
        ,   new SBPropertyDescriptor("strictSchema", LiveViewPublish.class)
        		.displayName("Strict Schema")
        		.description("If checked, the input schema must match the table schema")
                .optional()
        ,   new SBPropertyDescriptor("throughPort", LiveViewPublish.class)
        		.displayName("Enable Through Port")
        		.description("If checked, every input tuple is passed on to a second output port")
                .optional()
        ,   new SBPropertyDescriptor("deleteField", LiveViewPublish.class)
        		.displayName("Delete Field")
        		.description("Name of a boolean input field that, when true, deletes the row instead of publishing it")
                .optional()
        ,   new SBPropertyDescriptor(LiveViewDeleteBeanInfo.SHARE_CONNECTION, LiveViewPublish.class)
        		.displayName("Share LiveView Connection")
        		.description("If checked, this adapter will share a LiveView connection with all other LiveView adapters connected to the same URI")
                .optional()
        ,   new SBPropertyDescriptor(LiveViewDeleteBeanInfo.CONNECT_IN_LINE, LiveViewPublish.class)
        		.displayName("Connect Inline")
        		.description("If not currently connected, try to connect when a tuple arrives. This can cause long application hangs while the connection is attempted")
                .optional()
        ,   new SBPropertyDescriptor("bufferSize", LiveViewPublish.class)
        		.displayName("Publisher Buffer Size")
        		.description("Number of tuples the publisher buffers before sending")
                .optional()
        ,   new SBPropertyDescriptor("flushInterval", LiveViewPublish.class)
        		.displayName("Publisher Flush Interval")
        		.description("Milliseconds after which buffered tuples are sent")
                .optional()
        ,   new SBPropertyDescriptor("reliablePub", LiveViewPublish.class)
        		.displayName("Reliable Publishing")
        		.description("If checked, publishing is acknowledged with the last published and persisted sequence numbers")
                .optional()
        ,   new SBPropertyDescriptor("pubName", LiveViewPublish.class)
        		.displayName("Publisher Name")
        		.description("Long lived publisher name, required for reliable publishing")
                .optional()
        ,   new SBPropertyDescriptor("seqField", LiveViewPublish.class)
        		.displayName("Sequence Number Field")
        		.description("Name of the long input field holding the sequence number")
                .optional()
        ,   new SBPropertyDescriptor("ackPeriod", LiveViewPublish.class)
        		.displayName("Acknowledge Period")
        		.description("Milliseconds between acknowledgements, at least 100")
                .optional()
         ,  new JavaEnumPropertyDescriptor(LOG_LEVEL_PROPERTY_NAME, LiveViewPublish.class, Operator.LogLevel.class)
                .displayName("Log Level")
                .description("Sets the log level used by the adapter. This setting operates independently of the top-level StreamBase log level value.")
                .optional()
        };
        return p;
    }
}

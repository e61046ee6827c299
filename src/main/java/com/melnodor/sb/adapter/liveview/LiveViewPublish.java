/*
 * Publishes incoming tuples to LiveView tables through TablePublisher objects created from a
 * LiveViewConnection held by the Common helper. The table can be named in three ways: a fixed
 * name, a per-tuple name in field 0, or ad-hoc mode, where field 0 names the table and field 1
 * holds JSON data. typecheck validates the configuration and records field indexes, and init
 * starts the run loop, which reconnects in the background. processTuple then publishes each tuple
 * through a per-table publisher cache and reports failures as status tuples. publishConnect
 * rebuilds the caches on every connection, and it is synchronized with getTablePublisher because
 * both the processing thread and the background thread can call them.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.PubListenerConfig;
import com.melnodor.liveview.client.PublisherExceptionEvent;
import com.melnodor.liveview.client.PublisherListener;
import com.melnodor.liveview.client.PublisherStatusEvent;
import com.melnodor.liveview.client.TablePublisher;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * StreamBase LiveView publisher operator.<br>
 * <br>
 * Receives incoming tuples and publishes them to LiveView tables.
 * <br>
 * Fields in the tuple with names matching the field names of the underlying table are mapped into the table. All other fields are ignored.<br>
 * <br>
 * Connects and reconnects automatically.<br>
 * 
 */
public class LiveViewPublish extends OutputAdapter implements Parameterizable, Runnable
{
    /** Input port for the tuples to publish */
    public static final int PUBLISH_IN_PORT = 0;

    /**
     * When true, typecheck replaces common.uri with the URI from common.getEncapsulatingURI(), and
     * shouldEnableUri disables the URI property.
     */
    private boolean encapsulatingLV;
    /**
     * When true, input tuples are published as they are (minus the delete field) and validateTable
     * receives publishSchema; when false, fields are mapped by name and type into a cached table
     * tuple. The dynamic and ad-hoc setters force it to false.
     */
    private boolean strictSchema;
    /**
     * Adds output port THROUGH_PORT, which receives every input tuple unchanged; getPortCounts,
     * typecheck and processTuple all read this flag.
     */
    private boolean throughPort = false;
    private final int THROUGH_PORT = 1;

    // End dialog properties
    private String lvTableName;
    /**
     * Name of a BOOL input field whose value becomes the delete flag passed to publish; typecheck
     * sets it to "CQSDelete" when the input schema has that field and no name was configured.
     */
    private String deleteFieldName;
    /**
     * Set in typecheck and read only when common.cqsDelete is true.
     */
    private int deleteFieldIndex;
    /**
     * When true, the table name comes from field 0 of each tuple, and publishConnect skips
     * validating a static table.
     */
    private boolean isDynamicTablename;
    /**
     * Lets the processing thread attempt a connection itself when a tuple arrives while
     * disconnected, instead of relying only on the run loop.
     */
    private boolean connectInline = false;

    /**
     * Built in publishConnect only for strict schema with a delete field; it copies input tuples
     * into tableSchema, which drops the delete field.
     */
    private TupleCopier tupleCopier = null; // copies from sb schema value in for publish

    /**
     * The input schema without the delete field, so published tuples carry only table columns.
     */
    private Schema tableSchema = null;

    /**
     * Holds the URI, connection, status schema and logging helpers that the operator, the run loop
     * and MyPubListener all use.
     */
    private Common common;

    /**
     * Applied to the logger in init; the constructor defaults it to INFO.
     */
    private LogLevel logLevel;

    // reconnect interval, can be overridden by a system property
    private static final int RECONNECT_SLEEP = Integer.
            parseInt(Util.getSystemProperty("streambase.adapter.lvpublish.reconnectms",
                                            "1000"));

    /* Publisher parameters */
    private int bufferSize;
    /**
     * Passed with bufferSize to getTablePublisher; the reliable path pairs it with milliseconds,
     * the other path with the publisher's default time unit. Defaults to 250.
     */
    private long flushInterval;
    /**
     * Requires a publisher name, a LONG sequence field and an ack period of at least 100, and
     * attaches a MyPubListener to each publisher.
     */
    private boolean reliablePub = false;
    /**
     * If empty after the reliable checks, typecheck sets it to the operator name.
     */
    private String pubName = null;
    /**
     * Field name of the sequence number; the standard path reads it by index and the ad-hoc path
     * reads it by name from the parsed JSON tuple.
     */
    private String seqFieldName = null;
    private int seqFieldIndex;
    /**
     * Given to PubListenerConfig as the callback time for status events; typecheck rejects values
     * below 100 when reliable publishing is on.
     */
    private int ackPeriod = 0;

    /**
     * Setting it also turns on isDynamicTablename, and init forces that again.
     */
    private boolean adHoc = false;

    private static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
    /**
     * System property that overrides DEFAULT_TIMESTAMP_FORMAT when JSON timestamps are parsed in
     * ad-hoc mode.
     */
    private static final String TIMESTAMP_FORMAT_PROP =
            "streambase.adapter.lvpublish.json.timestamp.format";
    /**
     * Read once in the constructor and passed to TupleJSONUtil.setTupleFromJSONLoose for every
     * ad-hoc tuple.
     */
    private String timestampFormat;

    /** The operator's human readable display name */
    private String displayName = "LiveView Publish";

    /**
     * Publisher per table name, created lazily by getTablePublisher; publishConnect and shutdown
     * close every entry, and publishConnect also clears the map.
     */
    private Map<String, TablePublisher> tablePublisher = new HashMap<String, TablePublisher>();
    // Cache the output tuple schema created from the LV table schema for each table
    private Map<String, Tuple> pubTuple = new HashMap<String, Tuple>();
    /**
     * StreamBase schema built from the LiveView table's fields, keyed by table; pubTuple holds one
     * reusable tuple of this schema per table.
     */
    private Map<String, Schema> pubSchema = new HashMap<String, Schema>();

    /**
     * Input schema captured in typecheck; publishConnect passes it to validateTable when
     * strictSchema is set.
     */
    private Schema publishSchema = null;

    /**
     * Proposed ad-hoc input schema; its order matches the typecheck rules that field 0 and field 1
     * must both be STRING.
     */
    private Schema.Field[] adHocFields =
    {
        Schema.createField(DataType.STRING, "TableName"),
        Schema.createField(DataType.STRING, "JSONData"),
        Schema.createField(DataType.BOOL, "CQSDelete")
    };

    /**
     * Proposed schema for a fixed table; any CQSDelete field here is picked up as the delete field
     * in typecheck.
     */
    private Schema.Field[] standardFields =
    {
        Schema.createField(DataType.STRING, "PublisherID"),
        Schema.createField(DataType.LONG, "PublisherSN"),
        Schema.createField(DataType.STRING, "CQSDataUpdatePredicate"),
        Schema.createField(DataType.BOOL, "CQSDelete"),
        Schema.createField(DataType.LONG, "CQSReferredCount")
    };

    /**
     * TableName comes first because dynamic publishing reads the table name from field 0.
     */
    private Schema.Field[] dynamicFields =
    {
        Schema.createField(DataType.STRING, "TableName"),
        Schema.createField(DataType.STRING, "PublisherID"),
        Schema.createField(DataType.LONG, "PublisherSN"),
        Schema.createField(DataType.STRING, "CQSDataUpdatePredicate"),
        Schema.createField(DataType.BOOL, "CQSDelete"),
        Schema.createField(DataType.LONG, "CQSReferredCount")
    };

    public LiveViewPublish()
    {
        // throughPort is still false here, so the hint is one input and one output port;
        // getPortCounts reflects the flag later.
        setPortHints(1, throughPort ? 2 : 1);
        setDisplayName(displayName);
        setShortDisplayName(displayName);
        setBufferSize(100);
        setFlushInterval(250);
        setStrictSchema(false);
        setDynamicTableName(false);

        this.common = new Common(this);
        this.common.logger = getLogger();

        // share the connection by default
        setShareConnection(true);

        // For example, with no system property set, JSON timestamps are parsed as "yyyy-MM-dd
        // HH:mm:ss.SSSZ".
        this.timestampFormat = Util.getSystemProperty(TIMESTAMP_FORMAT_PROP, DEFAULT_TIMESTAMP_FORMAT);
        setUri("lv://localhost");
        setLogLevel(LogLevel.INFO);
    }

    // Proposes an input schema matching the publishing mode
    @Override
    public Schema[] getProposedInputSchemas(String baseName)
    {
        // Ad-hoc is tested first because setAdHoc(true) also sets isDynamicTablename, which would
        // otherwise select the dynamic schema.
        if (adHoc)
        {
            return new Schema[] {new Schema(baseName + "AdHocSchema", adHocFields)};
        }
        if(isDynamicTablename)
        {
            return new Schema[] { new Schema(baseName + "DynamicSchema", dynamicFields) };
        }
        return new Schema[] { new Schema(baseName + "StandardSchema", standardFields) };
    }

    @Override
    public URL getIconResource(IconKind type)
    {
        // Any other icon kind returns null.
        switch (type)
        {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource("LiveViewPublish_48.png");
            case PALETTE_ICON_LARGE:
                return getClass().getResource("LiveViewPublish_32.png");
            case PALETTE_ICON_SMALL:
                return getClass().getResource("LiveViewPublish_16.png");
            default:
                return null;
        }
    }

    /**
     * Checks run in this order: table name, mode-specific shape of the input schema, delete field,
     * reliable settings, default publisher name, status port, URI, then through port. Besides
     * throwing, it sets deleteFieldName, deleteFieldIndex, seqFieldIndex, pubName,
     * common.cqsDelete, common.uri and the output schemas that init and processing depend on.
     */
    @Override
    public void typecheck() throws TypecheckException
    {
        requireInputPortCount(1);

        // Require LiveView table name, unless publishing to dynamic tablename
        if (!isDynamicTablename && !adHoc)
        {
            if (Util.isEmpty(lvTableName))
            {
                throw new PropertyTypecheckException(this, LiveViewPublishBeanInfo.LVTABLE_NAME,
                        "You must specify a table name");
            }
        }

        // handle input schema
        publishSchema = getInputSchema(PUBLISH_IN_PORT);
        // Field 0 supplies the per-tuple table name, so it must be STRING; an input schema with no
        // fields skips this check.
        if (isDynamicTablename && publishSchema.getFieldCount() > 0)
        {
            if (publishSchema.getField(0).getDataType() != DataType.STRING)
            {
                throw new TypecheckException("For dynamic table publishing, the first field must be a String.");
            }
        }

        if (adHoc)
        {
            // Ad-hoc tuples need index 0 for the table name and index 1 for the JSON payload,
            // which handleAdHocPublish reads by position.
            if (publishSchema.getFieldCount() < 2)
            {
                throw new TypecheckException("For ad-hoc tables, there must be a table name and data field");
            }
            if (publishSchema.getField(0).getDataType() != DataType.STRING)
            {
                throw new TypecheckException("For ad-hoc tables, the first field must be a string (table name)");
            }
            if (publishSchema.getField(1).getDataType() != DataType.STRING)
            {
                throw new TypecheckException(
                        "For ad-hoc tables, the second field must be a JSON representation of the data to be published");
            }
        }


        // establish if this is CQSDelete
        if (publishSchema.hasField("CQSDelete"))
        {
            // An input field called CQSDelete is always treated as the delete field; for example,
            // a configured delete field "Remove" together with an input CQSDelete field fails
            // typecheck.
            if (Util.isEmpty(deleteFieldName))
            {
                deleteFieldName = "CQSDelete";
            }
            else
            {
                if (!"CQSDelete".equals(deleteFieldName))
                {
                    throw new TypecheckException(Msg.format(
                            "The input schema has a CQSDelete field and a configured delete field of {0}",
                            deleteFieldName));
                }
            }
            deleteFieldIndex = publishSchema.getFieldIndex(deleteFieldName);
        }

        // Covers both the implied CQSDelete name and an explicitly configured one; setting
        // common.cqsDelete is what makes processTupleImp read the delete flag.
        if (!Util.isEmpty(deleteFieldName))
        {
            if (!publishSchema.hasField(deleteFieldName))
            {
                throw new TypecheckException(Msg.format("Delete field {0} not present in input schema.",
                        deleteFieldName));
            }
            // getField by name declares TupleException, but hasField has already confirmed that
            // the field exists.
            try
            {
                if (publishSchema.getField(deleteFieldName).getDataType() != DataType.BOOL)
                {
                    throw new TypecheckException(Msg.format("Delete field {0} must be a boolean", deleteFieldName));
                }
                this.common.cqsDelete = true;
                deleteFieldIndex = publishSchema.getFieldIndex(deleteFieldName);
            }
            catch (TupleException e)
            {
                /* Should not get here because of prior check */
            }
        }

        // make sure we can publish if we are going to do reliable
        if (reliablePub)
        {
            // This runs before the fallback to the operator name further down, so reliable
            // publishing requires a name to be configured explicitly.
            if ((getPubName() == null || getPubName().isEmpty()))
            {
                throw new TypecheckException("Reliable publishing must specify a long lived publisher name");
            }
            if (!publishSchema.hasField(seqFieldName))
            {
                throw new TypecheckException(Msg.format("Sequence field {0} not present in input schema.",
                        seqFieldName));
            }
            try
            {
                if (publishSchema.getField(seqFieldName).getDataType() != DataType.LONG)
                {
                    throw new TypecheckException(Msg.format("Sequence number field {0} must be a Long", seqFieldName));
                }
                seqFieldIndex = publishSchema.getFieldIndex(seqFieldName);
            }
            catch (TupleException e)
            {
                /* Should not get here because of prior check */
            }
            if (getAckPeriod() < 0)
            {
                throw new TypecheckException(Msg
                        .format("Acknowledge period must be set to zero or longer than 100 milliseconds"));
            }
            // For example, an ackPeriod of 50 is rejected with 50 in the message, and so is 0.
            if (getAckPeriod() < 100)
            {
                throw new TypecheckException(Msg.format(
                        "Acknowledge period must be longer than 100 milliseconds: {0}", getAckPeriod()));
            }
        }

        // The fallback name is used for non-reliable publishers too, since getTablePublisher
        // always passes pubName.
        if (getPubName() == null || getPubName().isEmpty())
        {
            pubName = getName();
        }


        // Common derives the status schema from the input schema; the status port's output schema
        // comes from it.
        common.setStatusSchema(publishSchema);

        // handle output schema
        setOutputSchema(Common.STATUS_OUT_PORT, common.statusSchema);

        // keep track of URI , can use prop view to change it
        if (encapsulatingLV)
        {
            try
            {
                // The encapsulating server's URI replaces any configured URI and is written back
                // into common.uri.
                common.uri = common.getEncapsulatingURI();
            }
            catch (LiveViewException e)
            {
                throw new TypecheckException(e);
            }
        }
        else
        {
            if (Util.isEmpty(common.uri))
            {
                throw new PropertyTypecheckException(this, LiveViewPublishBeanInfo.URI_NAME,
                        "Must specify URI, or encapulated LiveView");
            }
            // A comma indicates several URIs, which this operator rejects.
            if (common.uri.contains(","))
            {
                throw new PropertyTypecheckException(this, LiveViewPublishBeanInfo.URI_NAME,
                                                     "LiveViewMultiConnection not supported for publish");
            }
        }

        // Port 1 mirrors the input schema because processTuple forwards the original tuple.
        if (throughPort)
        {
            // consume every input tuple and pass it on
            setOutputSchema(THROUGH_PORT, getInputSchema(PUBLISH_IN_PORT));
        }
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException
    {
        // One input port, plus the through port when it is enabled.
        return new PortCounts(1, throughPort ? 2 : 1);
    }

    @Override
    public void init() throws StreamBaseException
    {
        super.init();

        // Reads back the status schema actually set on the port so that status tuples match it at
        // run time.
        this.common.statusSchema = getOutputSchema(Common.STATUS_OUT_PORT); // need the init status schema
        try
        {
            // A failure here only logs a warning, and init continues with the existing level.
            Operator.setLogLevel(this.common.logger, getLogLevel());
        }
        catch (StreamBaseException e)
        {
            this.common.logger.warn(Msg.format("{0}: Failed to set the log level to {1}, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.",
                    getName(), getLogLevel()));
        }

        // Must run before registerRunnable, since the run loop immediately uses common to check
        // and open connections.
        this.common.init(getShareConnection());

        // publishConnect skips static table validation only when isDynamicTablename is true, so
        // ad-hoc mode forces it on whatever the property says.
        if (this.adHoc)
        {
            this.isDynamicTablename = true;
        }
        registerRunnable(this, true);
    }

    @Override
    public void shutdown()
    {
        // Publishers are closed before common shuts down its connection.
        for (TablePublisher tp : tablePublisher.values())
        {
            tp.close();
        }
        common.shutdown();
    }

    /**
     * Called by the StreamBase Server to process each incoming tuple on a
     * specific port.
     * 
     * Tuples are published to the LiveView table, and passed on to the
     * through port if it is enabled.
     * 
     * @param inputStream
     *            the input stream on which the tuple arrived
     * @param tuple
     *            the tuple that arrived on the specified input stream
     */
    @Override
    public void processTuple(int inputStream, Tuple tuple) throws StreamBaseException
    {
        // Because of the finally block, the through port gets the original tuple even when
        // publishing drops it, returns early or throws.
        try
        {
            processTupleImp(inputStream, tuple);
        }
        finally
        {
            if (throughPort)
            {
                sendOutput(THROUGH_PORT, tuple);
            }
        }
    }

    public void processTupleImp(int inputStream, Tuple tuple) throws StreamBaseException
    {
        // If still disconnected after the optional inline attempt, the tuple is dropped with a
        // CONNECTION/ERROR status tuple instead of being queued.
        if (!common.isConnected(true))
        {
            // optionally connect on the processing thread
            if (connectInline && common.isConnectionGoodEnough())
            {
                // With a shared connection and common.leader false, connectImpl is tried first;
                // its failure is only logged, and publishConnect still runs.
                if (common.isSharedConnection && !common.leader)
                {
                    try
                    {
                        common.connectImpl();
                    }
                    catch (StreamBaseException e)
                    {
                        common.debug(Msg.format("Inline connection failed: {0}", e.getMessage()));
                    }
                }
                publishConnect();
            }
            if (!common.isConnected(false))
            {
                String msg = Msg.format("Not connected to {0}, tuple dropped: {1}",
                        com.melnodor.liveview.client.internal.Util.getSanitizedURI( common.uri), tuple);
                common.debug(msg);
                common.sendStatusTuple("CONNECTION", "ERROR", msg);
                return;
            }
        }

        String table;

        if (isDynamicTablename || adHoc)
        {
            // A null table name is rejected with PUBLISH/ERROR; any non-null string, including an
            // empty one, goes on to getTablePublisher.
            if (tuple.isNull(0))
            {
                String msg = Msg.format(
                        "The first field can not be null and must contain a valid table name. tuple: {0}", tuple);
                common.warn(msg);
                common.sendStatusTuple("PUBLISH", "ERROR", msg);
                return;
            }
            table = tuple.getString(0);
        }
        else
        {
            table = lvTableName;
        }
        // Stays null when no delete field is configured or when the field is null, so publish
        // receives null rather than false in those cases.
        Boolean cqsDelete = null;
        if (common.cqsDelete)
        {
            if (!tuple.isNull(deleteFieldIndex))
            {
                cqsDelete = tuple.getBoolean(deleteFieldIndex);
            }
        }

        // Ad-hoc tuples go through JSON parsing; all other modes copy fields from the tuple
        // itself.
        if (this.adHoc)
        {
            handleAdHocPublish(table, tuple, cqsDelete);
        }
        else
        {
            handleStdPublish(table, tuple, cqsDelete);
        }
    }

    private void handleAdHocPublish(String table,
                                    Tuple tuple,
                                    Boolean cqsDelete)
    {
        // Set only when tp.publish fails, so the catch below can tell a broken connection from bad
        // input.
        boolean needClose = false;
        try
        {
            //data field
            if (tuple.isNull(1))
            {
                // Thrown to reach the shared catch, which reports PUBLISH/ERROR and keeps the
                // connection open because needClose is still false.
                throw new StreamBaseException("Data to publish cannot be null");
            }
            String jsonStr = tuple.getString(1);


            TablePublisher tp = getTablePublisher(table);
            // A null publisher has already produced an ERROR/FAILED status tuple and a warning in
            // getTablePublisher.
            if (tp == null)
            {
                //getTablePublisher generates an error submitTuple
                return;
            }

            // no index fields allowed
            Tuple pt = pubTuple.get(table);

            // The reused per-table tuple is filled from the JSON string, with timestamps parsed
            // using timestampFormat.
            TupleJSONUtil.setTupleFromJSONLoose(pt, jsonStr, timestampFormat);

            long seqNum = 0;
            if (reliablePub)
            {
                // In ad-hoc mode the sequence number comes from the parsed JSON tuple by field
                // name, not from the input tuple.
                if(pt.isNull(seqFieldName))
                {
                    String msg = Msg.format(
                            "AdHoc error publishing to {0}, table: {1} tuple: {2}, error: Sequence number field {3} can not be null",
                            com.melnodor.liveview.client.internal.Util.getSanitizedURI(common.uri), table, tuple,
                            seqFieldName);
                    common.sendStatusTuple("PUBLISH", "ERROR", msg);
                    return;
                }
                seqNum = pt.getLong(seqFieldName);
            }
            try
            {
                // seqNum stays 0 when reliable publishing is off.
                tp.publish(seqNum, cqsDelete, pt);
            }
            catch(Exception e)
            {
                needClose = true;
                throw e;
            }
        }
        catch (Exception e)
        {
            String msg = Msg.format("AdHoc error publishing to {0}, table: {1} tuple: {2}, error: {3}",
                    com.melnodor.liveview.client.internal.Util.getSanitizedURI(common.uri), table, tuple,
                    e.getMessage());
            common.logger.debug(msg, e);
            common.warn(msg);
            // A publish failure closes the connection and reports CONNECTION/ERROR; earlier
            // failures such as null data or bad JSON report PUBLISH/ERROR and keep the connection.
            if(needClose)
            {
                common.sendStatusTuple("CONNECTION", "ERROR", msg);
                common.closeConnection();
            }
            else
            {
                common.sendStatusTuple("PUBLISH", "ERROR", msg);
            }
        }
    }

    /**
     * Any exception after the publisher lookup, such as a copy or publish failure, is reported as
     * CONNECTION/ERROR and closes the connection; the run loop then reconnects.
     */
    private void handleStdPublish(String table,
                                  Tuple tuple,
                                  Boolean cqsDelete)
        throws NullValueException,
               TupleException
    {
        try
        {
            TablePublisher tp = getTablePublisher(table);
            if (tp == null)
            {
                //getTablePublisher generates an error submitTuple
                return;
            }

            long seqNum = 0;
            if (reliablePub)
            {
                // A null sequence number drops only this tuple with PUBLISH/ERROR and leaves the
                // connection open.
                if (tuple.isNull(seqFieldIndex))
                {
                    String msg = Msg.format(
                            "Error publishing to {0}, table: {1} tuple: {2}, error: Sequence number field {3} can not be null",
                            com.melnodor.liveview.client.internal.Util.getSanitizedURI(common.uri), table, tuple,
                            seqFieldName);
                    common.sendStatusTuple("PUBLISH", "ERROR", msg);
                    return;
                }
                seqNum = tuple.getLong(seqFieldIndex);
            }

            if (strictSchema)
            {
                if (common.cqsDelete)
                {
                    // A fresh tuple is built for every publish so that the copier can drop the
                    // delete field, which is not a table column.
                    Tuple tableTuple = tableSchema.createTuple();
                    tupleCopier.copyTuple(tuple, tableTuple);
                    tp.publish(seqNum, cqsDelete, tableTuple);
                }
                else
                {
                    // Without a delete field, the input tuple is published directly;
                    // publishConnect's validateTable call with publishSchema is what checks its
                    // shape.
                    tp.publish(seqNum, cqsDelete, tuple);
                }
            }
            else
            {
                // no index fields allowed
                Tuple pt = pubTuple.get(table);
                // pubSchema and pubTuple were filled by the getTablePublisher call above for this
                // same table.
                Schema ps = pubSchema.get(table);
                // Only fields whose name and type both match are copied; for example, an input
                // LONG "qty" against a table INT "qty" is silently skipped.
                for (Schema.Field f : tuple.getSchema().getFields())
                {
                    if (ps.hasField(f.getName()))
                    {
                        if (ps.getField(f.getName()).getDataType() == f.getDataType())
                        {
                            pt.setField(f.getName(), tuple.getField(f.getName()));
                        }
                    }
                }
                tp.publish(seqNum, cqsDelete, pt);
            }
        }
        catch (Exception e)
        {
            String msg = Msg.format("Error publishing to {0}, table: {1} tuple: {2}, error: {3}",
                    com.melnodor.liveview.client.internal.Util.getSanitizedURI(common.uri), table, tuple,
                    e.getMessage());
            common.logger.debug(msg, e);
            common.warn(msg);
            common.sendStatusTuple("CONNECTION", "ERROR", msg);
            common.closeConnection();
        }
    }


    /**
     * Runs until shouldRun() turns false. Each pass reconnects if needed, then calls
     * publishConnect only when common reports the connection good enough, then lets common check
     * the shared connection. With the default property, passes are 1000 ms apart, and setting
     * streambase.adapter.lvpublish.reconnectms to 5000 spaces them 5 s apart.
     */
    @Override
    /*
     * Background thread that is kept alive on behalf of the lvpublish operator. 
     * 
     * This thread reconnects when it discovers the connection is not alive
     */
    public void run()
    {
        while (shouldRun())
        {
            if (!common.isConnected(false))
            {
                if(common.connect())
                {
                    if(common.isConnectionGoodEnough())
                    {
                        publishConnect();
                    }
                }
            }
            common.checkSharedConnection();
            try
            {
                Thread.sleep(RECONNECT_SLEEP);
            }
            catch (InterruptedException e)
            {
                // loop ends when shouldRun() turns false
            }
        }
    }

    /**
     * Passes false to common.connectionGoodEnough, which run and processTupleImp consult through
     * isConnectionGoodEnough before calling publishConnect again. It then reports ERROR/FAILED
     * naming the static table.
     */
    private void dead()
    {
        common.connectionGoodEnough(false); // static table does not exist
        String msg = MessageFormat.format("For uri {0} declaring table: {1} as dead",
                com.melnodor.liveview.client.internal.Util.getSanitizedURI(common.uri), lvTableName);
        common.sendStatusTuple("ERROR", "FAILED", msg);
        common.warn(msg);
    }

    /*
     * Connect, called from 
     * 1. the processing thread when connecting inline
     * 2. the background thread if the connection was lost
     */
    private synchronized boolean publishConnect()
    {
        // connect to the server
        if (!common.connect())
        {
            // A failed connect returns early and leaves the existing caches untouched.
            return false;
        }

        // connection may come and go , clean the cache every time
        pubTuple.clear();
        // Publishers and cached schemas belong to the previous connection, so publishers are
        // closed before the maps are cleared and none survive the reconnect.
        pubSchema.clear();
        for (TablePublisher tp : tablePublisher.values())
        {
            tp.close();
        }
        tablePublisher.clear();

        // we have a connection, verify the table if static table
        if (!isDynamicTablename)
        {
            // For a fixed table, creating its publisher now confirms that the table exists before
            // any tuple arrives; in dynamic mode, publishers are created lazily per tuple.
            if (getTablePublisher(lvTableName) == null)
            {
                dead();
                return false;
            }

            try
            {
                // common stuff
                if (!common.validateTable(lvTableName, strictSchema ? publishSchema : null))
                {
                    dead();
                    return false;
                }

                // setup the tuplecopier for processTuple()
                if (common.cqsDelete)
                {
                    // Builds the tableSchema and tupleCopier that handleStdPublish needs for
                    // strict publishing with a delete flag.
                    if (strictSchema)
                    {
                        ArrayList<Schema.Field> inputFields = new ArrayList<Schema.Field>();
                        for (Schema.Field f : getInputSchema(PUBLISH_IN_PORT).getFields())
                        {
                            if (!f.getName().equals(deleteFieldName))
                            {
                                inputFields.add(f);
                            }
                        }

                        // Field order follows the input schema with only the delete field removed.
                        tableSchema = new Schema(null, inputFields);
                        tupleCopier =
                                new TupleCopier(getInputSchema(PUBLISH_IN_PORT), tableSchema, false);
                    }
                }
            }
            catch (StreamBaseException e)
            {
                dead();
                return false;
            }
        }
        // Sent only when a connection succeeds and, for a fixed table, validation passes.
        common.sendStatusTuple("CONNECTION", "CONNECTED", getUri());
        return true;
    }

    // poor man's cache
    private synchronized TablePublisher getTablePublisher(String table)
    {

        // On a cache miss, it creates the publisher and also caches the table's schema and a
        // reusable tuple. Every failure, including a missing connection, returns null after
        // reporting ERROR/FAILED.
        if (!tablePublisher.containsKey(table))
        {
            Exception savedException = null;
            // The reference can be empty while disconnected; that case is handled below as "No
            // connection to server".
            LiveViewConnection lvTmp = common.lvServerRef.get();
            try
            {
                if (lvTmp != null)
                {
                    TablePublisher tp;
                    // Reliable publishers get a MyPubListener and a config with the ack period as
                    // callback time and only changes enabled.
                    if (reliablePub)
                    {
                        tp =
                                lvTmp
                                        .getTable(table)
                                        .getTablePublisher(
                                                pubName,
                                                bufferSize,
                                                flushInterval,
                                                TimeUnit.MILLISECONDS,
                                                new MyPubListener(table, pubName),
                                                new PubListenerConfig().setCallBackTime(Long.valueOf(getAckPeriod()))
                                                        .setOnlyChanges(true));
                    }
                    else
                    {
                        tp =
                                lvTmp.getTable(table).getTablePublisher(pubName, bufferSize, flushInterval,
                                                                        TablePublisher.PUBLISH_INTERVAL_TIME_UNIT_DEFAULT);
                    }
                    // The publisher is cached before the schema lookup, so a failure below must
                    // remove it again.
                    tablePublisher.put(table, tp);

                    // poor man's cache
                    List<Schema.Field> fields = lvTmp.getTable(table).getFields(false);
                    List<Schema.Field> sbFields = new ArrayList<Schema.Field>();
                    for (Schema.Field f : fields)
                    {
                        sbFields.add(Schema.createField(f.getDataType(), f.getName()));
                    }
                    Schema schema = new Schema(null, sbFields);
                    pubSchema.put(table, schema);
                    pubTuple.put(table, schema.createTuple()); // cached tuples
                }
            }
            catch (Exception e)
            {
                savedException = e; // save it off
            }
            // savedException is null when lvTmp is null, so reason picks the fixed text in that
            // case.
            if (savedException != null || lvTmp == null)
            {
                String reason = lvTmp == null ? "No connection to server" : savedException.getMessage();
                String msg = MessageFormat.format("Error - uri: {0} table: {1} Reason: {2}",
                        com.melnodor.liveview.client.internal.Util.getSanitizedURI(common.uri), table, reason);
                common.sendStatusTuple("ERROR", "FAILED", msg);
                common.logger.debug(msg, savedException);
                common.warn(msg);
                // make sure to close the publisher
                TablePublisher tp = tablePublisher.remove(table);
                if (tp != null)
                {
                    tp.close();
                }
                pubSchema.remove(table);
                pubTuple.remove(table);

                // a failing table may mean the connection is gone, let common check it
                common.isConnectionOK();
                return null;
            }
        }
        return tablePublisher.get(table);
    }


    /**
     * Per-table listener for reliable publishers; it turns publisher callbacks into status tuples
     * on the status port.
     */
    class MyPubListener implements PublisherListener
    {
        private final String table;
        private final String pubName;

        public MyPubListener(String table,
                             String pubName)
        {
            this.table = table;
            this.pubName = pubName;
        }

        /**
         * Reports the last published and persisted sequence numbers as an acknowledgement status tuple
         * 
         * @param event is the status event
         */
        @Override
        public void statusEvent(PublisherStatusEvent event)
        {
            // For example, last published 42 and last persisted 40 gives "42;40" with status
            // ACKNOWLEDGE.
            String msg = String.format("%d;%d", event.getLastPublishedSN(), event.getLastPersistedSN());
            common.sendStatusTuple("PUBLISH", "ACKNOWLEDGE", msg);
        }

        /**
         * Process a negative acknowledgement, ie, an exception raised, Reports the errors to the log file
         * 
         * @param event is the exception event
         */
        @Override
        public void exceptionRaised(PublisherExceptionEvent event)
        {
            String msg = Msg.format("Exception publishing to {0}, as {1}: {2}}", table, pubName, event
                    .getException().getMessage());
            // The full exception goes to debug, the message to warn, and a PUBLISH/FAILED status
            // tuple is sent; the connection is left open.
            common.debug(msg, event.getException());
            common.warn(msg);
            common.sendStatusTuple("PUBLISH", "FAILED", msg);
        }

    }

    // PROPERTIES

    public void setUri(String value)
    {
        // Stored in common, so this setter depends on common already existing.
        common.uri = value;
    }

    public String getUri()
    {
        return common.uri;
    }

    // enable/disable the uri
    public boolean shouldEnableUri()
    {
        // The URI property is editable only when no encapsulating LiveView supplies it.
        return !encapsulatingLV;
    }

    public boolean getEncapsulatingLV()
    {
        return encapsulatingLV;
    }

    public void setEncapsulatingLV(boolean encapsulatingLV)
    {
        this.encapsulatingLV = encapsulatingLV;
    }

    public boolean getConnectInline()
    {
        return this.connectInline;
    }

    public void setConnectInline(boolean connectInline)
    {
        this.connectInline = connectInline;
    }

    public boolean getShareConnection()
    {
        // Stored in common, which init passes on to common.init.
        return common.isSharedConnection;
    }

    public void setShareConnection(boolean share)
    {
        common.isSharedConnection = share;
    }

    public boolean getStrictSchema()
    {
        return strictSchema;
    }

    public void setStrictSchema(boolean value)
    {
        // Clears the value again in dynamic or ad-hoc mode, since the target table can differ per
        // tuple.
        strictSchema = value;
        if(this.isDynamicTablename || this.adHoc) this.strictSchema = false; // no way to track if the table changes on the fly via dynamic name
    }

    public boolean shouldEnableStrictSchema()
    {
        // The strict schema option is offered only for a fixed table.
        return !isDynamicTablename && !adHoc;
    }

    public boolean getThroughPort()
    {
        return throughPort;
    }

    public void setThroughPort(boolean value)
    {
        // Changes port counts, so typecheck must run again to set the through port schema.
        throughPort = value;
    }

    /**
     * If selected, this will treat the first field of an incoming tuple as a table name, and will attempt to publish
     * the remaining data to that table. JSON format data in the field after tablename will be mapped into the existing
     * table.
     * If the table does not exist, an error will be raised.
     * 
     */
    public void setAdHoc(boolean val)
    {
        // Turning ad-hoc on also enables dynamic naming and disables strict schema; turning it off
        // leaves isDynamicTablename as it was.
        this.adHoc = val;
        if (val)
        {
            setDynamicTableName(true);
            this.isDynamicTablename = true;
            this.strictSchema = false;
        }
    }

    public boolean getAdHoc()
    {
        return adHoc;
    }

    public boolean shouldEnableDynamicTableName()
    {
        // The dynamic option is locked while ad-hoc is on, because ad-hoc requires it.
        return !adHoc;
    }

    public boolean getDynamicTableName()
    {
        return isDynamicTablename;
    }

    public void setDynamicTableName(boolean value)
    {
        // Enabling dynamic names also clears strictSchema, whatever order the properties are set
        // in.
        isDynamicTablename = value;
        if (isDynamicTablename)
        {
            strictSchema = false;
        }
    }

    public String getLvTableName()
    {
        return lvTableName;
    }

    public void setLvTableName(String value)
    {
        lvTableName = value;
    }

    public boolean shouldEnableLvTableName()
    {
        // A fixed table name is needed only when neither dynamic nor ad-hoc mode is on; typecheck
        // enforces it in that case.
        return !isDynamicTablename && !adHoc;
    }

    public String getDeleteField()
    {
        return deleteFieldName;
    }

    public void setDeleteField(String deleteFieldName)
    {
        // If the input schema has a CQSDelete field, typecheck accepts this only when it is empty
        // or "CQSDelete".
        this.deleteFieldName = deleteFieldName;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize)
    {
        // Read when each table's publisher is created, so a change reaches existing publishers
        // only after publishConnect rebuilds the cache.
        this.bufferSize = bufferSize;
    }

    public long getFlushInterval()
    {
        return flushInterval;
    }

    public void setFlushInterval(long flushInterval)
    {
        this.flushInterval = flushInterval;
    }

    public boolean getReliablePub()
    {
        return reliablePub;
    }

    public void setReliablePub(boolean reliablePub)
    {
        this.reliablePub = reliablePub;
    }

    public String getPubName()
    {
        return pubName;
    }

    public void setPubName(String pubName)
    {
        this.pubName = pubName;
    }

    public String getSeqField()
    {
        return seqFieldName;
    }

    public void setSeqField(String seqFieldName)
    {
        // Checked in typecheck only when reliable publishing is on.
        this.seqFieldName = seqFieldName;
    }

    public boolean shouldEnableSeqField()
    {
        // The sequence field matters only for reliable publishing.
        return reliablePub;
    }

    /**
     * @return the ackPeriod
     */
    public int getAckPeriod()
    {
        return this.ackPeriod;
    }

    /**
     * @param ackPeriod the ackPeriod to set
     */
    public void setAckPeriod(int ackPeriod)
    {
        // Read by typecheck and again each time a reliable publisher is created.
        this.ackPeriod = ackPeriod;
    }

    public boolean shouldEnableAckPeriod()
    {
        return reliablePub;
    }

    public void setLogLevel(LogLevel level)
    {
        // Takes effect when init applies it to the logger.
        this.logLevel = level;
    }

    public LogLevel getLogLevel()
    {
        return this.logLevel;
    }

}

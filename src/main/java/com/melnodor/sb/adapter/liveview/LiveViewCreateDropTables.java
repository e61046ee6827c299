/*
 * Runs LiveView table administration from command tuples: each tuple on input port 0 asks to
 * create, start, create and then start, or drop tables. Output port 1 passes the tuple on
 * unchanged, and progress goes out as status tuples through Common. Before each admin call an
 * LVTableListener is registered on a snapshot-and-continuous query of the LVTables table, filtered
 * by name, and the listener follows the row's StatusENUM. Synchronous commands then poll that
 * listener in waitForTransition. Queries are closed only by the background run thread, which takes
 * ids from closeQueryQueue, looks them up in openQueryMap, and also reconnects when the connection
 * drops.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.BeginSnapshotEvent;
import com.melnodor.liveview.client.EndSnapshotEvent;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.Query;
import com.melnodor.liveview.client.QueryClosedEvent;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.QueryExceptionEvent;
import com.melnodor.liveview.client.Table.TableStatus;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.TupleRemovedEvent;
import com.melnodor.liveview.client.TupleUpdatedEvent;
import com.melnodor.liveview.client.dynamictables.TableConfig;
import com.melnodor.liveview.client.dynamictables.internal.TableConfigImpl;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NotSupportedException;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.contrib.pojo.BeanPojoize;
import com.melnodor.sb.contrib.pojo.PojoizerFactory;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also a Runnable: init registers run as this operator's background thread, which reconnects and
 * closes finished queries.
 */
public class LiveViewCreateDropTables extends OutputAdapter implements Parameterizable,
        Runnable {

    /**
     * Input port that receives command tuples; its schema is also copied to THROUGH_PORT during
     * typecheck.
     */
    public static final int PUBLISH_IN_PORT = 0;

    /**
     * Output port that echoes every input tuple. processTuple sends on it in a finally block, so
     * the tuple goes out even when the command fails or throws.
     */
    public static final int THROUGH_PORT = 1;

    /**
     * When true, typecheck replaces the URI with the encapsulating LiveView's URI, and
     * shouldEnableUri disables the URI property.
     */
    private boolean encapsulatingLV;

    /**
     * When true, processTupleImp may try to connect on the tuple-processing thread instead of
     * leaving reconnection to run.
     */
    private boolean connectInline = false;

    /**
     * Next key for openQueryMap. Only createQuery uses it: it hands the current value to the
     * listener and then increments it, so the listener and the map entry share one id.
     */
    private long queryID = 0;

    /**
     * Field names of the command input schema; the Command value is compared case-insensitively
     * with the command constants below.
     */
    public static final String COMMAND_NAME = "Command";

    public static final String TABLE_NAME = "TableName";

    public static final String INDICES_NAME = "Indices";

    public static final String SCHEMA_NAME = "Schema";

    /**
     * WaitTime is in milliseconds and bounds each waitForTransition call; when null, a system
     * property is used, defaulting to 180000.
     */
    public static final String WAITTIME_NAME = "WaitTime";

    public static final String DESCRIPTION_NAME = "Description";

    public static final String AGG_QUERY_NAME = "AggregationQuery";

    /**
     * When true, processTupleImp blocks until each named table reaches its target status or
     * WaitTime runs out.
     */
    public static final String SYNC_NAME = "Synchronous";

    /*
     * Table config properties
     */
    public static final String TABLE_CONFIG_NAME = "TableConfig";

    /**
     * Fields of the optional TableConfig sub-tuple; getTableConfig turns that sub-tuple into a
     * TableConfigImpl through BeanPojoize.
     */
    public static final String SAVE_IN_PROJECT_NAME = "SaveInProject";

    public static final String SHORT_DESCRIPTION_NAME = "ShortDescription";

    public static final String ROW_DELETE_RULE_NAME = "RowDeleteRule";

    public static final String TABLE_DELETE_RULES_NAME = "TableDeleteRules";

    public static final String SNAPSHOT_PARALLELISM_NAME = "SnapshotParallelism";

    public static final String SNAPSHOT_CONCURRENCY_NAME = "SnapshotConcurrency";

    public static final String PERSISTENCE_FOLDER_NAME = "PersistenceFolder";

    public static final String PERSISTENCE_RESTORE_DATA_ON_START = "PersistenceRestoreDataOnStart";

    public static final String FILTERED_TABLE_ALIASES_NAME = "FilteredTableAliases";

    public static final String VARIABLES_NAME = "Variables";

    public static final String FIELD_RULES_NAME = "FieldRules";

    public static final String CASE_INSENSITIVE_FIELD_NAMES_NAME = "CaseInsensitiveFieldNames";

    /**
     * Strings accepted by getDataType for a variable's DataType field; the switch compares them
     * case-sensitively.
     */
    public static final String DATATYPE_INT = "int";

    public static final String DATATYPE_LONG = "long";

    public static final String DATATYPE_DOUBLE = "double";

    public static final String DATATYPE_STRING = "string";

    public static final String DATATYPE_BLOB = "blob";

    public static final String DATATYPE_TIMESTAMP = "timestamp";

    public static final String DATATYPE_BOOL = "bool";

    public static final String FILTEREDTABLEALIAS_FILTER_NAME = "Filter";

    public static final String FILTEREDTABLEALIAS_FORMATTER_NAME = "Formatter";

    public static final String VARIABLE_NAME_NAME = "Name";

    public static final String VARIABLE_TYPE_NAME = "DataType";

    public static final String VARIABLE_INSERT_INIT_VALUE_NAME = "InsertInitialValue";

    public static final String VARIABLE_UPDATE_INIT_VALUE_NAME = "UpdateInitialValue";

    public static final String FIELDRULE_DESCRIPTION_NAME = "Description";

    public static final String FIELDRULE_DEFAULT_CASE_NAME = "DefaultCase";

    public static final String FIELDRULE_CASES_NAME = "Cases";

    public static final String RULECASE_TEST_NAME = "Test";

    public static final String RULECASE_INSERT_ASSIGNMENTS_NAME = "InsertAssignments";

    public static final String RULECASE_UPDATE_ASSIGNMENTS_NAME = "UpdateAssignments";

    public static final String ASSIGNMENT_FIELD_NAME_NAME = "FieldName";

    public static final String ASSIGNMENT_VARIABLE_NAME_NAME = "VariableName";

    public static final String ASSIGNMENT_VALUE_NAME_NAME = "Value";

    /**
     * Command values; equalsIgnoreCase is used, so "CREATE" and "Create" also select create.
     */
    public static final String CREATE_COMMAND = "create";

    public static final String START_COMMAND = "start";

    public static final String CREATE_START_COMMAND = "createstart";

    public static final String DROP_COMMAND = "drop";

    /**
     * LiveView table queried for status rows; the listener reads its StatusENUM and StatusMessage
     * fields for the row whose Name matches.
     */
    public static final String LVTABLES_NAME = "LVTables";

    /**
     * These schema fields are instance initializers and run in textual order, so each nested
     * schema must be declared before the one that wraps it (assignment, then rule case, then field
     * rule, then table config). If that order changed, a wrapping schema would be built while the
     * inner schema field is still null.
     */
    private final Schema.Field[] FILTERED_TABLE_ALIAS_FIELDS = new Schema.Field[] {
            new Schema.Field(FILTEREDTABLEALIAS_FILTER_NAME,
                    CompleteDataType.forString()),
            new Schema.Field(FILTEREDTABLEALIAS_FORMATTER_NAME,
                    CompleteDataType.forString()),};

    /**
     * Element schema of the FilteredTableAliases list: a filter and a formatter string per alias.
     */
    private Schema FILTERED_TABLE_ALIAS_SCHEMA = new Schema(null,
            FILTERED_TABLE_ALIAS_FIELDS);

    /**
     * The variable's DataType is carried as a string here and only becomes a DataType in
     * getDataType, after pojoization.
     */
    private final Schema.Field[] VARIABLE_FIELDS = new Schema.Field[] {
            new Schema.Field(VARIABLE_NAME_NAME,
                    CompleteDataType.forString()),
            new Schema.Field(VARIABLE_TYPE_NAME,
                    CompleteDataType.forString()),
            new Schema.Field(VARIABLE_INSERT_INIT_VALUE_NAME,
                    CompleteDataType.forString()),
            new Schema.Field(VARIABLE_UPDATE_INIT_VALUE_NAME,
                    CompleteDataType.forString()),};

    private Schema VARIABLE_SCHEMA = new Schema(null, VARIABLE_FIELDS);

    /**
     * One assignment inside a rule case: a target field name, a variable name and a value
     * expression, all strings.
     */
    private final Schema.Field[] ASSIGNMENT_FIELDS = new Schema.Field[] {
            new Schema.Field(ASSIGNMENT_FIELD_NAME_NAME,
                    CompleteDataType.forString()),
            new Schema.Field(ASSIGNMENT_VARIABLE_NAME_NAME,
                    CompleteDataType.forString()),
            new Schema.Field(ASSIGNMENT_VALUE_NAME_NAME,
                    CompleteDataType.forString()),};

    private Schema ASSIGNMENT_SCHEMA = new Schema(null, ASSIGNMENT_FIELDS);

    /**
     * A rule case pairs a Test string with separate assignment lists for inserts and updates.
     */
    private final Schema.Field[] RULE_CASE_FIELDS = new Schema.Field[] {
            new Schema.Field(RULECASE_TEST_NAME,
                    CompleteDataType.forString()),
            new Schema.Field(RULECASE_INSERT_ASSIGNMENTS_NAME,
                    CompleteDataType.forList(CompleteDataType.forTuple(ASSIGNMENT_SCHEMA))),
            new Schema.Field(RULECASE_UPDATE_ASSIGNMENTS_NAME,
                    CompleteDataType.forList(CompleteDataType.forTuple(ASSIGNMENT_SCHEMA))),};

    private Schema RULE_CASE_SCHEMA = new Schema(null, RULE_CASE_FIELDS);

    /**
     * A field rule has a description, a default case and a list of further cases, all using
     * RULE_CASE_SCHEMA.
     */
    private final Schema.Field[] FIELD_RULE_FIELDS = new Schema.Field[] {
            new Schema.Field(FIELDRULE_DESCRIPTION_NAME,
                    CompleteDataType.forString()),
            new Schema.Field(FIELDRULE_DEFAULT_CASE_NAME,
                    CompleteDataType.forTuple(RULE_CASE_SCHEMA)),
            new Schema.Field(FIELDRULE_CASES_NAME,
                    CompleteDataType.forList(CompleteDataType.forTuple(RULE_CASE_SCHEMA))),};

    private Schema FIELD_RULE_SCHEMA = new Schema(null, FIELD_RULE_FIELDS);

    /**
     * Everything in the TableConfig sub-tuple besides the table name, description, aggregation
     * query, schema and indices, which getTableConfig takes from the top-level command fields
     * instead.
     */
    private final Schema.Field[] TABLE_CONFIG_FIELDS =
            new Schema.Field[] {
                    Schema.createField(DataType.BOOL, SAVE_IN_PROJECT_NAME),
                    Schema.createField(DataType.STRING, SHORT_DESCRIPTION_NAME),
                    Schema.createField(DataType.STRING, ROW_DELETE_RULE_NAME),
                    new Schema.Field(TABLE_DELETE_RULES_NAME,
                            CompleteDataType.forStringList()),
                    Schema.createField(DataType.INT, SNAPSHOT_PARALLELISM_NAME),
                    Schema.createField(DataType.INT, SNAPSHOT_CONCURRENCY_NAME),
                    Schema.createField(DataType.STRING, PERSISTENCE_FOLDER_NAME),
                    Schema.createField(DataType.BOOL, PERSISTENCE_RESTORE_DATA_ON_START),
                    new Schema.Field(FILTERED_TABLE_ALIASES_NAME,
                            CompleteDataType.forList(CompleteDataType.forTuple(FILTERED_TABLE_ALIAS_SCHEMA))),
                    new Schema.Field(VARIABLES_NAME,
                            CompleteDataType.forList(CompleteDataType.forTuple(VARIABLE_SCHEMA))),
                    new Schema.Field(FIELD_RULES_NAME,
                            CompleteDataType.forList(CompleteDataType.forTuple(FIELD_RULE_SCHEMA))),
                    new Schema.Field(CASE_INSENSITIVE_FIELD_NAMES_NAME,
                            CompleteDataType.forStringList()) };

    /**
     * Must be built before requiredFields below, which uses it as the type of the TableConfig
     * field.
     */
    private Schema TABLE_CONFIG_SCHEMA = new Schema(null, TABLE_CONFIG_FIELDS);

    // List of required fields
    private final Schema.Field[] requiredFields =
            new Schema.Field[] {Schema.createField(DataType.STRING, COMMAND_NAME),
                    Schema.createField(DataType.STRING, TABLE_NAME),
                    new Schema.Field(INDICES_NAME,
                            CompleteDataType.forList(CompleteDataType.forStringList())),
                    Schema.createField(DataType.STRING, DESCRIPTION_NAME),
                    Schema.createField(DataType.STRING, SCHEMA_NAME),
                    Schema.createField(DataType.INT, WAITTIME_NAME),
                    Schema.createField(DataType.STRING, AGG_QUERY_NAME),
                    Schema.createField(DataType.BOOL, SYNC_NAME),
                    new Schema.Field(TABLE_CONFIG_NAME,
                            CompleteDataType.forTuple(TABLE_CONFIG_SCHEMA))};

    // List of optional fields
    private final String[] optionalFields = new String[] {TABLE_CONFIG_NAME,
            SAVE_IN_PROJECT_NAME, SHORT_DESCRIPTION_NAME, ROW_DELETE_RULE_NAME,
            TABLE_DELETE_RULES_NAME, SNAPSHOT_PARALLELISM_NAME, SNAPSHOT_CONCURRENCY_NAME,
            PERSISTENCE_FOLDER_NAME, PERSISTENCE_RESTORE_DATA_ON_START,
            FILTERED_TABLE_ALIASES_NAME, VARIABLES_NAME, FIELD_RULES_NAME,
            CASE_INSENSITIVE_FIELD_NAMES_NAME};

    /**
     * Holds the connection reference, URI, logger, leader and shared-connection flags, and status
     * schema; both the processing thread and run use it, and the listeners send status through it.
     */
    private Common common;

    /**
     * Applied to Common's logger in init; a failure to apply it only produces a warning.
     */
    private Operator.LogLevel logLevel;

    // the time between attempts to reconnect to the LiveView server
    private static final int RECONNECT_SLEEP = Integer.parseInt(Util.getSystemProperty(
            "streambase.adapter.lvcreatedrop.reconnectms", "1000"));

    /*
     * Table name to listener map
     */
    private Map<String, LVTableListener> listenerMap = new ConcurrentHashMap<String, LVTableListener>();

    /*
     * Ids of queries to be closed by the run thread
     */
    private BlockingQueue<Long> closeQueryQueue = new LinkedBlockingQueue<Long>();

    /*
     * Map of open queries
     */
    private Map<Long, Query> openQueryMap = new ConcurrentHashMap<Long, Query>();

    /**
     * Used as both the full and the short display name.
     */
    private String displayName = "LiveView Create or Drop Table";

    /**
     * Common has to exist before setShareConnection and setUri run, because both write straight
     * into its fields.
     */
    public LiveViewCreateDropTables() {
        /*
         * Input 0 -> commands
         * Output 0 -> status and 1 -> through
         */
        this.setPortHints(1, 2);
        // Shows the same display name in both places.
        this.setDisplayName(displayName);
        this.setShortDisplayName(displayName);
        this.common = new Common(this);
        this.common.logger = getLogger();
        // Defaults are a shared connection to a local LiveView server at INFO log level; the
        // properties panel can change them.
        this.setShareConnection(true);
        this.setUri("lv://localhost");
        this.setLogLevel(Operator.LogLevel.INFO);
    }

    /**
     * Proposes every field in requiredFields, including the optional TableConfig tuple, under the
     * name mainName + "CommandSchema".
     */
    @Override
    public Schema[] getProposedInputSchemas(String mainName) {
        Schema schema =
                new Schema(mainName + "CommandSchema", this.requiredFields);
        return new Schema[] {schema};
    }

    /*
     * (non-Javadoc)
     * @see
     * com.melnodor.sb.operator.Operator#getIconResource(com.melnodor.sb.operator
     * .Operator.IconKind)
     */
    @Override
    public URL getIconResource(Operator.IconKind iconType) {
        // Picks the icon by kind; any other kind falls through and returns null.
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return this.getClass().getResource("LiveViewCreateDrop_48.png");
            case PALETTE_ICON_LARGE:
                return this.getClass().getResource("LiveViewCreateDrop_32.png");
            case PALETTE_ICON_SMALL:
                return this.getClass().getResource("LiveViewCreateDrop_16.png");
            default:
        }

        return null;
    }

    /**
     * Publishes the status schema, resolves or checks the URI, checks the command schema, and
     * mirrors the input schema onto the through port.
     */
    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        // Common builds the status schema, which is then declared on the status output port.
        this.common.setStatusSchema(null);
        this.setOutputSchema(Common.STATUS_OUT_PORT, this.common.statusSchema);

        if (this.encapsulatingLV) {
            // at run time we will connect to self encapsulated LiveView

            try {
                // The encapsulating URI is resolved during typecheck, so a lookup failure shows up
                // as a typecheck error rather than a run-time one.
                this.common.uri = this.common.getEncapsulatingURI();
            } catch (LiveViewException e) {
                throw new TypecheckException(e);
            }

        } else {
            if (Util.isEmpty(this.common.uri)) {
                throw new Operator.PropertyTypecheckException(this,
                        LiveViewPublishBeanInfo.URI_NAME,
                        "Must specify URI, or encapulated LiveView");
            }
            // Any comma in the URI is rejected, so only a single server address is accepted here.
            if (this.common.uri.contains(",")) {
                throw new Operator.PropertyTypecheckException(this,
                        LiveViewPublishBeanInfo.URI_NAME,
                        "LiveViewMultiConnection not supported for publish");
            }
        }

        // Fields named in optionalFields may be missing from the input schema; validateSchema is
        // given that set so their absence passes the check.
        final Schema requiredSchema = new Schema(null, this.requiredFields);

        AdapterUtil.validateSchema(this, requiredSchema, this.getInputSchema(PUBLISH_IN_PORT), true,
                PUBLISH_IN_PORT, "control", new HashSet<String>(Arrays.asList(this.optionalFields)),
                false, null);

        // The through port carries exactly the input schema, whatever extra fields it has.
        this.setOutputSchema(THROUGH_PORT, getInputSchema(PUBLISH_IN_PORT));
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        // One input port and two output ports, matching the port hints set in the constructor.
        return new PortCounts(1, 2);
    }

    /**
     * The status schema must be in Common before anything can send a status tuple, so it is set
     * first. Registering run last starts the thread that reconnects and closes queries.
     */
    @Override
    public void init() throws StreamBaseException {

        super.init();
        this.common.statusSchema = this.getOutputSchema(Common.STATUS_OUT_PORT);

        try {
            // Some logging backends refuse a level change; that case is only warned about and the
            // current level stays.
            Operator.setLogLevel(this.common.logger, this.getLogLevel());
        } catch (StreamBaseException e) {
            this.common.logger.warn(Msg.format("{0}: Failed to set the log level to {1}, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.", this.getName(), this.getLogLevel()));
        }
        // Passes the share-connection property to Common's setup.
        this.common.init(this.getShareConnection());
        this.registerRunnable(this, true);
    }

    @Override
    public void shutdown() {
        this.common.shutdown();
    }

    /**
     * Every tuple reaches THROUGH_PORT, whether processTupleImp succeeds, returns early or throws.
     */
    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        try {
            this.processTupleImp(inputPort, tuple);
        } finally {
            this.sendOutput(THROUGH_PORT, tuple);
        }
    }

    /**
     * Maps a variable type string to a DataType; for example "long" gives DataType.LONG, while
     * "Long" or "float" throws NotSupportedException.
     */
    private DataType getDataType(String type) throws NotSupportedException {
        switch (type) {
            case DATATYPE_INT:
                return DataType.INT;
            case DATATYPE_LONG:
                return DataType.LONG;
            case DATATYPE_DOUBLE:
                return DataType.DOUBLE;
            case DATATYPE_STRING:
                return DataType.STRING;
            case DATATYPE_BLOB:
                return DataType.BLOB;
            case DATATYPE_TIMESTAMP:
                return DataType.TIMESTAMP;
            case DATATYPE_BOOL:
                return DataType.BOOL;
            default:
                throw new NotSupportedException(
                        Msg.format("Variable DataType is not supported: {0}", type));
        }
    }

    /**
     * Builds the full table config. An empty TableConfigImpl is used when the TableConfig
     * sub-tuple is null, and the table name, description, aggregation query, schema and indices
     * then come from the top-level fields, so they win over anything in the sub-tuple. Each
     * setter's return value is kept, since the chain works on whatever instance the setter
     * returns.
     */
    private TableConfig getTableConfig(Tuple tuple) throws StreamBaseException {
        TableConfig tableConfig = null;

        if (!tuple.isNull(TABLE_CONFIG_NAME)) {
            Tuple tcTuple = tuple.getTuple(TABLE_CONFIG_NAME);
            PojoizerFactory fac = new PojoizerFactory();
            fac.setBuilder(new BeanPojoize.Builder());
            BeanPojoize<TableConfigImpl> p = new BeanPojoize<TableConfigImpl>(
                    () -> new TableConfigImpl(null), tcTuple.getSchema(), fac);
            // Converts the sub-tuple through bean-style setters on a fresh TableConfigImpl.
            tableConfig = p.apply(tcTuple);
            // Now fix up the variable types
            if (!tcTuple.isNull(VARIABLES_NAME)) {
                List<Tuple> list = tcTuple.getList(VARIABLES_NAME);
                for (int i = 0; i < list.size(); i++) {
                    tableConfig.getVariables().get(i)
                            .setType(getDataType(list.get(i).getString(VARIABLE_TYPE_NAME)));
                }
            }
        } else {
            tableConfig = new TableConfigImpl(null);
        }
        // The table name is always taken from TableName, which processTupleImp has already checked
        // for null.
        tableConfig = tableConfig.setTablename(tuple.getString(TABLE_NAME));
        if (!tuple.isNull(DESCRIPTION_NAME)) {
            tableConfig = tableConfig.setDescription(tuple.getString(DESCRIPTION_NAME));
        }
        if (!tuple.isNull(AGG_QUERY_NAME)) {
            QueryConfig qc = new QueryConfig();
            qc.setQueryString(tuple.getString(AGG_QUERY_NAME));
            tableConfig = tableConfig.setAggregateQuery(qc);
        }
        // getSchema rejects a null Schema field; create and createstart check Schema for null
        // before getting here.
        tableConfig = tableConfig.setSchema(getSchema(tuple));
        tableConfig = tableConfig.setIndices(tuple.getList(INDICES_NAME));

        return tableConfig;
    }

    /**
     * Makes sure there is a connection, validates the command, runs the matching table operation
     * and, for synchronous commands, waits for each table's transition. It returns normally in
     * every case and reports problems as status tuples.
     */
    public void processTupleImp(int inputPort, Tuple tuple) throws StreamBaseException {
        /*
         * Check if connected, we may have lost connection. check if a properly
         * configured multi connection is down.
         */
        if (!this.common.isConnected(true)) {

            // If multi shared connection then try to connect if not attempted
            // by any other downstream opertor

            if (this.connectInline && this.common.isConnectionGoodEnough()) {

                // On a shared connection, an operator that is not the leader first calls
                // connectImpl itself; a failure there is only logged before the normal connect
                // attempt.
                if (this.common.isSharedConnection) {
                    if (!this.common.leader) {
                        try {
                            this.common.connectImpl();
                        } catch (StreamBaseException e) {
                            this.common
                                    .debug(Msg.format("Inline connection failed: {0}", e.getMessage()));
                        }
                    }
                }

                this.common.connect();

            }
            // Checks again after any inline attempt: if still disconnected the tuple is dropped
            // with a CONNECTION ERROR status, otherwise CONNECTED is reported before the command
            // goes on.
            if (!this.common.isConnected(false)) {
                final String msg =
                        Msg.format("Not connected to {0}, tuple dropped: {1}", this.common.uri, tuple);
                this.common.debug(msg);
                this.common.sendStatusTuple("CONNECTION", "ERROR", msg);
                return;
            } else {
                // connected
                this.common.sendStatusTuple("CONNECTION", "CONNECTED",
                        this.getUri());
            }
        }
        // Connected

        if ((tuple.isNull(COMMAND_NAME)) || (tuple.isNull(TABLE_NAME))) {
            // Every command needs both fields, so a null in either one stops here with a TABLE
            // ERROR status.
            final String msg =
                    Msg.format("Command and TableName can not be null {0}", tuple);
            this.common.warn(msg);
            this.common.sendStatusTuple("TABLE", "ERROR", msg);
            return;
        }
        String cmd = tuple.getString(COMMAND_NAME);
        String tableName = tuple.getString(TABLE_NAME);
        // Set per command so the catch block below reports failures under the right type;
        // createstart leaves it as "TABLE".
        String tableStatusType = "TABLE";
        try {
            // A null Synchronous field means asynchronous; a null aggregation query or description
            // just leaves that setting unset.
            boolean isSync = false;

            if (!tuple.isNull(SYNC_NAME)) {
                isSync = tuple.getBoolean(SYNC_NAME);
            }
            String aggQuery = null;
            if (!tuple.isNull(AGG_QUERY_NAME)) {
                aggQuery = tuple.getString(AGG_QUERY_NAME);
            }
            String description = null;
            if (!tuple.isNull(DESCRIPTION_NAME)) {
                description = tuple.getString(DESCRIPTION_NAME);
            }
            int wait = Util.getIntSystemProperty("streambase.adapter.lvcreatedrop.waitMS", 180000);
            if (!tuple.isNull(WAITTIME_NAME)) {
                wait = tuple.getInt(WAITTIME_NAME);
            }
            boolean succeeded = false;
            // Only create and createstart need Indices and Schema; start and drop use only the
            // table names.
            if (CREATE_COMMAND.equalsIgnoreCase(cmd)) {
                tableStatusType = "TABLE_CREATE";
                if ((tuple.isNull(INDICES_NAME)) || (tuple.isNull(SCHEMA_NAME))) {
                    final String msg = Msg.format(
                            "Table: {0} Indices and Schema can not be null {1}", tableName, tuple);
                    this.common.warn(msg);
                    this.common.sendStatusTuple("TABLE_CREATE", "ERROR", msg);
                    return;
                }
                // Indices is a list of string lists, one inner list per index.
                List<List<String>> indices = tuple.<List<String>> getList(INDICES_NAME);
                TableConfig tableConfig = getTableConfig(tuple);
                succeeded = createTable(tableName, aggQuery, getSchema(tuple), description, indices,
                        isSync, tableConfig);

            } else if (START_COMMAND.equalsIgnoreCase(cmd)) {
                tableStatusType = "TABLE_START";
                // Start and drop accept several comma-separated names: "a,b" becomes ["a","b"].
                // Names are not trimmed, so "a, b" yields " b".
                String[] tables = tableName.split(",");
                succeeded = startTables(isSync, tables);
            } else if (CREATE_START_COMMAND.equalsIgnoreCase(cmd)) {
                if ((tuple.isNull(INDICES_NAME)) || (tuple.isNull(SCHEMA_NAME))) {
                    final String msg = Msg.format(
                            "Table: {0} Indices and Schema can not be null {1}", tableName, tuple);
                    this.common.warn(msg);
                    this.common.sendStatusTuple("TABLE_CREATE", "ERROR", msg);
                    return;
                }
                List<List<String>> indices = tuple.<List<String>> getList(INDICES_NAME);
                TableConfig tableConfig = getTableConfig(tuple);
                succeeded = createStartTable(tableName, aggQuery, getSchema(tuple), description,
                        indices, isSync, wait, tableConfig);
            } else if (DROP_COMMAND.equalsIgnoreCase(cmd)) {
                tableStatusType = "TABLE_DROP";
                String[] tables = tableName.split(",");
                succeeded = dropTables(isSync, tables);
            } else {
                this.common.sendStatusTuple("TABLE", "FAILED",
                        Msg.format("Unknown command: {0} tuple: {1}", cmd, tuple));
                return;
            }
            // Each named table is waited on through the listener currently in listenerMap. For
            // createstart that listener has already finished inside createStartTable, so the wait
            // ends after one 100 ms poll.
            if (succeeded) {
                if (isSync) {
                    for (String t : tableName.split(",")) {
                        waitForTransition(t, this.listenerMap.get(t), wait);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a bad schema string or an unsupported variable type, is
            // reported as FAILED and the connection is closed; run reconnects it later.
            final String msg = Msg.format("Table: {0} tuple: {1}, exception: {2}", tableName,
                    tuple, e.getMessage());
            this.common.logger.debug(msg, e);
            this.common.warn(msg);
            this.common.sendStatusTuple(tableStatusType, "FAILED", msg);
            this.common.closeConnection();
        }

    }

    /**
     * Parses the Schema field as a StreamBase schema, adding parentheses when they are missing: "a
     * int, b string" becomes "(a int, b string)".
     */
    private Schema getSchema(Tuple tuple) throws NullValueException, TupleException, SSQLException {
        String schemaString = tuple.getString(SCHEMA_NAME);
        if (!schemaString.startsWith("(")) {
            schemaString = "(" + schemaString + ")";
        }
        return ExprUtil.parseSchema(schemaString);
    }

    /*
     * Start up table after create
     */
    private boolean createStartTable(String tableName, String projectionQuery, Schema schema,
            String description, List<List<String>> indices, boolean isSync, int wait,
            TableConfig tableConfig) {

        // The create step always runs synchronously, so its listener leaves the query for
        // waitForTransition to close. Start is issued only after the table reaches DEFINED within
        // the wait time, and the start step waits only when the command is synchronous.
        boolean ret = true;

        createTable(tableName, projectionQuery, schema, description, indices, true,
                tableConfig);
        // The listener for the create step, registered by createQuery inside createTable.
        LVTableListener listener = this.listenerMap.get(tableName);
        if (!waitForTransition(tableName, listener, wait)) {
            return false; // failed to create in time.
        }

        startTables(isSync, tableName);
        // startTables has replaced the map entry with the start listener, so it is fetched again.
        listener = this.listenerMap.get(tableName);
        if (isSync) {
            if (!waitForTransition(tableName, listener, wait)) {
                return false; // failed to start in time.
            }
        }

        return ret;

    }

    /**
     * Polls the listener every 100 ms until it is done or the deadline passes. It sleeps before
     * the first check, so even a done listener costs 100 ms. With wait = 250, checks run at about
     * 100, 200 and 300 ms, because the loop continues while the time is at or before the deadline.
     * In both outcomes the query id is queued for closing.
     */
    private boolean waitForTransition(String tableName, LVTableListener listener, int wait) {
        long giveUp = System.currentTimeMillis() + wait;

        // check every 100 mS to see if status is met
        do {
            Util.sleep(100);

            // When done, the result is the listener's succeed flag: true only if the target status
            // was seen.
            if (listener.getDone()) {
                this.closeQueryQueue.add(listener.queryID);
                return listener.getSucceed();
            }
        } while (System.currentTimeMillis() <= giveUp);

        // at this point listener failed wait time
        final String msg =
                Msg.format("Table: {0} did not complete in {1} mS", tableName, wait);
        this.common.warn(msg);
        // The timeout is reported under the listener's own status type, for example TABLE_START.
        this.common.sendStatusTuple(listener.tableStatusType, "FAILED", msg);
        // probable is not good shut down query
        this.closeQueryQueue.add(listener.queryID);

        return false;
    }

    /**
     * Drop listeners get a null target status, so they complete in tupleRemoved when the table's
     * LVTables row disappears. Listeners are registered before the drop call so the removal cannot
     * happen before anything is watching.
     */
    private boolean dropTables(boolean isSync, String... tables) {
        boolean ret = true;
        StringBuilder errTables = new StringBuilder();

        // First install a listener for each table

        for (String t : tables) {
            createQuery(t, null, "TABLE_DROP", isSync);
            errTables.append(t);
            errTables.append(" ");
        }
        LiveViewException savedException = null;

        // The connection reference is null if we're not connected.
        LiveViewConnection lvTmp = this.common.lvServerRef.get();
        // If there is no connection the drop is not attempted, and the error path below reports
        // "Connection down."
        if (lvTmp != null) {
            try {
                lvTmp.getTableAdminManager().dropTables(tables);
            } catch (LiveViewException e) {
                savedException = e;
            }
        }
        if ((lvTmp == null) || (savedException != null)) {
            String msg = Msg.format("Table: {0} Problem dropping: {1}", errTables.toString(),
                    (savedException == null) ? "Connection down."
                            : savedException.getMessage());
            this.common.logger.debug(msg, savedException);
            this.common.warn(msg);
            this.common.sendStatusTuple("TABLE_DROP", "ERROR", msg);
            ret = false;
            // After a failed drop, the queries registered for every listed table are queued for
            // closing.
            for (String t : tables) {
                LVTableListener listener = this.listenerMap.get(t);
                this.closeQueryQueue.add(listener.queryID);
            }
        }
        return ret;
    }

    /**
     * Start listeners wait for TableStatus.ENABLED. As with drops, they are registered before the
     * admin call and queued for closing if the call fails.
     */
    private boolean startTables(boolean isSync, String... tables) {
        boolean ret = true;
        StringBuilder errTables = new StringBuilder();

        // First install a listener for each table

        for (String t : tables) {
            createQuery(t, TableStatus.ENABLED, "TABLE_START", isSync);
            errTables.append(t);
            errTables.append(" ");
        }

        LiveViewException savedException = null;
        // The connection reference is null if we're not connected.
        LiveViewConnection lvTmp = this.common.lvServerRef.get();
        if (lvTmp != null) {
            try {
                // One admin call starts all the listed tables together.
                lvTmp.getTableAdminManager().startTables(tables);
            } catch (LiveViewException e) {
                savedException = e;
            }
        }
        if ((lvTmp == null) || (savedException != null)) {
            String msg =
                    Msg.format("Table: {0} Exception starting: {1}", errTables.toString(),
                            (savedException == null) ? "Connection down."
                                    : savedException.getMessage());
            this.common.logger.warn(msg);
            this.common.sendStatusTuple("TABLE_START", "ERROR", msg);
            this.common.logger.debug(msg, savedException);
            ret = false;
            for (String t : tables) {
                LVTableListener listener = this.listenerMap.get(t);
                this.closeQueryQueue.add(listener.queryID);
            }
        }
        return ret;
    }

    /**
     * Copies the request into a config obtained from the server. Scalar properties are
     * overwritten, while list properties are appended to dest's existing lists with addAll, so
     * entries dest already has are kept. A null source list is skipped by the Optional. dest is
     * changed in place and returned.
     */
    private TableConfig copyTableConfig(TableConfig dest, TableConfig src) {
        dest.setSaveInProject(src.isSaveInProject());
        dest.setDescription(src.getDescription());
        dest.setShortDescription(src.getShortDescription());
        dest.setSchema(src.getSchema());
        dest.setIndices(src.getIndices());
        dest.setAggregateQuery(src.getAggregateQuery());
        dest.setRowDeleteRule(src.getRowDeleteRule());
        dest.setTableDeleteRules(src.getTableDeleteRules());
        dest.setSnapshotParallelism(src.getSnapshotParallelism());
        dest.setSnapshotConcurrency(src.getSnapshotConcurrency());
        dest.setPersistenceFolder(src.getPersistenceFolder());
        dest.setPersistenceRestoreDataOnStart(src.isPersistenceRestoreDataOnStart());
        Optional.ofNullable(src.getFilteredTableAliases())
                .ifPresent(dest.getFilteredTableAliases()::addAll);
        Optional.ofNullable(src.getVariables()).ifPresent(dest.getVariables()::addAll);
        Optional.ofNullable(src.getFieldRules()).ifPresent(dest.getFieldRules()::addAll);
        Optional.ofNullable(src.getCaseInsensitiveFieldNames())
                .ifPresent(dest.getCaseInsensitiveFieldNames()::addAll);

        return dest;
    }

    /**
     * The create listener waits for TableStatus.DEFINED. The server supplies a config for the
     * name, the requested settings are copied into it, and the table is created from it. Throwable
     * is caught, so errors as well as exceptions go to the error path.
     */
    private boolean createTable(String tableName, String aggQuery, Schema schema,
            String description, List<List<String>> indices, boolean isSync,
            TableConfig tableConfig) {
        boolean ret = true;

        // Required to establish listener
        createQuery(tableName, TableStatus.DEFINED, "TABLE_CREATE", isSync);

        Throwable savedException = null;

        // The connection reference is null if we're not connected.
        LiveViewConnection lvTmp = this.common.lvServerRef.get();
        if (lvTmp != null) {
            try {
                // A config from the server for this table name is the base that the requested
                // settings are copied into.
                TableConfig config =
                        lvTmp.getTableAdminManager().createTableConfig(tableName);
                config = copyTableConfig(config, tableConfig);
                lvTmp.getTableAdminManager().createTable(config);
                // With an aggregation query this returns here; without one it falls through, and
                // since nothing was saved it also returns true.
                if (aggQuery != null) {
                    return ret;
                }

            } catch (Throwable e) {
                savedException = e;
            }
        }
        if ((lvTmp == null) || (savedException != null)) {
            String msg = Msg.format("Table: {0} Exception creating: {1}", tableName,
                    (savedException == null) ? "Connection down."
                            : savedException.getMessage());
            this.common.logger.debug(msg, savedException);
            this.common.warn(msg);
            this.common.sendStatusTuple("TABLE_CREATE", "ERROR", msg);
            ret = false;
            LVTableListener listener = this.listenerMap.get(tableName);
            this.closeQueryQueue.add(listener.queryID);
        }
        return ret;
    }

    /**
     * Registers a snapshot-and-continuous query on LVTables for one table; for the table orders
     * the predicate is Name=="orders". It returns false without registering when there is no
     * connection, and then listenerMap keeps any earlier listener for that name. A later listener
     * for the same name replaces the earlier one in listenerMap, while its query stays in
     * openQueryMap under its own id.
     */
    private boolean createQuery(String tableName, TableStatus tStatus,
            String tableStatusType, boolean isSync) {
        boolean ret = true;
        QueryConfig qc = new QueryConfig();
        qc.setQuery(LVTABLES_NAME, Msg.format("Name==\"{0}\"", tableName));
        // Snapshot and continuous: the current row arrives first, then later changes, so a table
        // already in the target status completes straight away.
        qc.setQueryType(LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);

        Query query;
        LiveViewConnection lvTmp = this.common.lvServerRef.get();
        if (lvTmp == null) {
            return false;
        }
        LVTableListener listener =
                new LVTableListener(tableName, tStatus, isSync, this.queryID, tableStatusType);
        query = lvTmp.registerQuery(qc, listener);

        // Uses the current id and then increments it, so the map key equals the id already given
        // to the listener.
        this.openQueryMap.put(this.queryID++, query);
        this.listenerMap.put(tableName, listener);
        return ret;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */

    // Reconnects when down and closes queued queries on this thread
    @Override
    public void run() {
        // Runs until the framework stops the operator, alternating between reconnecting and
        // closing queued queries.
        while (shouldRun()) {
            // A successful reconnect is reported as a CONNECTION CONNECTED status tuple.
            if ((!this.common.isConnected(false) && this.common.connect())) {
                this.common.sendStatusTuple("CONNECTION", "CONNECTED",
                        this.getUri());
            }
            // Called on every pass; the shared-connection bookkeeping lives in Common.
            this.common.checkSharedConnection();

            try {
                if (this.common.isConnected(false)) {
                    // The 100 ms poll limit means the connection and shouldRun are checked again
                    // at least that often.
                    Long id = this.closeQueryQueue.poll(100L, TimeUnit.MILLISECONDS);
                    if (id != null) {
                        // Removing the entry means each query is closed at most once, even though
                        // an id can be queued more than once, for example by both the listener and
                        // waitForTransition.
                        Query q = this.openQueryMap.remove(id);
                        if (q != null) {
                            q.close();
                        }
                    }
                } else {
                    // While disconnected, queued closes wait and the loop sleeps RECONNECT_SLEEP
                    // ms between connect attempts.
                    Thread.sleep(RECONNECT_SLEEP);
                }
            } catch (InterruptedException e) {
                // we try again, and ignore interrupts
            }
        }
    }

    /**
     * Follows one table's LVTables row. It becomes done on an ERROR status, on reaching the target
     * status, on removal when the target is null, on a query exception, or when the query is
     * closed. succeed becomes true only when the target status is reached. The flags are atomic
     * because the LiveView client calls back on its own thread while waitForTransition reads them
     * from the processing thread.
     */
    private class LVTableListener extends AbstractQueryListener {
        private final String table;

        private final boolean isSync;

        private final TableStatus targetStatus;

        /**
         * Key of this listener's query in openQueryMap, which is what gets queued to close it.
         */
        private final Long queryID;

        /**
         * Status type used in every status tuple this listener sends, for example TABLE_CREATE.
         */
        private final String tableStatusType;

        /**
         * Read by waitForTransition only after done is true.
         */
        private AtomicBoolean succeed = new AtomicBoolean(false);

        private AtomicBoolean done = new AtomicBoolean(false);

        private LVTableListener(String name, TableStatus tStatus, boolean isSync,
                Long queryID, String tableStatusType) {
            this.table = name;
            this.targetStatus = tStatus;
            this.isSync = isSync;
            this.queryID = queryID;
            this.tableStatusType = tableStatusType;
        }

        // Query continues await done
        // if succeed is false then it failed.
        public boolean getDone() {
            return this.done.get();
        }

        /**
         * Meaningful only once getDone is true; until then it stays false.
         */
        public boolean getSucceed() {
            return this.succeed.get();
        }

        /**
         * Snapshot rows arrive here, so a table already in its target status completes at
         * registration. For example, a create listener that receives StatusENUM "DEFINED" sends
         * COMPLETED and sets succeed to true.
         */
        @Override
        public void tupleAdded(TupleAddedEvent event) {
            Tuple t = event.getTuple();

            try {

                // Other status values, such as intermediate ones, leave the listener waiting.
                String status = t.getString("StatusENUM");

                boolean doneHere = false;
                if ("ERROR".equals(status)) {
                    String sm = t.getString("StatusMessage");
                    // The pattern uses only {1} and {2}, so the query id passed as argument 0 is
                    // not printed.
                    LiveViewCreateDropTables.this.common.sendStatusTuple(this.tableStatusType,
                            "FAILED",
                            Msg.format("Table: {1} StatusMessage: {2}",
                                    this.queryID, this.table, sm));
                    this.succeed.set(false);
                    doneHere = true;
                } else if (this.targetStatus != null
                        && this.targetStatus.name().equals(status)) {
                    LiveViewCreateDropTables.this.common.sendStatusTuple(this.tableStatusType,
                            "COMPLETED",
                            Msg.format("Table: {1} Status: {2}", this.queryID,
                                    this.table, this.targetStatus.name()));
                    this.succeed.set(true);
                    doneHere = true;
                }

                if (!doneHere) {
                    return;
                }

                // Asynchronous listeners queue their own close, since no thread is waiting;
                // synchronous ones leave closing to waitForTransition.
                if (!this.isSync) {
                    LiveViewCreateDropTables.this.closeQueryQueue.add(this.queryID);
                    this.done.set(true);
                } else {
                    // Done in here for is sync
                    this.done.set(true);
                }
            } catch (Exception e) {
                // Exceptions are logged and swallowed, so the listener stays not done.
                LiveViewCreateDropTables.this.common.logger.warn(
                        Msg.format("Exception in addTuple for table {0}", this.table));
            }
        }

        /**
         * Status changes after the snapshot arrive here and are handled exactly like added rows.
         */
        @Override
        public void tupleUpdated(TupleUpdatedEvent event) {
            Tuple t = event.getTuple();

            try {

                // An ERROR status ends the wait as a failure whatever the target status is.
                String status = t.getString("StatusENUM");

                boolean doneHere = false;

                if ("ERROR".equals(status)) {
                    String sm = t.getString("StatusMessage");
                    LiveViewCreateDropTables.this.common.sendStatusTuple(this.tableStatusType,
                            "FAILED",
                            Msg.format("Table: {1} StatusMessage: {2}",
                                    this.queryID, this.table, sm));
                    this.succeed.set(false);
                    doneHere = true;
                } else if (this.targetStatus != null
                        && this.targetStatus.name().equals(status)) {
                    LiveViewCreateDropTables.this.common.sendStatusTuple(this.tableStatusType,
                            "COMPLETED",
                            Msg.format("Table: {1} Status: {2}", this.queryID,
                                    this.table, this.targetStatus.name()));
                    this.succeed.set(true);
                    doneHere = true;
                }

                if (!doneHere) {
                    return;
                }

                if (!this.isSync) {
                    LiveViewCreateDropTables.this.closeQueryQueue.add(this.queryID);
                    this.done.set(true);
                } else {
                    // Done in here for is sync
                    this.done.set(true);
                }
            } catch (Exception e) {
                // The full exception goes to debug, and a one-line warning carries only its
                // message.
                LiveViewCreateDropTables.this.common.logger.debug(
                        Msg.format("Exception in updateTuple for table {0}", this.table, e));
                LiveViewCreateDropTables.this.common.logger.warn(Msg.format("Exception in updateTuple for table {0}: {1}",
                        this.table, e.getMessage()));

            }
        }

        /**
         * Only drop listeners, whose target is null, treat removal of the row as completion; for
         * other commands removal is ignored.
         */
        @Override
        public void tupleRemoved(TupleRemovedEvent event) {
            if (this.targetStatus == null) {
                // The status message reports REMOVED as the completed state.
                LiveViewCreateDropTables.this.common.sendStatusTuple(this.tableStatusType,
                        "COMPLETED",
                        Msg.format("Table: {1} Status: REMOVED", this.queryID,
                                this.table));

                if (!this.isSync) {
                    LiveViewCreateDropTables.this.closeQueryQueue.add(this.queryID);
                    this.done.set(true);
                } else {
                    // Done in here for is sync
                    this.done.set(true);
                }
            }
        }

        @Override
        public void snapshotBegin(BeginSnapshotEvent event) {
        }

        @Override
        public void snapshotEnd(EndSnapshotEvent event) {
        }

        /**
         * Any query exception finishes the listener as failed. Only an asynchronous listener
         * queues its own close; a synchronous waiter closes it.
         */
        @Override
        public void exceptionRaised(QueryExceptionEvent event) {
            LiveViewCreateDropTables.this.common.logger.debug("LVTableListener:",
                    event.getException());
            final String msg = Msg.format("Table: {1} Exception: {2}", this.queryID, this.table,
                    event.getException().getMessage());
            LiveViewCreateDropTables.this.common.logger.warn(msg);
            LiveViewCreateDropTables.this.common.sendStatusTuple(this.tableStatusType, "ERROR",
                    msg);
            if (!this.isSync) {
                LiveViewCreateDropTables.this.closeQueryQueue.add(this.queryID);
            }

            this.succeed.set(false);
            this.done.set(true);
        }

        /**
         * Marks the listener done without changing succeed, so a thread waiting on it returns
         * right away with the current result.
         */
        @Override
        public void queryClosed(QueryClosedEvent event) {
            LiveViewCreateDropTables.this.common.logger
                    .debug(Msg.format("LVTableListener: query closed for table: {0}", this.table));

            this.done.set(true);
        }

    }

    // ==========================================================================
    // Methods for properties panel
    // ==========================================================================

    /*
     * URI
     */
    public void setUri(String uri) {
        this.common.uri = uri;
    }

    public String getUri() {
        return this.common.uri;
    }

    /**
     * Enables the URI property only when the encapsulating LiveView is not used, because typecheck
     * then overwrites the URI.
     */
    public boolean shouldEnableUri() {
        return !this.encapsulatingLV;
    }

    /*
     * Encap LV
     */

    public boolean getEncapsulatingLV() {
        return this.encapsulatingLV;
    }

    /**
     * Read during typecheck to decide where the URI comes from.
     */
    public void setEncapsulatingLV(boolean b) {
        this.encapsulatingLV = b;
    }

    /*
     * Inline Connect
     */
    public boolean getConnectInline() {
        return this.connectInline;
    }

    public void setConnectInline(boolean b) {
        this.connectInline = b;
    }

    /*
     * Share connection
     */
    public boolean getShareConnection() {
        // Stored in Common, which the constructor creates before calling the setter.
        return this.common.isSharedConnection;
    }

    public void setShareConnection(boolean b) {
        // init passes this value to Common's setup.
        this.common.isSharedConnection = b;
    }

    public void setLogLevel(Operator.LogLevel logLevel) {
        // Applied to the logger in init.
        this.logLevel = logLevel;
    }

    public Operator.LogLevel getLogLevel() {
        return this.logLevel;
    }

}

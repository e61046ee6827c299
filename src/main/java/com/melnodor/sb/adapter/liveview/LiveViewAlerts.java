/*
 * Turns tuples from a single command port into alert-rule operations on a LiveView server, and
 * reports results on a results port and a status port. Each tuple carries a command string (get,
 * create, update or delete, compared ignoring case) and a nested alert rule. processTuple routes
 * it to getAlerts, setAlert or deleteAlert, which all use the server connection held by the Common
 * helper. setAlert copies the non-null rule fields and the action lists for each type onto a
 * LiveView AlertRule, and fillInAlertRuleTuple turns server rules back into tuples. typecheck must
 * run before init, because init rereads the output schemas that typecheck sets, and a background
 * run loop registered in init keeps trying to reconnect.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.alert.AlertRule;
import com.melnodor.liveview.client.alert.AlertRuleAction;
import com.melnodor.liveview.client.alert.AlertRuleAction.ActionType;
import com.melnodor.liveview.client.alert.ExecuteJavaAction;
import com.melnodor.liveview.client.alert.ExecuteOSCommandAction;
import com.melnodor.liveview.client.alert.InvokeHTTPAction;
import com.melnodor.liveview.client.alert.IssueDeleteQueryAction;
import com.melnodor.liveview.client.alert.LVPublishAlertAction;
import com.melnodor.liveview.client.alert.PublishAlertAction;
import com.melnodor.liveview.client.alert.SendEmailAction;
import com.melnodor.liveview.client.alert.SendTupleAction;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Output adapter for configuring alert rules on a LiveView server
 */
public class LiveViewAlerts extends OutputAdapter implements Parameterizable,
        Runnable {

    /**
     * Index of the only input port, used for every getInputSchema call. The status port index
     * comes from Common, and the results port is OUTPUT_PORT.
     */
    public static final int COMMAND_IN_PORT = 0;
    /**
     * When true, typecheck takes the server URI from common.getEncapsulatingURI instead of
     * checking the uri property, and shouldEnableUri returns false.
     */
    private boolean encapsulatingLV;
    /**
     * When true, processTupleImp tries a direct connectImpl on a tuple that arrives while
     * disconnected. It only does so if the connection is shared and this instance is not the
     * leader.
     */
    private boolean connectInline = false;
    /**
     * Set through setLogLevel and applied to the logger in init. It holds INFO from the
     * constructor until a property setter changes it.
     */
    private LogLevel logLevel;
    /**
     * Holds the URI, logger, status schema, shared-connection flags and server reference used by
     * every method here. The constructor creates it before any property setter runs, because
     * setUri and setShareConnection write straight into it.
     */
    private Common common;
    /**
     * The first two names must be the first two input fields, checked ignoring case in typecheck.
     * processTupleImp and the handlers read them by these exact names.
     */
    public static final String COMMAND_NAME = "Command";
    public static final String ALERTRULE_NAME = "AlertRule";
    public static final String ALERTRULE_LIST_NAME = "AlertRuleList";
    /**
     * Field names inside an alert rule tuple. setAlert reads them from input, and
     * fillInAlertRuleTuple writes them from the server's rule.
     */
    public static final String ALERT_ID_NAME = "AlertID";
    public static final String ALERT_USER_NAME = "User";
    public static final String ALERT_STATUS_MESSAGE_NAME = "StatusMessage";
    public static final String ALERT_CRON_STRING_NAME = "CronString";
    public static final String ALERT_ALERT_QUERY_CONFIG_NAME = "QueryConfig";
    public static final String ALERT_DESCRIPTION_NAME = "Description";
    public static final String ALERT_MESSAGE_NAME = "Message";
    public static final String ALERT_RULE_NAME_NAME = "AlertName";
    public static final String ALERT_SEVERITY_NAME = "Severity";
    public static final String ALERT_QUIESCENCE_NAME = "Quienscence";
    public static final String ALERT_IS_ENABLED_NAME = "IsEnabled";
    public static final String ALERT_CREATED_NAME = "Created";
    public static final String ALERT_LAST_UPDATED_NAME = "LastUpdated";
    public static final String ALERT_IS_VALID_NAME = "IsValid";
    /**
     * Same string as ALERT_IS_ENABLED_NAME. Because of that, the rule-level flag and each action's
     * flag share one field name, and ALERT_RULE_FIELDS can be built from the action constants for
     * Description and IsEnabled.
     */
    public static final String ALERT_ACTION_IS_ENABLED_NAME = "IsEnabled";
    public static final String ALERT_ACTION_DESCRIPTION_NAME = "Description";
    /**
     * Names of the four string fields in the nested QueryConfig tuple.
     */
    public static final String QUERYCONFIG_PREDICATE_NAME = "Predicate";
    public static final String QUERYCONFIG_PROJECTION_NAME = "Projection";
    public static final String QUERYCONFIG_TABLENAME_NAME = "TableName";
    public static final String QUERYCONFIG_QUERY_TYPE_NAME = "QueryType";
    /**
     * Accepted values for the QueryType field, matched ignoring case in setAlert.
     * queryTypeToString writes the same strings back.
     */
    public static final String SNAPSHOT = "snapshot";
    public static final String SNAPSHOT_AND_CONTINUOUS = "snapshot_and_continuous";
    public static final String CONTINUOUS = "continuous";
    public static final String QUERY_SNAP__NAME = "snap";
    public static final String QUERY_CONTINUOUS__NAME = "continuous";
    public static final String QUERY_SNAP_AND_CONTINUOUS__NAME = "snap_and_continuous";

    /**
     * Field names inside each action tuple. Some strings repeat across action types, such as
     * TableName, Predicate, Substitutions and Body, which works because each action type has its
     * own schema.
     */
    public static final String ACTION_PUBLISH_MESSAGE_NAME = "MessageTemplate";
    public static final String ACTION_PUBLISH_KEY_NAME = "AlertKey";
    public static final String ACTION_PUBLISH_RECIPIENT_NAME = "Recipient";
    public static final String ACTION_JAVA_CLASS_NAME = "ClassName";
    public static final String ACTION_JAVA_PARAM_NAME = "Params";
    public static final String ACTION_PARAM_NAME_NAME = "ParamName";
    public static final String ACTION_PARAM_VALUE_NAME = "ParamValue";
    public static final String ACTION_COMMAND_NAME = "Command";
    public static final String ACTION_DELETE_TABLE_NAME = "TableName";
    public static final String ACTION_DELETE_PREDICATE_NAME = "Predicate"; 
    public static final String ACTION_LV_PUBLISH_URI_NAME = "LVURI";
    public static final String ACTION_LV_PUBLISH_TABLE_NAME = "TableName";
    public static final String ACTION_LV_PUBLISH_SUBSTITUTIONS_NAME = "Substitutions";
    public static final String ACTION_EMAIL_SUBJECT_NAME = "Subject";
    public static final String ACTION_EMAIL_BODY_NAME = "Body";
    public static final String ACTION_EMAIL_TO_NAME = "To";
    public static final String ACTION_EMAIL_CC_NAME = "CC";
    public static final String ACTION_EMAIL_BCC_NAME = "BCC";
    public static final String ACTION_SEND_TUPLE_SB_URI_NAME = "SBURI";
    public static final String ACTION_SEND_TUPLE_INPUTSTREAM_NAME = "InputStream";
    public static final String ACTION_SEND_TUPLE_SUBSTITUTION_NAME = "Substitutions";
    public static final String ACTION_INVOKE_HTTP_URL_NAME = "URL";
    public static final String ACTION_INVOKE_HTTP_METHOD_NAME = "Method";
    public static final String ACTION_INVOKE_HTTP_HEADER_NAME = "Header";
    public static final String ACTION_INVOKE_HTTP_QUERY_PARAMETERS_NAME = "QueryParameters";
    public static final String ACTION_INVOKE_HTTP_BODY_NAME = "Body";

    /**
     * Names of the list fields in an alert rule, one per action type. Each holds tuples of the
     * matching action schema.
     */
    public static final String ALERT_ACTION_PUBLISH_NAME = "AlertActionPublish";
    public static final String ALERT_ACTION_JAVA_NAME = "AlertActionJava";
    public static final String ALERT_ACTION_OS_NAME = "AlertActionOS";
    public static final String ALERT_ACTION_DELETE_NAME = "AlertActionDelete";
    public static final String ALERT_ACTION_LV_PUBLISH_NAME = "AlertActionLvPublish";
    public static final String ALERT_ACTION_EMAIL_NAME = "AlertActionEmail";
    public static final String ALERT_ACTION_SEND_TUPLE_NAME = "AlertActionSendTuple";
    public static final String ALERT_ACTION_INVOKE_HTTP_NAME = "AlertActionInvokeHTTP";

    

    /**
     * Shape of the nested QueryConfig tuple. setAlert reads all four fields, but
     * fillInAlertRuleTuple writes only TableName, Predicate and QueryType.
     */
    private final Field[] QUERY_CONFIG_FIELDS =
    { new Field(QUERYCONFIG_PREDICATE_NAME, CompleteDataType.forString()),
            new Field(QUERYCONFIG_PROJECTION_NAME, CompleteDataType.forString()),
            new Field(QUERYCONFIG_TABLENAME_NAME, CompleteDataType.forString()),
            new Field(QUERYCONFIG_QUERY_TYPE_NAME, CompleteDataType.forString()),};
    /**
     * Instance fields are set in the order they appear, so each schema must come after the field
     * array it wraps. An array that uses it in forTuple must likewise come after the schema, or it
     * would capture null.
     */
    private Schema QUERY_CONFIG_SCHEMA = new Schema(null, QUERY_CONFIG_FIELDS);
    
    /**
     * A name and value pair of strings. It is reused for Java parameters, LV publish and
     * send-tuple substitutions, and HTTP headers and query parameters.
     */
    private final Field[] ALERT_PARAM_FIELDS =
    { new Field(ACTION_PARAM_NAME_NAME, CompleteDataType.forString()),
            new Field(ACTION_PARAM_VALUE_NAME, CompleteDataType.forString()) };
    private Schema ALERT_PARAM_SCHEMA = new Schema(null, ALERT_PARAM_FIELDS);
    
    /**
     * Every action schema starts with Description and IsEnabled. This lets setActions and
     * fillInAlertRuleTuple handle those two fields the same way for every type.
     */
    private final Field[] ALERT_ACTION_PUBLISH_FIELDS =
    { new Field(ALERT_ACTION_DESCRIPTION_NAME, CompleteDataType.forString()),
            new Field(ALERT_ACTION_IS_ENABLED_NAME, CompleteDataType.forBoolean()),
            new Field(ACTION_PUBLISH_MESSAGE_NAME, CompleteDataType.forString()),
            new Field(ACTION_PUBLISH_KEY_NAME, CompleteDataType.forString()),
            new Field(ACTION_PUBLISH_RECIPIENT_NAME, CompleteDataType.forString()) };
    private Schema ALERT_ACTION_PUBLISH_SCHEMA = new Schema(null, ALERT_ACTION_PUBLISH_FIELDS);   
    
    /**
     * The Params list holds name and value tuples, which setActions loads into the action's
     * parameter map.
     */
    private final Field[] ALERT_ACTION_JAVA_FIELDS =
    { new Field(ALERT_ACTION_DESCRIPTION_NAME, CompleteDataType.forString()),
            new Field(ALERT_ACTION_IS_ENABLED_NAME, CompleteDataType.forBoolean()),
            new Field(ACTION_JAVA_CLASS_NAME, CompleteDataType.forString()),
            new Field(ACTION_JAVA_PARAM_NAME, CompleteDataType.forList(CompleteDataType.forTuple(ALERT_PARAM_SCHEMA))) };
    private Schema ALERT_ACTION_JAVA_SCHEMA = new Schema(null, ALERT_ACTION_JAVA_FIELDS);
    

    /**
     * Command is required: setActions throws a validation error if it is null.
     */
    private final Field[] ALERT_ACTION_OS_FIELDS =
    { new Field(ALERT_ACTION_DESCRIPTION_NAME, CompleteDataType.forString()),
            new Field(ALERT_ACTION_IS_ENABLED_NAME, CompleteDataType.forBoolean()),
            new Field(ACTION_COMMAND_NAME, CompleteDataType.forString()) };
    private Schema ALERT_ACTION_OS_SCHEMA = new Schema(null, ALERT_ACTION_OS_FIELDS);

    /**
     * TableName is required and Predicate is optional, as enforced in setActions.
     */
    private final Field[] ALERT_ACTION_DELETE_FIELDS =
    { new Field(ALERT_ACTION_DESCRIPTION_NAME, CompleteDataType.forString()),
            new Field(ALERT_ACTION_IS_ENABLED_NAME, CompleteDataType.forBoolean()),
            new Field(ACTION_DELETE_TABLE_NAME, CompleteDataType.forString()),
            new Field(ACTION_DELETE_PREDICATE_NAME, CompleteDataType.forString()) };
    private Schema ALERT_ACTION_DELETE_SCHEMA = new Schema(null, ALERT_ACTION_DELETE_FIELDS);
    
    /**
     * LVURI and TableName are required, and Substitutions is an optional list of name and value
     * pairs.
     */
    private final Field[] ALERT_ACTION_LV_PUBLISH_FIELDS =
    { new Field(ALERT_ACTION_DESCRIPTION_NAME, CompleteDataType.forString()),
            new Field(ALERT_ACTION_IS_ENABLED_NAME, CompleteDataType.forBoolean()),
            new Field(ACTION_LV_PUBLISH_URI_NAME, CompleteDataType.forString()),
            new Field(ACTION_LV_PUBLISH_TABLE_NAME, CompleteDataType.forString()),
            new Field(ACTION_LV_PUBLISH_SUBSTITUTIONS_NAME, CompleteDataType.forList(CompleteDataType.forTuple(ALERT_PARAM_SCHEMA))) };
    private Schema ALERT_ACTION_LV_PUBLISH_SCHEMA = new Schema(null, ALERT_ACTION_LV_PUBLISH_FIELDS);
    
    
    /**
     * To, CC and BCC are lists of plain strings. setActions appends them to the action's lists,
     * and fillInAlertRuleTuple sets them back from those lists.
     */
    private final Field[] ALERT_ACTION_EMAIL_FIELDS =
    { new Field(ALERT_ACTION_DESCRIPTION_NAME, CompleteDataType.forString()),
            new Field(ALERT_ACTION_IS_ENABLED_NAME, CompleteDataType.forBoolean()),
            new Field(ACTION_EMAIL_SUBJECT_NAME, CompleteDataType.forString()),
            new Field(ACTION_EMAIL_BODY_NAME, CompleteDataType.forString()),
            new Field(ACTION_EMAIL_TO_NAME, CompleteDataType.forList(CompleteDataType.forString())),
            new Field(ACTION_EMAIL_CC_NAME, CompleteDataType.forList(CompleteDataType.forString())),
            new Field(ACTION_EMAIL_BCC_NAME, CompleteDataType.forList(CompleteDataType.forString())),
            };
    private Schema ALERT_ACTION_EMAIL_SCHEMA = new Schema(null, ALERT_ACTION_EMAIL_FIELDS);

    /**
     * SBURI and InputStream are required, and Substitutions is an optional list of name and value
     * pairs.
     */
    private final Field[] ALERT_ACTION_SEND_TUPLE_FIELDS =
    { new Field(ALERT_ACTION_DESCRIPTION_NAME, CompleteDataType.forString()),
            new Field(ALERT_ACTION_IS_ENABLED_NAME, CompleteDataType.forBoolean()),
            new Field(ACTION_SEND_TUPLE_SB_URI_NAME, CompleteDataType.forString()),
            new Field(ACTION_SEND_TUPLE_INPUTSTREAM_NAME, CompleteDataType.forString()),
            new Field(ACTION_SEND_TUPLE_SUBSTITUTION_NAME, CompleteDataType.forList(CompleteDataType.forTuple(ALERT_PARAM_SCHEMA))), 
            };
    private Schema ALERT_ACTION_SEND_TUPLE_SCHEMA = new Schema(null, ALERT_ACTION_SEND_TUPLE_FIELDS);
    
    /**
     * Headers and QueryParameters are lists of name and value pairs that become maps. URL, Method
     * and Body are optional here.
     */
    private final Field[] ALERT_ACTION_INVOKE_HTTP_FIELDS =
    { new Field(ALERT_ACTION_DESCRIPTION_NAME, CompleteDataType.forString()),
            new Field(ALERT_ACTION_IS_ENABLED_NAME, CompleteDataType.forBoolean()),
            new Field(ACTION_INVOKE_HTTP_URL_NAME, CompleteDataType.forString()),
            new Field(ACTION_INVOKE_HTTP_METHOD_NAME, CompleteDataType.forString()),
            new Field(ACTION_INVOKE_HTTP_HEADER_NAME, CompleteDataType.forList(CompleteDataType.forTuple(ALERT_PARAM_SCHEMA))),
            new Field(ACTION_INVOKE_HTTP_QUERY_PARAMETERS_NAME, CompleteDataType.forList(CompleteDataType.forTuple(ALERT_PARAM_SCHEMA))),
            new Field(ACTION_INVOKE_HTTP_BODY_NAME, CompleteDataType.forString()),
            };
    private Schema ALERT_ACTION_INVOKE_HTTP_SCHEMA = new Schema(null, ALERT_ACTION_INVOKE_HTTP_FIELDS);

    /**
     * Full shape of one alert rule: scalar settings, a nested QueryConfig tuple, then one list per
     * action type. It is used to validate the input's AlertRule field and to build every rule
     * tuple on the results port.
     */
    private final Field[] ALERT_RULE_FIELDS =
    { new Field(ALERT_ACTION_DESCRIPTION_NAME, CompleteDataType.forString()),
            new Field(ALERT_ACTION_IS_ENABLED_NAME, CompleteDataType.forBoolean()),
            new Field(ALERT_ID_NAME, CompleteDataType.forString()),
            new Field(ALERT_USER_NAME, CompleteDataType.forString()),
            new Field(ALERT_STATUS_MESSAGE_NAME, CompleteDataType.forString()),
            new Field(ALERT_CRON_STRING_NAME, CompleteDataType.forString()),
            new Field(ALERT_ALERT_QUERY_CONFIG_NAME,  CompleteDataType.forTuple(QUERY_CONFIG_SCHEMA)),
            new Field(ALERT_MESSAGE_NAME, CompleteDataType.forString()),
            new Field(ALERT_RULE_NAME_NAME, CompleteDataType.forString()),
            new Field(ALERT_SEVERITY_NAME, CompleteDataType.forInt()),
            new Field(ALERT_QUIESCENCE_NAME, CompleteDataType.forInt()),
            new Field(ALERT_CREATED_NAME, CompleteDataType.forTimestamp()),
            new Field(ALERT_LAST_UPDATED_NAME, CompleteDataType.forTimestamp()),
            new Field(ALERT_IS_VALID_NAME, CompleteDataType.forBoolean()),
            new Field(ALERT_ACTION_PUBLISH_NAME, CompleteDataType.forList(CompleteDataType.forTuple(ALERT_ACTION_PUBLISH_SCHEMA))),
            new Field(ALERT_ACTION_JAVA_NAME, CompleteDataType.forList(CompleteDataType.forTuple(ALERT_ACTION_JAVA_SCHEMA))),
            new Field(ALERT_ACTION_OS_NAME, CompleteDataType.forList(CompleteDataType.forTuple(ALERT_ACTION_OS_SCHEMA))),
            new Field(ALERT_ACTION_DELETE_NAME, CompleteDataType.forList(CompleteDataType.forTuple(ALERT_ACTION_DELETE_SCHEMA))),
            new Field(ALERT_ACTION_LV_PUBLISH_NAME, CompleteDataType.forList(CompleteDataType.forTuple(ALERT_ACTION_LV_PUBLISH_SCHEMA))),
            new Field(ALERT_ACTION_EMAIL_NAME, CompleteDataType.forList(CompleteDataType.forTuple(ALERT_ACTION_EMAIL_SCHEMA))), 
            new Field(ALERT_ACTION_SEND_TUPLE_NAME, CompleteDataType.forList(CompleteDataType.forTuple(ALERT_ACTION_SEND_TUPLE_SCHEMA))), 
            new Field(ALERT_ACTION_INVOKE_HTTP_NAME, CompleteDataType.forList(CompleteDataType.forTuple(ALERT_ACTION_INVOKE_HTTP_SCHEMA))),
            };
    private Schema ALERT_RULE_SCHEMA = new Schema(null, ALERT_RULE_FIELDS);
    
    /**
     * The expected layout of the command port. getProposedInputSchemas offers it, and typecheck
     * validates the actual input against it.
     */
    private final Field[] COMMAND_PORT_FIELDS =
    { new Field(COMMAND_NAME, CompleteDataType.forString()),
            new Field(ALERTRULE_NAME, CompleteDataType.forTuple(ALERT_RULE_SCHEMA)),};
    private Schema COMMAND_PORT_SCHEMA = new Schema(null, COMMAND_PORT_FIELDS);

    
    /**
     * Passed to AdapterUtil.validateSchema in typecheck, as a set, together with the expected
     * command schema.
     */
    private final String[] optionalFields =
    { ALERT_USER_NAME, ALERT_STATUS_MESSAGE_NAME,
            ALERT_MESSAGE_NAME, ALERT_SEVERITY_NAME,
            ALERT_CREATED_NAME, ALERT_LAST_UPDATED_NAME, ALERT_IS_VALID_NAME, 
            ALERT_ACTION_PUBLISH_NAME, ALERT_ACTION_JAVA_NAME, ALERT_ACTION_OS_NAME,
            ALERT_ACTION_DELETE_NAME, ALERT_ACTION_LV_PUBLISH_NAME, 
            ALERT_ACTION_EMAIL_NAME, ALERT_ACTION_SEND_TUPLE_NAME, ALERT_ACTION_INVOKE_HTTP_NAME, 
    };
    /**
     * Actual input schema, captured in typecheck and checked there field by field.
     */
    private Schema commandPortSchema;
    /**
     * Built in typecheck from the input schema and read again in init from the port, so the
     * copiers and createTuple calls match what the port really carries.
     */
    private Schema outputPortSchema;

    /**
     * Results port. It carries the echoed command, the rule list and any extra input fields.
     */
    private int OUTPUT_PORT = 1;
    
    /**
     * Copies the command tuple into an output tuple, so the command string and any extra input
     * fields are echoed with each result. Created in init.
     */
    TupleCopier inputTupleCopier;
    /**
     * Converts the input's own AlertRule sub-schema into ALERT_RULE_SCHEMA. Only deleteAlert uses
     * it, to echo the rule it was given.
     */
    TupleCopier alertTupleCopier;

    /**
     * Read once when the class loads, from the system property, with a default of 1000 ms. run
     * sleeps this long between checks. A value that is not a number makes parseInt throw while the
     * class is loading.
     */
    private static final int RECONNECT_SLEEP = Integer.parseInt(Util.getSystemProperty(
            "streambase.adapter.lvpublish.reconnectms", "1000"));

    /**
     * Command values, compared ignoring case in processTupleImp, so "GetAlertRules" also matches.
     */
    public static final String GET_ALERTS_COMMAND = "getalertrules"; 
    public static final String CREATE_ALERT_COMMAND = "createalertrule"; 
    public static final String UPDATE_ALERT_COMMAND = "updatealertrule"; 
    public static final String DELETE_ALERT_COMMAND = "deletealertrule";  

    private String displayName = "LiveView Alert Configuring";

    public LiveViewAlerts() {
        setPortHints(1, 2);
        this.setDisplayName(displayName);
        this.setShortDisplayName(displayName);
        this.common = new Common(this);
        // The logger is handed to Common, so warnings and debug messages from both objects go to
        // this operator's logger.
        this.common.logger = getLogger();

        setShareConnection(true);
        this.setUri("lv://localhost");
        this.setLogLevel(LogLevel.INFO);
    }

    @Override
    public Schema[] getProposedInputSchemas(String mainName) {
        // Proposes a schema named after the main name plus "CommandSchema" using
        // COMMAND_PORT_FIELDS; for example, main name "Alerts" gives "AlertsCommandSchema".
        return new Schema[] { new Schema(mainName + "CommandSchema",
                COMMAND_PORT_FIELDS) };
    }
    

    @Override
    public URL getIconResource(IconKind iconType) {
        // Picks an icon resource by kind. Any kind not listed falls through to the null return
        // below.
        switch (iconType) {
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("LiveViewAlerts_48.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("LiveViewAlerts_32.png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource("LiveViewAlerts_16.png");
        }
        return null;
    }

    @Override
    public void typecheck() throws TypecheckException {
        // Checks the command port layout, sets both output schemas, and resolves or checks the
        // server URI. Any failure throws TypecheckException, which stops the operator from
        // starting.
        requireInputPortCount(1);

        commandPortSchema = getInputSchema(COMMAND_IN_PORT);

        // This count check must come first, so that the getField(1) call below always has a field
        // to read.
        if (commandPortSchema.getFieldCount() < 2) {
            throw new TypecheckException(String.format(
                    "The input port must start with 2 fields, %s and %s",
                    COMMAND_NAME, ALERTRULE_NAME));
        }

        // Matched ignoring case, so a field named "command" passes this check.
        if (!COMMAND_NAME.equalsIgnoreCase(commandPortSchema.getField(0).getName())) {
            throw new TypecheckException(String.format(
                    "The first input port field must be %s, but is %s",
                    COMMAND_NAME, commandPortSchema.getField(0).getName()));
        }

        if (!ALERTRULE_NAME.equalsIgnoreCase(commandPortSchema.getField(1).getName())) {
            throw new TypecheckException(String.format(
                    "The second input port field must be %s, but is %s",
                    ALERTRULE_NAME, commandPortSchema.getField(1).getName()));
        }

        // Verify schema matches up to the command port
        AdapterUtil.validateSchema(this, COMMAND_PORT_SCHEMA, commandPortSchema, true, COMMAND_IN_PORT,
                "", new HashSet<String>(Arrays.asList(optionalFields)), false, null);

        // Set up the StatusSchemaOut and status port
        this.common.setStatusSchema(commandPortSchema);
        // The status schema is derived from the command port schema by Common, and then published
        // on the status port.
        setOutputSchema(Common.STATUS_OUT_PORT, this.common.statusSchema);

        // Validate server url if we aren't encapsulating it
        if (encapsulatingLV) {
            // When encapsulated, the URI property is replaced by the encapsulating server's URI. A
            // LiveViewException is wrapped, so it surfaces as a typecheck error.
            try {
                this.common.uri = this.common.getEncapsulatingURI();
            } catch (LiveViewException e) {
                throw new TypecheckException(e);
            }
        } else {
            // Without encapsulation, a URI must be set.
            if (Util.isEmpty(this.common.uri)) {
                throw new PropertyTypecheckException(this,
                        LiveViewPublishBeanInfo.URI_NAME,
                        "Must specify URI, or encapulated LiveView");
            }
            
            // A comma means several servers were listed, and such a list is rejected here.
            if (common.uri.contains(",")) {
                throw new PropertyTypecheckException(this,
                        LiveViewPublishBeanInfo.URI_NAME, "LiveViewMultiConnection not supported for alert configuration");
            }
        }

        // The output keeps the input's field count. Slot 0 is Command, slot 1 becomes
        // AlertRuleList in place of AlertRule, and the remaining slots repeat the input fields by
        // position.
        Field[] outputFields = new Field[getInputSchema(COMMAND_IN_PORT).getFieldCount()];
        int i = 0;
        outputFields[i++] = new Field(COMMAND_NAME, CompleteDataType.forString());
        outputFields[i++] = new Field(ALERTRULE_LIST_NAME, CompleteDataType.forList(CompleteDataType.forTuple(ALERT_RULE_SCHEMA)));
        
        // Copies the extra input fields by index. For example, input (Command, AlertRule, Tag)
        // gives output (Command, AlertRuleList, Tag).
        for(; i < outputFields.length; i++) {
            outputFields[i] = getInputSchema(COMMAND_IN_PORT).getField(i);
        }

        outputPortSchema = new Schema(null, outputFields);

        setOutputSchema(OUTPUT_PORT, outputPortSchema);
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        // 1 input, 2 outputs (status and results)
        return new PortCounts(1,2);
    }

    @Override
    public void init() throws StreamBaseException {
        // Runs after typecheck. It rereads the schemas set there, builds both copiers, applies the
        // log level, starts the connection through Common, and registers run as a background task.
        super.init();
        
        this.common.statusSchema = getOutputSchema(Common.STATUS_OUT_PORT);
        outputPortSchema = getOutputSchema(OUTPUT_PORT);
        
        // Both copiers depend on the schemas read just above, so this must come after
        // outputPortSchema is assigned.
        inputTupleCopier = new TupleCopier(getInputSchema(COMMAND_IN_PORT), outputPortSchema, false);
        // The source is the AlertRule field's schema as declared on the input, which may differ
        // from ALERT_RULE_SCHEMA.
        alertTupleCopier = new TupleCopier(getInputSchema(COMMAND_IN_PORT).getField(ALERTRULE_NAME).getSchema(), ALERT_RULE_SCHEMA, false);
                
        // Failing to set the log level only logs a warning, so init goes on with the current
        // level.
        try {
            setLogLevel(common.logger, getLogLevel());
        } catch (StreamBaseException e) {
            this.common.logger
                    .warn(Msg
                            .format("{0}: Failed to set the log level to {1}, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.",
                                    getName(), getLogLevel()));
        }

        // Common.init gets the share flag before the background loop starts, and run then relies
        // on that state.
        common.init(getShareConnection());
        registerRunnable(this, true);
    }

    @Override
    public void shutdown() {
        // Connection teardown is left entirely to Common.
        common.shutdown();
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple)
            throws StreamBaseException {

        // Every Throwable is caught here, including the validation errors thrown by getAlerts and
        // setActions. The tuple is dropped, and an ERROR status tuple naming the URI and the tuple
        // goes out instead.
        try {
            processTupleImp(inputPort, tuple);
        } catch (Throwable t) {
            String msg = Msg.format("Exception: {0} to  {1}, tuple dropped: {2}",
                    t.getMessage(), common.uri, tuple);
            
            this.common.warn(msg);
            this.common.sendStatusTuple("ERROR", "ERROR", msg);
        }
    }

    /**
     * process the tuple
     * 
     * @param inputPort
     * @param tuple
     * @throws StreamBaseException
     */
    public void processTupleImp(int inputPort, Tuple tuple)
            throws StreamBaseException {
        // Processing needs a live connection. If there is none, this method may try one inline
        // connect and then either gives up or reports that the connection is back.
        if (!this.common.isConnected(true)) {
            // The inline attempt happens only if connectInline is set, the connection is shared
            // and this instance is not the leader. A failed attempt is logged at debug level and
            // falls through to the check below.
            if (connectInline && this.common.isSharedConnection && !this.common.leader) {
                try {
                    this.common.connectImpl();
                } catch (StreamBaseException e) {
                    this.common.debug(Msg.format("Inline connection failed: {0}", e.getMessage()));
                }
            }

            // Still disconnected: send a CONNECTION ERROR status and drop the tuple.
            if (!this.common.isConnected(false)) {
                String msg = Msg.format("Not connected to {0}, tuple dropped: {1}",
                        this.common.uri, tuple);
                
                this.common.debug(msg);
                this.common.sendStatusTuple("CONNECTION",
                        "ERROR", msg);

                return;
            } else {
                // The connection came back since the last check, so a CONNECTED status is sent
                // before this tuple is handled.
                this.common.sendStatusTuple("CONNECTION",
                        "CONNECTED", getUri());
            }
        }
        
        // Both Command and AlertRule must be non-null before dispatch, because every handler reads
        // the nested rule without checking it.
        if (tuple.isNull(COMMAND_NAME)) {
            String msg = Msg.format("Command can not be null: {0}, tuple dropped: {1}",
                this.common.uri, tuple);
            this.common.warn(msg);
            this.common.sendStatusTuple("ALERT", "ERROR", msg);
            return;
        }
        
        if (tuple.isNull(ALERTRULE_NAME)) {
            String msg = Msg.format("AlertRule can not be null: {0}, tuple dropped: {1}",
                this.common.uri, tuple);
            this.common.warn(msg);
            this.common.sendStatusTuple("ALERT", "ERROR", msg);
            return;
        }

        // Dispatches on the command string, ignoring case. Any other value sends an ALERT ERROR
        // status and the tuple is dropped.
        if (GET_ALERTS_COMMAND.equalsIgnoreCase(tuple.getString(COMMAND_NAME))) {
            getAlerts(tuple);
        } else if (CREATE_ALERT_COMMAND.equalsIgnoreCase(tuple.getString(COMMAND_NAME))) {
            setAlert(tuple, true);
        } else if (UPDATE_ALERT_COMMAND.equalsIgnoreCase(tuple.getString(COMMAND_NAME))) {
            setAlert(tuple, false);
        } else if (DELETE_ALERT_COMMAND.equalsIgnoreCase(tuple.getString(COMMAND_NAME))) {
            deleteAlert(tuple);
        } else {
            String msg = Msg.format("Unknown command: {0}, tuple dropped: {1}",
                    this.common.uri, tuple);
            this.common.warn(msg);
            this.common.sendStatusTuple("ALERT", "ERROR", msg);
        }

    }

    /**
     * Creates or updates one rule on the server, then sends the saved rule on the results port.
     * Every validation failure before setAlertRule returns early with an ALERT_SET ERROR status,
     * so the server is not changed.
     */
    private void setAlert(Tuple tuple, boolean create)
            throws StreamBaseException {

        Tuple alertTuple = tuple.getTuple(ALERTRULE_NAME);
        
        // A new rule needs a cron string or a query config. An update may have neither, and then
        // keeps what the server has.
        if (create && alertTuple.isNull(ALERT_CRON_STRING_NAME) && alertTuple.isNull(ALERT_ALERT_QUERY_CONFIG_NAME)) {
            String msg = Msg.format(
                    "Either Cron or Query config must be set: {0}, tuple dropped: {1}",
                    this.common.uri, tuple);
            this.common.warn(msg);
            this.common.sendStatusTuple("ALERT_SET", "ERROR", msg);
            return;
        }   

        // Cron string and query config may not both be set, whether creating or updating.
        if (!alertTuple.isNull(ALERT_CRON_STRING_NAME) && !alertTuple.isNull(ALERT_ALERT_QUERY_CONFIG_NAME)) {
            String msg = Msg.format(
                    "Both Cron and Query config can not be set: {0}, tuple dropped: {1}",
                    this.common.uri, tuple);
            this.common.warn(msg);
            this.common.sendStatusTuple("ALERT_SET", "ERROR", msg);
            return;
        }   

        
        // The connection comes from Common's server reference. processTupleImp has already checked
        // that a connection exists.
        LiveViewConnection lvTmp = this.common.lvServerRef.get();
        
        AlertRule alertRule;
        
        if(create) {
            // Create starts from a new rule made by the alert manager. Update fetches the existing
            // rule by AlertID and changes it in place.
            alertRule = lvTmp.getAlertManager().createAlertRule();
        } else {
            if(alertTuple.isNull(ALERT_ID_NAME)) {
                String msg = Msg.format(
                        "AlertID can not be null for update: {0}, tuple dropped: {1}",
                        this.common.uri, tuple);
                this.common.warn(msg);
                this.common.sendStatusTuple("ALERT_SET", "ERROR", msg);
                return;
            }
            alertRule = lvTmp.getAlertManager().getAlertRule(alertTuple.getString(ALERT_ID_NAME));            
        }
        
        
        // Each setting is copied only when its field is non-null. On an update, a null field keeps
        // the server's value, so an update tuple with only AlertID and Severity changes just the
        // severity.
        if (!alertTuple.isNull(ALERT_USER_NAME)) {
            alertRule.setOwner(alertTuple.getString(ALERT_USER_NAME));
        }

        if (!alertTuple.isNull(ALERT_RULE_NAME_NAME)) {
            alertRule.setName(alertTuple.getString(ALERT_RULE_NAME_NAME));
        } 

        if (!alertTuple.isNull(ALERT_MESSAGE_NAME)) {
            alertRule.setMessageTemplate(alertTuple.getString(ALERT_MESSAGE_NAME));
        }

        if (!alertTuple.isNull(ALERT_DESCRIPTION_NAME)) {
            alertRule.setDescription(alertTuple.getString(ALERT_DESCRIPTION_NAME));
        }

        if (!alertTuple.isNull(ALERT_CRON_STRING_NAME)) {
            alertRule.setCronString(alertTuple.getString(ALERT_CRON_STRING_NAME));
        }

        if (!alertTuple.isNull(ALERT_SEVERITY_NAME)) {
            alertRule.setSeverity(alertTuple.getInt(ALERT_SEVERITY_NAME));
        }

        if (!alertTuple.isNull(ALERT_QUIESCENCE_NAME)) {
            alertRule.setQuiescence(alertTuple.getInt(ALERT_QUIESCENCE_NAME));
        }

        if (!alertTuple.isNull(ALERT_IS_ENABLED_NAME)) {
            alertRule.setEnabled(alertTuple.getBoolean(ALERT_IS_ENABLED_NAME));
        }        
        
        // A non-null QueryConfig replaces the rule's query config with a new one. Any of its four
        // fields may be null, and a null field is left unset.
        if (!alertTuple.isNull(ALERT_ALERT_QUERY_CONFIG_NAME)) {
            Tuple qct = alertTuple.getTuple(ALERT_ALERT_QUERY_CONFIG_NAME);
            
            QueryConfig qc = new QueryConfig();
            // The result set size is set to Integer.MAX_VALUE, the largest int value.
            qc.setMaxResultSetSize(Integer.MAX_VALUE);

            if (!qct.isNull(QUERYCONFIG_PREDICATE_NAME)) {
                qc.setPredicate(qct.getString(QUERYCONFIG_PREDICATE_NAME));
            }

            if (!qct.isNull(QUERYCONFIG_PROJECTION_NAME)) {
                // The Projection string goes in as a single select expression, without being
                // split.
                qc.setSelectExprs(new String[] { qct.getString(QUERYCONFIG_PROJECTION_NAME) });
            }
            
            if (!qct.isNull(QUERYCONFIG_TABLENAME_NAME)) {
                qc.setTable(qct.getString(QUERYCONFIG_TABLENAME_NAME));
            }

            if (!qct.isNull(QUERYCONFIG_QUERY_TYPE_NAME)) {
                // Query types are matched ignoring case against snapshot, snapshot_and_continuous
                // and continuous. These are the same strings queryTypeToString writes into
                // results, so a returned QueryConfig can be sent back as input.
                if(SNAPSHOT.equalsIgnoreCase(qct.getString(QUERYCONFIG_QUERY_TYPE_NAME))) {
                    qc.setQueryType(LiveViewQueryType.SNAPSHOT);
                } else if(SNAPSHOT_AND_CONTINUOUS.equalsIgnoreCase(qct.getString(QUERYCONFIG_QUERY_TYPE_NAME))) {
                    qc.setQueryType(LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);
                } else if(CONTINUOUS.equalsIgnoreCase(qct.getString(QUERYCONFIG_QUERY_TYPE_NAME))) {
                    qc.setQueryType(LiveViewQueryType.CONTINUOUS);
                } else {
                    // An unrecognised query type ends the method before setActions and
                    // setAlertRule, so nothing is saved.
                    String msg = Msg.format("Unknown QueryType {0}: {1}, tuple dropped: {2}",
                        qct.getString(QUERYCONFIG_QUERY_TYPE_NAME), this.common.uri, tuple);
                    this.common.warn(msg);
                    this.common.sendStatusTuple("ALERT_SET", "ERROR", msg);
                    return;
                }
            }
            
            alertRule.setAlertQueryConfig(qc);            
        }
                
        // Actions are applied after the scalar settings. setActions can throw a validation error,
        // which skips the save below and ends in processTuple's ERROR status.
        setActions(alertRule, alertTuple);
                            
        // The rule returned by setAlertRule is the one reported, so fields filled in by the server
        // appear in the output.
        AlertRule ar = lvTmp.getAlertManager().setAlertRule(alertRule);
        Tuple output = outputPortSchema.createTuple();
        
        // Echoes Command and any extra input fields. AlertRuleList is then set to a list holding
        // just the saved rule.
        this.inputTupleCopier.copyTuple(tuple, output);        
        List<Tuple> alertRuleList = new ArrayList<Tuple>();
        Tuple savedAlertTuple = ALERT_RULE_SCHEMA.createTuple();        
        fillInAlertRuleTuple(savedAlertTuple, ar);
        alertRuleList.add(savedAlertTuple);
        
        output.setList(ALERTRULE_LIST_NAME, alertRuleList);
        
        sendOutput(OUTPUT_PORT, output);

    }

    /**
     * For each action type whose list field is non-null, removes the rule's existing actions of
     * that type and adds one new action per non-null list entry. A null list leaves that type's
     * actions as they are, and an empty list removes them all.
     */
    private void setActions(AlertRule ar, Tuple alertTuple) throws NullValueException, TupleException, LiveViewException {               
        if (!alertTuple.isNull(ALERT_ACTION_PUBLISH_NAME)) {
            List<Tuple> actions = alertTuple.getList(ALERT_ACTION_PUBLISH_NAME);

            // On update, a rule with two publish actions and an input list of one ends up with
            // exactly one publish action. Actions of other types are kept.
            clearActions(ar, AlertRuleAction.ActionType.PUBLISH_ALERT);
            
            for(Tuple alertAction : actions ) {
                // Null entries in the list are skipped, so they create no action.
                if(alertAction == null) continue;
                
                // The new action is obtained from the rule itself and then filled in from the
                // tuple. Optional fields that are null keep the action's defaults.
                PublishAlertAction paa = ar.newPublishAlertAction();
                
                if (!alertAction.isNull(ALERT_ACTION_IS_ENABLED_NAME)) {
                    paa.setEnabled(alertAction.getBoolean(ALERT_ACTION_IS_ENABLED_NAME));
                }
                
                if (!alertAction.isNull(ALERT_ACTION_DESCRIPTION_NAME)) {
                    paa.setDescription(alertAction.getString(ALERT_ACTION_DESCRIPTION_NAME));
                }
                
                if (!alertAction.isNull(ACTION_PUBLISH_MESSAGE_NAME)) {
                    paa.setMessageTemplate(alertAction.getString(ACTION_PUBLISH_MESSAGE_NAME));
                }
                
                if (!alertAction.isNull(ACTION_PUBLISH_KEY_NAME)) {
                    paa.setAlertKey(alertAction.getString(ACTION_PUBLISH_KEY_NAME));
                }
                
                if (!alertAction.isNull(ACTION_PUBLISH_RECIPIENT_NAME)) {
                    paa.setAlertRecipient(alertAction.getString(ACTION_PUBLISH_RECIPIENT_NAME));
                }                
            }
        }
        

        if (!alertTuple.isNull(ALERT_ACTION_JAVA_NAME)) {
            List<Tuple> actions = alertTuple.getList(ALERT_ACTION_JAVA_NAME);
            
            clearActions(ar, AlertRuleAction.ActionType.EXECUTE_JAVA);
            
            for(Tuple alertAction : actions ) {
                if(alertAction == null) continue;
                
                ExecuteJavaAction aa = ar.newExecuteJavaAction();
                
                if (!alertAction.isNull(ALERT_ACTION_IS_ENABLED_NAME)) {
                    aa.setEnabled(alertAction.getBoolean(ALERT_ACTION_IS_ENABLED_NAME));
                }
                
                if (!alertAction.isNull(ALERT_ACTION_DESCRIPTION_NAME)) {
                    aa.setDescription(alertAction.getString(ALERT_ACTION_DESCRIPTION_NAME));
                }
                
                if (!alertAction.isNull(ACTION_JAVA_CLASS_NAME)) {
                    aa.setClazz(alertAction.getString(ACTION_JAVA_CLASS_NAME));
                }
                
                if(!alertAction.isNull(ACTION_JAVA_PARAM_NAME)) {
                    List<Tuple> params = alertAction.getList(ACTION_JAVA_PARAM_NAME);
                    
                    // The parameter map is cleared first and then loaded from the name and value
                    // tuples. Each put stores a parameter name with its value.
                    aa.getParameters().clear();
                    for(Tuple t :  params) {
                        aa.getParameters().put(t.getString(ACTION_PARAM_NAME_NAME), t.getString(ACTION_PARAM_VALUE_NAME));
                    }
                }
            }
        }
        
        if (!alertTuple.isNull(ALERT_ACTION_OS_NAME)) {
            List<Tuple> actions = alertTuple.getList(ALERT_ACTION_OS_NAME);

            clearActions(ar, AlertRuleAction.ActionType.EXECUTE_OS_COMMAND);
            
            for(Tuple alertAction : actions ) {
                if(alertAction == null) continue;
                
                ExecuteOSCommandAction aa = ar.newExecuteOSCommandAction();
                
                if (!alertAction.isNull(ALERT_ACTION_IS_ENABLED_NAME)) {
                    aa.setEnabled(alertAction.getBoolean(ALERT_ACTION_IS_ENABLED_NAME));
                }
                
                if (!alertAction.isNull(ALERT_ACTION_DESCRIPTION_NAME)) {
                    aa.setDescription(alertAction.getString(ALERT_ACTION_DESCRIPTION_NAME));
                }
                
                if (!alertAction.isNull(ACTION_COMMAND_NAME)) {
                    aa.setCommand(alertAction.getString(ACTION_COMMAND_NAME));
                } else {
                    // A missing command throws mid-way. Actions cleared or added so far exist only
                    // on the local rule, because setAlertRule in setAlert is never reached.
                    throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error("Exec OS action needs a command line set.");
                }
            }
        } 
       
        if (!alertTuple.isNull(ALERT_ACTION_LV_PUBLISH_NAME)) {
            List<Tuple> actions = alertTuple.getList(ALERT_ACTION_LV_PUBLISH_NAME);
                 
            clearActions(ar, AlertRuleAction.ActionType.LV_PUBLISH_ALERT);

            for(Tuple alertAction : actions) {
                if(alertAction == null) continue;
                
                LVPublishAlertAction aa = ar.newLVPublishAlertAction();
                
                if(!alertAction.isNull(ALERT_ACTION_IS_ENABLED_NAME)) {
                    aa.setEnabled(alertAction.getBoolean(ALERT_ACTION_IS_ENABLED_NAME));
                }
                
                if(!alertAction.isNull(ALERT_ACTION_DESCRIPTION_NAME)) {
                    aa.setDescription(alertAction.getString(ALERT_ACTION_DESCRIPTION_NAME));
                }
                
                // LVURI and TableName are both required. A null in either one throws the same kind
                // of validation error.
                if(!alertAction.isNull(ACTION_LV_PUBLISH_URI_NAME)) {
                    aa.setLvUri(alertAction.getString(ACTION_LV_PUBLISH_URI_NAME));
                } else {
                    throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error("LVPublish action must have a URI");
                }
                
                if(!alertAction.isNull(ACTION_LV_PUBLISH_TABLE_NAME)) {
                    aa.setTableName(alertAction.getString(ACTION_LV_PUBLISH_TABLE_NAME));
                } else {
                    throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error("LVPublish action must have a TableName");
                }
                
                if(!alertAction.isNull(ACTION_LV_PUBLISH_SUBSTITUTIONS_NAME)) {
                    List<Tuple> params = alertAction.getList(ACTION_LV_PUBLISH_SUBSTITUTIONS_NAME);
                    
                    // The substitution map is cleared and then refilled from the name and value
                    // pairs, as with the Java parameters.
                    aa.getFieldSubstitutions().clear();
                    for(Tuple t :  params) {
                        aa.getFieldSubstitutions().put(t.getString(ACTION_PARAM_NAME_NAME), t.getString(ACTION_PARAM_VALUE_NAME));
                    }
                }
            }
        }

        
        if (!alertTuple.isNull(ALERT_ACTION_DELETE_NAME)) {
            List<Tuple> actions = alertTuple.getList(ALERT_ACTION_DELETE_NAME);

            clearActions(ar, AlertRuleAction.ActionType.ISSUE_DELETE_QUERY);
            
            for(Tuple alertAction : actions ) {
                if(alertAction == null) continue;
                
                IssueDeleteQueryAction aa = ar.newIssueDeleteQueryAction();
                
                if (!alertAction.isNull(ALERT_ACTION_IS_ENABLED_NAME)) {
                    aa.setEnabled(alertAction.getBoolean(ALERT_ACTION_IS_ENABLED_NAME));
                }
                
                if (!alertAction.isNull(ALERT_ACTION_DESCRIPTION_NAME)) {
                    aa.setDescription(alertAction.getString(ALERT_ACTION_DESCRIPTION_NAME));
                }
                
                // A table name is required, and the delete predicate is optional.
                if (!alertAction.isNull(ACTION_DELETE_TABLE_NAME)) {
                    aa.setTable(alertAction.getString(ACTION_DELETE_TABLE_NAME));
                } else {
                    throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error("Delete action must have a TableName");
                }
                 
                if (!alertAction.isNull(ACTION_DELETE_PREDICATE_NAME)) {
                    aa.setDeletePredicate(alertAction.getString(ACTION_DELETE_PREDICATE_NAME));
                }
            }
        }        
        
        if (!alertTuple.isNull(ALERT_ACTION_EMAIL_NAME)) {
            List<Tuple> actions = alertTuple.getList(ALERT_ACTION_EMAIL_NAME);
 
            clearActions(ar, AlertRuleAction.ActionType.SEND_EMAIL);

            for(Tuple alertAction : actions ) {
                if(alertAction == null) continue;
                
                SendEmailAction aa = ar.newSendEmailAction();
                
                if (!alertAction.isNull(ALERT_ACTION_IS_ENABLED_NAME)) {
                    aa.setEnabled(alertAction.getBoolean(ALERT_ACTION_IS_ENABLED_NAME));
                }
                
                if (!alertAction.isNull(ALERT_ACTION_DESCRIPTION_NAME)) {
                    aa.setDescription(alertAction.getString(ALERT_ACTION_DESCRIPTION_NAME));
                }
                
                // To is required, and its addresses are appended to the new action's list. CC and
                // BCC are optional and are appended the same way.
                if (!alertAction.isNull(ACTION_EMAIL_TO_NAME)) {
                    aa.getTo().addAll(alertAction.getList(ACTION_EMAIL_TO_NAME));
                } else {
                    throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error("Email action must have a To email address");
                }
                
                if (!alertAction.isNull(ACTION_EMAIL_CC_NAME)) {
                    aa.getCc().addAll(alertAction.getList(ACTION_EMAIL_CC_NAME));
                }

                if (!alertAction.isNull(ACTION_EMAIL_BCC_NAME)) {
                    aa.getBcc().addAll(alertAction.getList(ACTION_EMAIL_BCC_NAME));
                }
                
                // Subject and body are optional and are set only when present.
                if (!alertAction.isNull(ACTION_EMAIL_SUBJECT_NAME)) {
                    aa.setSubject(alertAction.getString(ACTION_EMAIL_SUBJECT_NAME));
                }
                
                if (!alertAction.isNull(ACTION_EMAIL_BODY_NAME)) {
                    aa.setBody(alertAction.getString(ACTION_EMAIL_BODY_NAME));
                }
            }
        } 
        
        if (!alertTuple.isNull(ALERT_ACTION_SEND_TUPLE_NAME)) {
            List<Tuple> actions = alertTuple.getList(ALERT_ACTION_SEND_TUPLE_NAME);
            
            clearActions(ar, AlertRuleAction.ActionType.SEND_TUPLE);
            
            for(Tuple alertAction : actions ) {
                if(alertAction == null) continue;
                
                SendTupleAction aa = ar.newSendTupleAction();
                
                if (!alertAction.isNull(ALERT_ACTION_IS_ENABLED_NAME)) {
                    aa.setEnabled(alertAction.getBoolean(ALERT_ACTION_IS_ENABLED_NAME));
                }
                
                if (!alertAction.isNull(ALERT_ACTION_DESCRIPTION_NAME)) {
                    aa.setDescription(alertAction.getString(ALERT_ACTION_DESCRIPTION_NAME));
                }
                
                // SBURI and InputStream are both required for a send-tuple action.
                if (!alertAction.isNull(ACTION_SEND_TUPLE_SB_URI_NAME)) {
                    aa.setSbUri(alertAction.getString(ACTION_SEND_TUPLE_SB_URI_NAME));
                } else {
                    throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error("SendTuple action must have a URI");
                }
                
                if (!alertAction.isNull(ACTION_SEND_TUPLE_INPUTSTREAM_NAME)) {
                    aa.setInputStream(alertAction.getString(ACTION_SEND_TUPLE_INPUTSTREAM_NAME));
                } else {
                    throw LiveViewExceptionType.ALERT_VALIDATION_ERROR.error("SendTuple action must have an InputStream");
                }
                
                if(!alertAction.isNull(ACTION_SEND_TUPLE_SUBSTITUTION_NAME)) {
                    List<Tuple> params = alertAction.getList(ACTION_SEND_TUPLE_SUBSTITUTION_NAME);
                    
                    // Field substitutions are cleared and then refilled from the tuples.
                    aa.getFieldSubstitutions().clear();
                    for(Tuple t : params) {
                        aa.getFieldSubstitutions().put(t.getString(ACTION_PARAM_NAME_NAME), t.getString(ACTION_PARAM_VALUE_NAME));
                    }
                }
            }
        }        
        
        if (!alertTuple.isNull(ALERT_ACTION_INVOKE_HTTP_NAME)) {
            List<Tuple> actions = alertTuple.getList(ALERT_ACTION_INVOKE_HTTP_NAME);
            
            clearActions(ar, AlertRuleAction.ActionType.INVOKE_HTTP);
            
            for(Tuple alertAction : actions ) {
                if(alertAction == null) continue;
                
                InvokeHTTPAction aa = ar.newInvokeHTTPAction();
                
                if (!alertAction.isNull(ALERT_ACTION_IS_ENABLED_NAME)) {
                    aa.setEnabled(alertAction.getBoolean(ALERT_ACTION_IS_ENABLED_NAME));
                }
                
                if (!alertAction.isNull(ALERT_ACTION_DESCRIPTION_NAME)) {
                    aa.setDescription(alertAction.getString(ALERT_ACTION_DESCRIPTION_NAME));
                }
                
                // URL and Method are optional here, and a null leaves the action's default.
                if (!alertAction.isNull(ACTION_INVOKE_HTTP_URL_NAME)) {
                    aa.setURL(alertAction.getString(ACTION_INVOKE_HTTP_URL_NAME));
                }
                
                 if (!alertAction.isNull(ACTION_INVOKE_HTTP_METHOD_NAME)) {
                    aa.setMethod(alertAction.getString(ACTION_INVOKE_HTTP_METHOD_NAME));
                }
                
                if (!alertAction.isNull(ACTION_INVOKE_HTTP_HEADER_NAME)) {
                    List<Tuple> params = alertAction.getList(ACTION_INVOKE_HTTP_HEADER_NAME);
                    // A new HashMap replaces the action's headers. A repeated header name keeps
                    // the last value, and entry order is not kept.
                    Map<String, String> headerMap = new HashMap<String, String>();
                    
                    for(Tuple t : params) {
                        headerMap.put(t.getString(ACTION_PARAM_NAME_NAME), t.getString(ACTION_PARAM_VALUE_NAME));
                    }

                    aa.setHeaders(headerMap);
                }
 
                if (!alertAction.isNull(ACTION_INVOKE_HTTP_QUERY_PARAMETERS_NAME)) {
                    List<Tuple> params = alertAction.getList(ACTION_INVOKE_HTTP_QUERY_PARAMETERS_NAME);
                    // Query parameters are built the same way as headers, with the last value
                    // winning for a repeated name.
                    Map<String, String> queryMap = new HashMap<String, String>();
                    
                    for(Tuple t : params) {
                        queryMap.put(t.getString(ACTION_PARAM_NAME_NAME), t.getString(ACTION_PARAM_VALUE_NAME));
                    }

                    aa.setQueryParameters(queryMap);
                }
                
                if (!alertAction.isNull(ACTION_INVOKE_HTTP_BODY_NAME)) {
                    aa.setBody(alertAction.getString(ACTION_INVOKE_HTTP_BODY_NAME));
                } 
            }
        }           
    }

    /**
     * Removes every action of one type from the rule and keeps the others in their original order.
     * It copies the survivors, then clears the list from getActions and refills it, so it relies
     * on that list being the rule's own.
     */
    private void clearActions(AlertRule ar, ActionType at) {
        List<AlertRuleAction> newara = new ArrayList<AlertRuleAction>();
        for(AlertRuleAction aa : ar.getActions()) {
            if(!at.equals(aa.getActionType())) {
                newara.add(aa);
            }          
        }
        
        ar.getActions().clear();
        ar.getActions().addAll(newara);
    }

    private void deleteAlert(Tuple tuple) throws StreamBaseException {
        // Deletes the rule with the given AlertID on the server, then echoes the input rule on the
        // results port. It does not re-read the rule from the server.
        LiveViewConnection lvTmp = this.common.lvServerRef.get();

        Tuple t = tuple.getTuple(ALERTRULE_NAME);

        // An AlertID is required, so a null sends an ALERT_DELETE ERROR status and nothing is
        // deleted.
        if(t.isNull(ALERT_ID_NAME) ) {
            String msg = Msg.format("AlerID can not be null for {0}: {1}, tuple dropped: {2}",
                    DELETE_ALERT_COMMAND, this.common.uri, tuple);
            this.common.warn(msg);
            this.common.sendStatusTuple("ALERT_DELETE", "ERROR", msg);
            
            return;
        }

        lvTmp.getAlertManager().deleteAlertRule(t.getString(ALERT_ID_NAME));
        
        Tuple output = outputPortSchema.createTuple();
        
        this.inputTupleCopier.copyTuple(tuple, output);
        
        List<Tuple> alertRuleList = new ArrayList<Tuple>();
        Tuple alertRule = ALERT_RULE_SCHEMA.createTuple();
        // The echoed rule is the input's AlertRule converted to ALERT_RULE_SCHEMA, so it shows
        // what was asked for, not the server's last state.
        alertTupleCopier.copyTuple(t, alertRule);
        
        alertRuleList.add(alertRule);
        
        output.setList(ALERTRULE_LIST_NAME, alertRuleList);        
        
        sendOutput(OUTPUT_PORT, output);
        
    }

    /**
     * Sends one results tuple: either every rule for a user, or the single rule with a given
     * AlertID.
     */
    private void getAlerts(Tuple tuple) throws StreamBaseException {

        Tuple  t = tuple.getTuple(ALERTRULE_NAME);
        
        // Setting both AlertID and User throws. processTuple turns that into an ERROR status, and
        // nothing is sent on the results port.
        if(!t.isNull(ALERT_ID_NAME) && !t.isNull(ALERT_USER_NAME)) {
            throw LiveViewExceptionType.ALERT_VALIDATION_ERROR
                    .error("Only one of AlertID or User can be set for getalertrules.");
        }
            
        LiveViewConnection lvTmp = this.common.lvServerRef.get();
        Tuple output = outputPortSchema.createTuple();
        
        this.inputTupleCopier.copyTuple(tuple, output);
        
        // These two blocks test opposite conditions on AlertID, so exactly one of them runs and
        // one results tuple is sent.
        if(t.isNull(ALERT_ID_NAME)) {
            String user;
            if(t.isNull(ALERT_USER_NAME)) {
                // With no User given, "*" is passed to getAlertRules. A User value is passed as
                // given.
                user = "*";
            } else {
                user = t.getString(ALERT_USER_NAME);
            }
            
            List<AlertRule> ars = lvTmp.getAlertManager().getAlertRules(user);
            List<Tuple> alertRuleList = new ArrayList<Tuple>();
            
            // Each returned rule becomes one tuple in the list. An empty result still sends a
            // tuple, with an empty AlertRuleList.
            for (AlertRule ar : ars) {
                Tuple alertTuple = ALERT_RULE_SCHEMA.createTuple();
                fillInAlertRuleTuple(alertTuple, ar);
                
                alertRuleList.add(alertTuple);
            }
            
            output.setList(ALERTRULE_LIST_NAME, alertRuleList);
            sendOutput(OUTPUT_PORT, output);
        }
        
        if(!t.isNull(ALERT_ID_NAME)) {
            // A lookup by AlertID always yields a list of length one.
            AlertRule ar = lvTmp.getAlertManager().getAlertRule(t.getString(ALERT_ID_NAME));
            Tuple alertTuple = ALERT_RULE_SCHEMA.createTuple();
            List<Tuple> alertRuleList = new ArrayList<Tuple>();
            
            fillInAlertRuleTuple(alertTuple, ar);
            alertRuleList.add(alertTuple);
            
            output.setList(ALERTRULE_LIST_NAME, alertRuleList);
            sendOutput(OUTPUT_PORT, output);
        }
    }

    /**
     * Writes a LiveView rule into a tuple of ALERT_RULE_SCHEMA, and is used for both get and set
     * results. String fields are copied even when null. Severity, quiescence and both timestamps
     * are set only when non-null, and action lists are grouped by type.
     */
    private void fillInAlertRuleTuple(Tuple alertTuple, AlertRule ar) throws TupleException {
        alertTuple.setString(ALERT_RULE_NAME_NAME, ar.getName());
        alertTuple.setString(ALERT_ID_NAME , ar.getGUID());
        alertTuple.setString(ALERT_USER_NAME , ar.getOwner());
        alertTuple.setString(ALERT_STATUS_MESSAGE_NAME , ar.getStatusMessage());
        alertTuple.setString(ALERT_CRON_STRING_NAME , ar.getCronString());
        alertTuple.setString(ALERT_DESCRIPTION_NAME , ar.getDescription());
        alertTuple.setString(ALERT_MESSAGE_NAME , ar.getMessageTemplate());
        
        // Severity and quiescence are boxed values here, so the null check keeps setInt from
        // unboxing a null.
        if(ar.getSeverity() != null) {
            alertTuple.setInt(ALERT_SEVERITY_NAME , ar.getSeverity());
        }
        
        if(ar.getQuiescence() != null) {
            alertTuple.setInt(ALERT_QUIESCENCE_NAME, ar.getQuiescence());
        }
        
        alertTuple.setBoolean(ALERT_IS_ENABLED_NAME, ar.isEnabled());
        
        if(ar.getCreated() != null) {
            // Both timestamps are rebuilt from getTime values.
            alertTuple.setTimestamp(ALERT_CREATED_NAME, new Timestamp(ar.getCreated().getTime()));
        }

        if(ar.getLastUpdated() != null) {
            alertTuple.setTimestamp(ALERT_LAST_UPDATED_NAME, new Timestamp(ar.getLastUpdated().getTime()));
        }
        
        alertTuple.setBoolean(ALERT_IS_VALID_NAME, ar.isValid());
  
        // Only TableName, Predicate and QueryType are written, so Projection stays null in the
        // output.
        if(ar.getAlertQueryConfig() != null) {
            Tuple qc = QUERY_CONFIG_SCHEMA.createTuple();
 
            QueryConfig aqc = ar.getAlertQueryConfig();
 
            qc.setString(QUERYCONFIG_TABLENAME_NAME, aqc.getTable());
            // The Predicate field is filled from the query config's getQuery value.
            qc.setString(QUERYCONFIG_PREDICATE_NAME, aqc.getQuery());
            // Converted with queryTypeToString, so the text matches what setAlert accepts, except
            // for "UnknownType".
            qc.setString(QUERYCONFIG_QUERY_TYPE_NAME, queryTypeToString(aqc.getQueryType()));
            
            alertTuple.setTuple(ALERT_ALERT_QUERY_CONFIG_NAME, qc);
        }
        
        if(ar.getActions() != null) {
            // One list per action type, created only when the first action of that type is seen. A
            // type with no actions leaves its field null rather than an empty list.
            List<Tuple> ActionPublishList = null;
            List<Tuple> ActionJavaList = null;
            List<Tuple> ActionOSList = null;
            List<Tuple> ActionLVPublishList = null;
            List<Tuple> ActionDeleteList = null;
            List<Tuple> ActionSendTupleList = null;
            List<Tuple> ActionEmailList = null;
            List<Tuple> ActionInvokeHTTPList = null;
             
           // Sorts actions by type. For example, two email actions and one OS action give an Email
           // list of two tuples, an OS list of one, and null for the other six types.
           for(AlertRuleAction ara : ar.getActions()) {
                if(ActionType.PUBLISH_ALERT.equals(ara.getActionType())) {
                    if(ActionPublishList == null) {
                        ActionPublishList = new ArrayList<Tuple>();
                    }

                    Tuple aa = ALERT_ACTION_PUBLISH_SCHEMA.createTuple();
                    aa.setString(ALERT_ACTION_DESCRIPTION_NAME, ara.getDescription());
                    aa.setBoolean(ALERT_ACTION_IS_ENABLED_NAME, ara.isEnabled());
                    
                    // The cast is based on the action type just matched, and gives access to the
                    // fields specific to that type.
                    PublishAlertAction paa = (PublishAlertAction)ara;
                    aa.setString(ACTION_PUBLISH_MESSAGE_NAME, paa.getMessageTemplate());
                    aa.setString(ACTION_PUBLISH_KEY_NAME, paa.getAlertKey());
                    aa.setString(ACTION_PUBLISH_RECIPIENT_NAME, paa.getAlertRecipient());
                    
                    ActionPublishList.add(aa);                    
                } else if(ActionType.ISSUE_DELETE_QUERY.equals(ara.getActionType())) {
                    if(ActionDeleteList == null) {
                        ActionDeleteList = new ArrayList<Tuple>();
                    }

                    Tuple aa = ALERT_ACTION_DELETE_SCHEMA.createTuple();
                    aa.setString(ALERT_ACTION_DESCRIPTION_NAME, ara.getDescription());
                    aa.setBoolean(ALERT_ACTION_IS_ENABLED_NAME, ara.isEnabled());
                    
                    IssueDeleteQueryAction daa = (IssueDeleteQueryAction)ara;
                    aa.setString(ACTION_DELETE_PREDICATE_NAME, daa.getDeletePredicate());
                    aa.setString(ACTION_DELETE_TABLE_NAME, daa.getTable());
                    
                    ActionDeleteList.add(aa);
                    
                } else if(ActionType.LV_PUBLISH_ALERT.equals(ara.getActionType())) {
                    if(ActionLVPublishList == null) {
                        ActionLVPublishList = new ArrayList<Tuple>();
                    }

                    Tuple aa = ALERT_ACTION_LV_PUBLISH_SCHEMA.createTuple();
                    aa.setString(ALERT_ACTION_DESCRIPTION_NAME, ara.getDescription());
                    aa.setBoolean(ALERT_ACTION_IS_ENABLED_NAME, ara.isEnabled());
                    
                    LVPublishAlertAction laa = (LVPublishAlertAction)ara;
                    aa.setString(ACTION_LV_PUBLISH_URI_NAME, laa.getLvUri());
                    aa.setString(ACTION_LV_PUBLISH_TABLE_NAME, laa.getTableName());
                    
                    // Substitution maps become name and value tuples, in the map's key iteration
                    // order. A null map leaves the field null.
                    if(laa.getFieldSubstitutions() != null) {
                        List<Tuple> subs = new ArrayList<Tuple>();
                        
                        for(String key : laa.getFieldSubstitutions().keySet()) {
                            Tuple tParam = ALERT_PARAM_SCHEMA.createTuple();
                            tParam.setString(ACTION_PARAM_NAME_NAME, key);
                            tParam.setString(ACTION_PARAM_VALUE_NAME, laa.getFieldSubstitutions().get(key));
                            subs.add(tParam);                                
                        }
                        aa.setList(ACTION_LV_PUBLISH_SUBSTITUTIONS_NAME, subs);
                    }

                    ActionLVPublishList.add(aa);
                    
                } else if(ActionType.SEND_EMAIL.equals(ara.getActionType())) {
                    if(ActionEmailList == null) {
                        ActionEmailList = new ArrayList<Tuple>();
                    }

                    Tuple aa = ALERT_ACTION_EMAIL_SCHEMA.createTuple();
                    aa.setString(ALERT_ACTION_DESCRIPTION_NAME, ara.getDescription());
                    aa.setBoolean(ALERT_ACTION_IS_ENABLED_NAME, ara.isEnabled());
                    
                    SendEmailAction eaa = (SendEmailAction)ara;
                    aa.setString(ACTION_EMAIL_SUBJECT_NAME, eaa.getSubject());
                    aa.setString(ACTION_EMAIL_BODY_NAME, eaa.getBody());
                    // The To, CC and BCC lists are set straight from the action's address lists.
                    aa.setList(ACTION_EMAIL_TO_NAME, eaa.getTo());
                    aa.setList(ACTION_EMAIL_CC_NAME, eaa.getCc());
                    aa.setList(ACTION_EMAIL_BCC_NAME, eaa.getBcc());
                    
                    ActionEmailList.add(aa);  
                   
                } else if(ActionType.SEND_TUPLE.equals(ara.getActionType())) {
                    if(ActionSendTupleList == null) {
                        ActionSendTupleList = new ArrayList<Tuple>();
                    }

                    Tuple aa = ALERT_ACTION_SEND_TUPLE_SCHEMA.createTuple();
                    aa.setString(ALERT_ACTION_DESCRIPTION_NAME, ara.getDescription());
                    aa.setBoolean(ALERT_ACTION_IS_ENABLED_NAME, ara.isEnabled());
                    
                    SendTupleAction taa = (SendTupleAction)ara;
                    aa.setString(ACTION_SEND_TUPLE_SB_URI_NAME, taa.getSbUri());
                    aa.setString(ACTION_SEND_TUPLE_INPUTSTREAM_NAME, taa.getInputStream());
                    
                    if (taa.getFieldSubstitutions() != null) {
                        List<Tuple> subs = new ArrayList<Tuple>();

                        for (String key : taa.getFieldSubstitutions().keySet()) {
                            Tuple tParam = ALERT_PARAM_SCHEMA.createTuple();
                            tParam.setString(ACTION_PARAM_NAME_NAME, key);
                            tParam.setString(ACTION_PARAM_VALUE_NAME, taa.getFieldSubstitutions().get(key));
                            subs.add(tParam);
                        }
                        aa.setList(ACTION_SEND_TUPLE_SUBSTITUTION_NAME, subs);
                    }

                    ActionSendTupleList.add(aa);
                    
                } else if(ActionType.EXECUTE_JAVA.equals(ara.getActionType())) {
                    if(ActionJavaList == null) {
                        ActionJavaList = new ArrayList<Tuple>();
                    }
                    
                    Tuple aa = ALERT_ACTION_JAVA_SCHEMA.createTuple();
                    aa.setString(ALERT_ACTION_DESCRIPTION_NAME, ara.getDescription());
                    aa.setBoolean(ALERT_ACTION_IS_ENABLED_NAME, ara.isEnabled());
                    
                    ExecuteJavaAction jaa = (ExecuteJavaAction)ara;
                    aa.setString(ACTION_JAVA_CLASS_NAME, jaa.getClazz());
                    
                    // Java parameters are converted to name and value tuples, just as
                    // substitutions are.
                    if(jaa.getParameters() != null) {
                        List<Tuple> subs = new ArrayList<Tuple>();
                        
                        for(String key : jaa.getParameters().keySet()) {
                            Tuple tParam = ALERT_PARAM_SCHEMA.createTuple();
                            tParam.setString(ACTION_PARAM_NAME_NAME, key);
                            tParam.setString(ACTION_PARAM_VALUE_NAME, jaa.getParameters().get(key));
                            subs.add(tParam);                                
                        }
                        aa.setList(ACTION_JAVA_PARAM_NAME, subs);
                    }  
                    
                    ActionJavaList.add(aa);  
                    
                } else if(ActionType.EXECUTE_OS_COMMAND.equals(ara.getActionType())) {
                    if(ActionOSList == null) {
                        ActionOSList = new ArrayList<Tuple>();
                    }

                    Tuple aa = ALERT_ACTION_OS_SCHEMA.createTuple();
                    aa.setString(ALERT_ACTION_DESCRIPTION_NAME, ara.getDescription());
                    aa.setBoolean(ALERT_ACTION_IS_ENABLED_NAME, ara.isEnabled());
                    
                    ExecuteOSCommandAction oaa = (ExecuteOSCommandAction)ara;
                    aa.setString(ACTION_COMMAND_NAME, oaa.getCommand());
                    
                    ActionOSList.add(aa);
                    
                } else if(ActionType.INVOKE_HTTP.equals(ara.getActionType())) {
                    if(ActionInvokeHTTPList == null) {
                        ActionInvokeHTTPList = new ArrayList<Tuple>();
                    }

                    Tuple aa = ALERT_ACTION_INVOKE_HTTP_SCHEMA.createTuple();
                    aa.setString(ALERT_ACTION_DESCRIPTION_NAME, ara.getDescription());
                    aa.setBoolean(ALERT_ACTION_IS_ENABLED_NAME, ara.isEnabled());
                    
                    InvokeHTTPAction haa = (InvokeHTTPAction)ara;
                    aa.setString(ACTION_INVOKE_HTTP_URL_NAME, haa.getURL());
                    aa.setString(ACTION_INVOKE_HTTP_METHOD_NAME, haa.getMethod());
                    
                    // Headers and query parameters are converted from map entries to name and
                    // value tuples. A null map leaves the list field null.
                    if (haa.getHeaders() != null) {
                        List<Tuple> headers = new ArrayList<Tuple>();
                        
                        for (Map.Entry<String,String> entry : haa.getHeaders().entrySet())  {
                            Tuple tParam = ALERT_PARAM_SCHEMA.createTuple();
                            tParam.setString(ACTION_PARAM_NAME_NAME, entry.getKey());
                            tParam.setString(ACTION_PARAM_VALUE_NAME, entry.getValue());
                            headers.add(tParam);
                        }

                        aa.setList(ACTION_INVOKE_HTTP_HEADER_NAME, headers);
                    }
                    
                    if (haa.getQueryParameters() != null) {
                        List<Tuple> queryParameters = new ArrayList<Tuple>();
                        
                        for (Map.Entry<String,String> entry : haa.getQueryParameters().entrySet())  {
                            Tuple tParam = ALERT_PARAM_SCHEMA.createTuple();
                            tParam.setString(ACTION_PARAM_NAME_NAME, entry.getKey());
                            tParam.setString(ACTION_PARAM_VALUE_NAME, entry.getValue());
                            queryParameters.add(tParam);
                        }

                        aa.setList(ACTION_INVOKE_HTTP_QUERY_PARAMETERS_NAME, queryParameters);
                    }                    
                     
                    aa.setString(ACTION_INVOKE_HTTP_BODY_NAME, haa.getBody());
                    
                    ActionInvokeHTTPList.add(aa);                    
                }
            }
            
            // Only lists that were created are written, so types with no actions keep null fields.
            if(ActionPublishList != null) {
                alertTuple.setList(ALERT_ACTION_PUBLISH_NAME, ActionPublishList);
            }
            
            if(ActionJavaList != null) {
                alertTuple.setList(ALERT_ACTION_JAVA_NAME, ActionJavaList);
            }
            
            if(ActionOSList != null) {
                alertTuple.setList(ALERT_ACTION_OS_NAME, ActionOSList);
            }
            
            if(ActionLVPublishList != null) {
                alertTuple.setList(ALERT_ACTION_LV_PUBLISH_NAME, ActionLVPublishList);
            }
            
            if(ActionDeleteList != null) {
                alertTuple.setList(ALERT_ACTION_DELETE_NAME, ActionDeleteList);
            }

            if(ActionSendTupleList != null) {
                alertTuple.setList(ALERT_ACTION_SEND_TUPLE_NAME, ActionSendTupleList);
            }            

            if(ActionEmailList != null) {
                alertTuple.setList(ALERT_ACTION_EMAIL_NAME, ActionEmailList);
            }         

            if(ActionInvokeHTTPList != null) {
                alertTuple.setList(ALERT_ACTION_INVOKE_HTTP_NAME, ActionInvokeHTTPList);
            }         
            
        }
    }

    /**
     * Maps a query type back to the text setAlert accepts, so a returned QueryConfig can be sent
     * back as input.
     */
    private String queryTypeToString(LiveViewQueryType qt) {
        
        // A null query type gives a null field.
        if(qt == null) return null;
        
        if(LiveViewQueryType.SNAPSHOT.equals(qt)) {
            return SNAPSHOT;
        }

        if(LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS.equals(qt)) {
            return SNAPSHOT_AND_CONTINUOUS;
        }
        
        if(LiveViewQueryType.CONTINUOUS.equals(qt)) {
            return CONTINUOUS;
        }
        
        // Any other enum value becomes "UnknownType". setAlert does not accept that text back, and
        // would drop such a tuple with an Unknown QueryType error.
        return "UnknownType";
    }

    @Override
    public void run() {
        while (shouldRun()) {            
            if(!this.common.isConnected(false)) {
                if (this.common.connect()) {
                    this.common.sendStatusTuple("CONNECTION",
                        "CONNECTED", getUri());
                }
            }
            
            // Check for shared connection change
            this.common.checkSharedConnection();

            // An interrupt only cuts the sleep short. The loop ends only when shouldRun returns
            // false.
            try {
                Thread.sleep(RECONNECT_SLEEP);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }
    }

    //
    // --- Properties
    //

    public void setUri(String uri) {
        // The URI is stored in Common, and typecheck checks it unless encapsulation replaces it.
        this.common.uri = uri;
    }

    public String getUri() {
        return common.uri;
    }

    public boolean shouldEnableUri() {
        // The URI property is editable only when not encapsulated, matching typecheck's choice of
        // URI source.
        return !encapsulatingLV;
    }

    public boolean getEncapsulatingLV() {
        return this.encapsulatingLV;
    }

    public void setEncapsulatingLV(boolean b) {
        this.encapsulatingLV = b;
    }

    public boolean getConnectInline() {
        return this.connectInline;
    }

    public void setConnectInline(boolean b) {
        this.connectInline = b;
    }

    public boolean getShareConnection() {
        // The share flag lives in Common. init passes it to common.init, and processTupleImp reads
        // it to decide whether to try an inline connect.
        return this.common.isSharedConnection;
    }

    public void setShareConnection(boolean b) {
        this.common.isSharedConnection = b;
    }

    public void setLogLevel(LogLevel logLevel) {
        // Only stored here, and applied to the logger in init.
        this.logLevel = logLevel;
    }

    public LogLevel getLogLevel() {
        return this.logLevel;
    }
    
    


}

package com.melnodor.sb.adapter.liveview;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.BeginDeleteEvent;
import com.melnodor.liveview.client.EndDeleteEvent;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.QueryExceptionEvent;
import com.melnodor.liveview.client.util.QueryUtil;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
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
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * LiveView Delete removes data from a LiveView table. 
 * 
 * <p>
 * Many queries can run at the same time. 
 * </p>
 */
public
class LiveViewDelete
	extends OutputAdapter
	implements Parameterizable, Runnable
{

	/**
	 * Field name of the table name control data.
	 */
    public static final String TABLENAME_FIELD = "TableName";
    
	/**
	 * Field name of the ID name for the delete status query data.
	 */
    public static final String QUERYID_FIELD = "QueryID";
    
	/**
	 * Field name of the query expression for the delete query data.
	 */
    public static final String QUERY_FIELD = "Predicate";

    public static final int QUERY_IN_PORT = 0;

    /**
     * Holds the URI, connection flags, logger and status schema; the listener and the run loop
     * both work through this one instance.
     */
    private Common common;
	private String displayName = "LiveView Delete";
	private boolean encapsulatingLV;
	private boolean connectInline = false;
	private LogLevel logLevel;
	
    /**
     *  This is the time in milliseconds that the adapter will sleep between trying to connect 
     *  when the server connection fails.  You can modify this with -Dstreambase.adapter.lvdelete.reconnectms=xxx
     */
	private static final int RECONNECT_SLEEP = Integer.parseInt(Util.getSystemProperty("streambase.adapter.lvdelete.reconnectms", "1000"));
    
	public
	LiveViewDelete()
	{
		super();
		setPortHints(1, 1);
    	setDisplayName(displayName);
    	setShortDisplayName(displayName);
		// Must be created before the setters below, because setShareConnection and setUri store
		// their values in common.
		common = new Common(this);
		common.logger = getLogger();
		setShareConnection(true);		// default to true
		setUri("lv://localhost");
		setLogLevel(LogLevel.INFO);
	}

    public Schema[] getProposedInputSchemas(String mainName) {
        Schema schema = new Schema(mainName + "InputSchema", new Schema.Field[]{ 
        		Schema.createField(DataType.STRING, TABLENAME_FIELD),
        		Schema.createField(DataType.STRING, QUERY_FIELD), // Predicate
        		Schema.createField(DataType.STRING, QUERYID_FIELD) // this is optional
        });
        return new Schema[] { schema };
    }
	
	@Override
	public URL getIconResource(IconKind iconType) {
		switch (iconType) {
		case PALETTE_ICON_SMALL:
			return getClass().getResource("LiveViewDelete_16.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("LiveViewDelete_32.png");
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("LiveViewDelete_48.png");
		}		
		return null;
	}	

	@Override
	public void typecheck() throws TypecheckException {
		
		requireInputPortCount(1);
		
	    // The query schema has the same fields and types as that for query
	    Schema requiredSchema = new Schema(null, new Schema.Field[]{ 
        		Schema.createField(DataType.STRING, TABLENAME_FIELD),
        		Schema.createField(DataType.STRING, QUERY_FIELD)
		});
	    
	    Schema inputSchema = getInputSchema(QUERY_IN_PORT);	    
	    Set<String> optional = new HashSet<String>();
	    optional.add(QUERYID_FIELD);
	    AdapterUtil.validateSchema(this, requiredSchema, getInputSchema(QUERY_IN_PORT), true,
	                    QUERY_IN_PORT, "query", optional, false, null);
	    
		// Records the QueryID field only when the input schema has it. Otherwise the predicate
		// text serves as the ID in status tuples.
		for ( Schema.Field f : getInputSchema(QUERY_IN_PORT) ) {
			if ( ! QUERYID_FIELD.equals( f.getName() ) )
				continue;
			
			try {
				queryInQueryIDField = inputSchema.getField(QUERYID_FIELD);
			} catch (TupleException e) {
				throw new TypecheckException(e);
			}
			break;
		}
	    	    
		// The status output schema is derived from the input schema, so every input schema change
		// also changes output port 0.
		common.setStatusSchema(inputSchema);
		setOutputSchema(Common.STATUS_OUT_PORT, common.statusSchema);

		// An encapsulating server overrides any configured URI. A comma-separated URI list is
		// rejected because Delete handles only one connection.
		if (encapsulatingLV) {
			try {
				common.uri = common.getEncapsulatingURI();
			} catch (LiveViewException e) {
				throw new TypecheckException(e);
			}
		} else if (Util.isEmpty(common.uri)) {
			throw new TypecheckException("Must specify URI, or encapulated LiveView");
		} else if (common.uri.contains(",")) {
			throw new TypecheckException("LiveViewMultiConnection not supported for Delete");
		}
	}

	@Override
	public PortCounts getPortCounts() throws TypecheckException {
	    return new PortCounts(1, 1);
	}
	
	@Override
	public void init() throws StreamBaseException {
		super.init();
		common.statusSchema = getOutputSchema(Common.STATUS_OUT_PORT);
		try {
			Operator.setLogLevel(common.logger, getLogLevel());
		} catch ( StreamBaseException e ) {
		    common.logger.warn(Msg.format("{0}: Failed to set the log level to {1}, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.", getName(), getLogLevel()));
		}
		common.init(getShareConnection());
		
		// Reconnection happens on the registered run loop, not on the tuple path, unless
		// connectInline is set.
		registerRunnable(this, true);
	}
	
	@Override
	public void run() {
		
		// Only the first failed attempt of an outage sends a FAILED status tuple. Later failures
		// are logged at debug level only, until a connect succeeds.
		boolean reportedDisconnect = false;
		while ( shouldRun() ) {

			if (!common.isConnected(false)) {
				try {
					if (common.connect()) {
						common.sendStatusTuple("CONNECTION", "CONNECTED", getUri());
						reportedDisconnect = false;
					}
				} catch (Exception e) {
					String msg = Msg.format("Connection to {0} failed: {1}", common.uri, e.getMessage());
					common.logger.debug(MessageFormat.format("Error connecting to LiveView server {0}", common.uri), e);
					if (!reportedDisconnect) {
						common.sendStatusTuple("CONNECTION", "FAILED", msg);
						reportedDisconnect = true;
					}
				}
			}
			common.checkSharedConnection();
			
			// Sleeps every pass, connected or not. With the default of 1000 ms, the connection is
			// checked about once a second.
			Util.sleep(RECONNECT_SLEEP);
		}
	}	
	
	@Override
	public void shutdown() {
		common.shutdown();
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		// An inline attempt needs connectInline, isConnectionGoodEnough true, a shared connection
		// and common.leader false. Any other case falls straight through to the check below.
		if (!common.isConnected(true)) {
			if (connectInline) {
				// only try to connect if the isConnectionGoodEnough method returns true.
				if (common.isConnectionGoodEnough()) {
					if (common.isSharedConnection && !common.leader) {
						try {
							common.connectImpl();
						} catch (StreamBaseException e) {
							common.debug(Msg.format("Inline connection failed: {0}", e.getMessage()));
						}
					}
				}
			}
			// Still unconnected, so the tuple is dropped. The only trace is an ERROR status tuple.
			if (!common.isConnected(false)) {
				String msg = Msg.format("Not connected to {0}", common.uri);
				common.debug(msg);
				common.sendStatusTuple("QUERY", "ERROR", msg);
				return;
			}
		}

		// A null table name or predicate drops the tuple with a warning. No status tuple is sent.
		if ( tuple.isNull(TABLENAME_FIELD) ) {
            common.warn(Msg.format("{0} can not be null", TABLENAME_FIELD));
			return;
		}
          
        String tableName	= tuple.getString(TABLENAME_FIELD);
        
		if ( tuple.isNull(QUERY_FIELD) ) {
            common.warn(Msg.format("{0} can not be null", QUERY_FIELD));
			return;
		}
          
        String query	= tuple.getString(QUERY_FIELD);
        	
        QueryConfig qc = new QueryConfig()
        			.setQueryString(QueryUtil.getQueryString(tableName, query));
        qc.setQueryType(LiveViewQueryType.DELETE);
        // By default the predicate text becomes the ID. When the schema has a QueryID field, that
        // field's value replaces it, even if the value is null.
        String ID = query;
        
        try {
        	if ( queryInQueryIDField != null ) {
        		// if we don't have an ID field/column 
        		// then just use the query string as the ID
        		ID = tuple.getString(queryInQueryIDField);
        	}
        	
        	// Completion is reported later through the listener as DELETE_BEGIN and DELETE_END
        	// status tuples, each carrying this ID.
        	common.lvServerRef.get().registerQuery(qc, new MyDeleteListener(ID));
		} catch (Exception e) {
			// Any failure here, including one from registration, becomes an ERROR status tuple.
			checkException(e);
		}
	}
	
	//
	//  The LiveView Delete listener. 
	//  Sends status tuples when a delete begins and ends,
	//  and reports query exceptions.
	//
	private class MyDeleteListener extends AbstractQueryListener {
		
		/**
		 * Holds the QueryID value or the predicate, not the full query string. It is echoed in
		 * each status tuple.
		 */
		private final String query;
		
		MyDeleteListener(String query) {
			
			this.query = query;
		}

		public void deleteBegin(BeginDeleteEvent event) {
            common.sendStatusTuple("QUERY", "DELETE_BEGIN", query);
		}

	    @Override
	    public void deleteEnd(EndDeleteEvent event) {
            common.sendStatusTuple("QUERY", "DELETE_END", query);
	    }

	    @Override
	    public void exceptionRaised(QueryExceptionEvent event) {
	    	checkException(event.getException());
	    }
	}

	
	private void checkException(Exception e) {
		String msg = Msg.format("QueryName: {0} got exception: {1}", getName(), e.getMessage());
        common.sendStatusTuple("QUERY", "ERROR", msg);
        common.debug(msg);
        // re-check the connection state at the common level.
        common.isConnectionOK();
    }

    /**
     * Set by typecheck. It is null when the input schema has no QueryID field.
     */
    private Schema.Field queryInQueryIDField = null;
	
	public void setUri(String uri) {
		common.uri = uri;
	}

	public String getUri() {
		return common.uri;
	}


	public boolean shouldEnableUri() {
		return !encapsulatingLV;
	}

	public boolean getEncapsulatingLV() {
		return encapsulatingLV;
	}

	public void setEncapsulatingLV(boolean b) {
		encapsulatingLV = b;
	}

	public boolean getShareConnection() {
		return common.isSharedConnection;
	}

	public void setShareConnection(boolean b) {
		common.isSharedConnection = b;
	}

	public boolean getConnectInline() {
		return connectInline;
	}

	public void setConnectInline(boolean b) {
		this.connectInline = b;
	}

	/**
	 * The log level the adapter will use, independent of the StreamBase log level.
	 * @return The log level to use for logging, if applicable.
	 */
	public LogLevel getLogLevel() {
		return logLevel;
	}

	/**
	 * Sets the log level the adapter will use, independent of the StreamBase log level.
	 * @param logLevel
	 *            the log level to use for logging
	 */
	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}
}

/*
 * Watches the connection to a LiveView server and reports its state as single-field Status string
 * tuples on one output port, with no input ports. A run loop registered in init retries the
 * connection whenever it is down. After each successful connect it registers a
 * snapshot-and-continuous query, and the query's listener emits CONNECTED once the snapshot ends.
 * Listener callbacks for errors or query closure do not close anything themselves; they enqueue
 * close commands on a blocking queue that the loop drains, so closing and the FAILED status happen
 * on the loop's thread. The Common helper holds the URI, status schema, logger, shared-connection
 * flag and connection reference used by the setters, typecheck, the loop and the listener.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.BeginDeleteEvent;
import com.melnodor.liveview.client.BeginSnapshotEvent;
import com.melnodor.liveview.client.EndDeleteEvent;
import com.melnodor.liveview.client.EndSnapshotEvent;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.QueryClosedEvent;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.QueryExceptionEvent;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.TupleRemovedEvent;
import com.melnodor.liveview.client.TupleUpdatedEvent;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.text.MessageFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Input adapter that emits a status tuple when its LiveView connection is established or lost.
 */
public class LiveViewReady extends InputAdapter implements Parameterizable, Runnable
{
	private static final long serialVersionUID = -6983892763228635985L;
	public static final int STATUS_OUT_PORT = 0;
	public static final int PUBLISH_IN_PORT = 0;
	private boolean encapsulatingLV;

	private String displayName = "LiveView Ready";
	/**
	 * Read once when the class loads, from a system property with a default of 1000. It is the
	 * command-queue poll timeout, so it sets both the idle wait per loop pass and the spacing
	 * between reconnect attempts.
	 */
	private static final int RECONNECT_SLEEP = Integer.parseInt(
			Util.getSystemProperty("streambase.adapter.lvready.reconnectms", "1000"));

	/**
	 * Listener callbacks add to this queue from the client's threads, and only run() takes from
	 * it.
	 */
	private BlockingQueue<DeferredCommand> commandQueue = new LinkedBlockingQueue<DeferredCommand>();
	private final Common common;
	private LogLevel logLevel;


	public LiveViewReady()
	{
		setPortHints(0, 1);
		setDisplayName(displayName);
		setShortDisplayName(displayName);
		// Common must exist before the setUri, setShareConnection and logger assignments in this
		// constructor, because those values are stored in it.
		common = new Common(this);
		common.logger = getLogger();
		setShareConnection(true);
        setUri("lv://localhost");
        setLogLevel(LogLevel.INFO);
	}

	@Override
	public URL getIconResource(IconKind icon)
	{
		switch(icon)
		{
		case CANVAS_OVERLAY_ICON:
			return this.getClass().getResource("LiveViewReady_48.png");
		case PALETTE_ICON_LARGE:
			return this.getClass().getResource("LiveViewReady_32.png");
		case PALETTE_ICON_SMALL:
			return this.getClass().getResource("LiveViewReady_16.png");
		default:
			return null;
		}
	}

	@Override
	public void typecheck() throws TypecheckException
	{
		requireInputPortCount(0);

		// Define the output (status) schema.
		common.setStatusSchema(new Schema(null,
				new Schema.Field[]{new Schema.Field("Status", CompleteDataType.forString()),}));
		setOutputSchema(STATUS_OUT_PORT, common.statusSchema);


		// With an encapsulating LiveView, the enclosing server's URI replaces any configured one.
		// Otherwise the URI must be non-empty and name a single server, and a comma is taken to
		// mean several servers.
		if(encapsulatingLV)
		{
			try {
				common.uri = common.getEncapsulatingURI();
			} catch (LiveViewException e) {
				throw new TypecheckException(e);
			}
		}
		else
		{
			if(Util.isEmpty(common.uri))
			{
				throw new TypecheckException("Must specify URI, or encapulated LiveView");
			}
			else if(common.uri.contains(","))
			{
				throw new TypecheckException("LiveViewMultiConnection not supported for Ready");
			}
		}
	}

	@Override
	public PortCounts getPortCounts() throws TypecheckException
	{
		return new PortCounts(PUBLISH_IN_PORT, STATUS_OUT_PORT + 1); // one output port
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();

		// Uses the schema the port actually carries, so status tuples built by Common match the
		// output port.
		common.statusSchema = getOutputSchema(STATUS_OUT_PORT);
		
		try {
            // A failure here only logs a warning, and initialisation continues with the current
            // log level.
            Operator.setLogLevel(common.logger, getLogLevel());
        } catch (StreamBaseException ex) {
            common.logger.warn(
                    Msg.format(
                        "{0}: Failed to set the log level to {1}, most likely because a logging backend "
                        + "other than the default is being used. Current StreamBase log level will "
                        + "be used instead.",
                        getName(),
                        getLogLevel()
                    )
                );
        }
		
		// Common is initialised before the runnable is registered, so the loop's first isConnected
		// and connect calls see prepared state.
		common.init(getShareConnection());
		registerRunnable(this, true);
	}

	@Override
	public void shutdown() {
		common.shutdown();
	}

	@Override
	public void processTuple(int inputPort, Tuple t) throws StreamBaseException {
		// nothing to do here, this is a special run loop
	}

	@Override
	public void run()
	{
		// Limits failure reports to one FAILED tuple per run of failed attempts. For example,
		// three failed connects in a row emit a single tuple. The flag resets only when connect
		// returns true.
		boolean reportedDisconnect=false;
		while (shouldRun())
		{
			if(common.isConnected(false)==false)
			{
				try
				{
					if(common.connect())
					{
						reportedDisconnect = false;
					}
				}
				catch(Exception e)
				{
					String msg = Msg.format("Connection to {0} failed: {1}", common.uri, e.getMessage());
					common.logger.debug(MessageFormat.format("Error connecting to LiveView server {0}", common.uri), e);
					if(!reportedDisconnect)
					{
						common.sendStatusTuple("CONNECTION", "FAILED", msg);
						reportedDisconnect = true;
					}
				}

				// The reference is read again after connecting because the connect attempt may
				// have failed and left it null.
				LiveViewConnection lvTmp = common.lvServerRef.get();
				if(common.isConnected(false) && lvTmp!=null)
				{
					// always create NEW listener on each connection
					QueryConfig qc = new QueryConfig()
						.setQueryString("select * from LVSessions where SID=='ReadyAdapterQuery'")
						.setQueryType(LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS);
					// The query's rows are only logged. Its use is its lifecycle: the snapshot end
					// reports CONNECTED, and an exception or closure queues a CLOSE_CONNECTION
					// that leads to a reconnect on a later pass.
					lvTmp.registerQuery(qc, new MyReadyListener());
				}
			}
			
			// Check whether the shared connection has been closed.
	                common.checkSharedConnection();
        
			DeferredCommand cmd = null;
			try
			{
				// When idle, this returns null after RECONNECT_SLEEP ms, which paces the loop. It
				// returns at once if a listener has queued a command.
				cmd = commandQueue.poll(RECONNECT_SLEEP, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				// ignored
			}

			// One lost connection can queue several CLOSE_CONNECTION commands, for example from
			// exceptionRaised and then queryClosed. Only the first close that succeeds in this
			// drain sends a FAILED status.
			boolean closed = false;
			while(cmd!=null)
			{
				switch(cmd.command)
				{
				case CLOSE_CONNECTION:
					if(closed==false)
					{
						if(common.closeConnection())
						{
							closed=true;
							common.sendStatusTuple("CONNECTION", "FAILED", cmd.msg);
							common.info(cmd.msg);
						}
					}
					break;
				case CONNECTION_OK:
					common.info("Unexpected connection OK command");
					break;
				}
				
				/*
				 * absorb other commands.
				 */
				try
				{
					cmd = null;
					// Short polls keep draining until the queue stays empty for 10 ms. The outer
					// loop then finds the connection down and reconnects.
					cmd = commandQueue.poll(10, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException e)
				{
					// ignored
				}
			}
		}
	}


	private class MyReadyListener extends AbstractQueryListener
	{
		MyReadyListener()
		{

		}


		@Override
		public void tupleAdded(TupleAddedEvent event) {
			common.logger.debug("query id {}, insert event {}", event);
		}

		@Override
		public void tupleRemoved(TupleRemovedEvent event) {
			common.logger.debug("query id {}, remove event {}", event);
		}

		@Override
		public void tupleUpdated(TupleUpdatedEvent event) {
			common.logger.debug("query id {}, update event {}", event);
		}

		@Override
		public void snapshotBegin(BeginSnapshotEvent event) {
			super.snapshotBegin(event);
		}


		@Override
		public void snapshotEnd(EndSnapshotEvent event)
		{
			super.snapshotEnd(event);
			// Sent only after the snapshot completes, so CONNECTED means a query has actually run
			// against the server. The status carries the configured URI.
			common.sendStatusTuple("CONNECTION", "CONNECTED", getUri());
		}

		@Override
		public void exceptionRaised(QueryExceptionEvent event)
		{
			String msg = String.format("Connection lost: %s, %s", common.uri, event.getException().getMessage());
			common.logger.debug(msg, event.getException());
			// Runs on a client thread, so the close is handed to the run loop rather than done
			// here.
			commandQueue.add(new DeferredCommand(DeferredCommand.COMMAND.CLOSE_CONNECTION, msg));
		}

		@Override
		public void queryClosed(final QueryClosedEvent e) {
			String msg = String.format("Query being closed: %s", common.uri);
			common.logger.debug(msg);
			// Any query closure, including one during shutdown, is treated as a lost connection.
			commandQueue.add(new DeferredCommand(DeferredCommand.COMMAND.CLOSE_CONNECTION, msg));
		}

		@Override
		public void deleteBegin(BeginDeleteEvent event) {
			common.logger.debug("query id {}, BeginDeleteEvent {}", event);
		}

		@Override
		public void deleteEnd(EndDeleteEvent event) {
			common.logger.debug("query id {}, EndDeleteEvent {}", event);
		}
	}


	//
	// Parameter getters/setters
	//
	
	public void setUri(String uri)
	{
		common.uri = uri;
	}
	
	public String getUri()
	{
		return common.uri;
	}

	public boolean shouldEnableUri()
	{
		// The URI parameter is editable only when the URI is not taken from an encapsulating
		// LiveView.
		return !encapsulatingLV;
	}

	public boolean getEncapsulatingLV()
	{
		return encapsulatingLV;
	}

    public boolean getShareConnection()
    {
        return common.isSharedConnection;
    }

    public void setShareConnection(boolean shareConnection)
    {
        common.isSharedConnection = shareConnection;
    }

	public void setEncapsulatingLV(boolean encapsulatingLV)
	{
		this.encapsulatingLV = encapsulatingLV;
	}

	public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }
    
    public LogLevel getLogLevel() {
        return logLevel;
    }
}

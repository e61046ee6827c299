/*
 * Holds one operator's LiveView client connection and reports connection and table problems as
 * status tuples on output port 0. In shared mode, the instance that first registers the shared
 * object for a URI-derived key becomes leader and opens the connection, and the other instances
 * borrow it once the shared holder is non-null. The per-instance state is kept in atomic flags and
 * an atomic reference, and every change to the shared holder happens under its leadership lock.
 * init reads uri to build the shared key, and sendStatusTuple needs the schema built by
 * setStatusSchema.
 */
package com.melnodor.sb.adapter.liveview;

import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewException;
import com.melnodor.liveview.client.LiveViewExceptionType;
import com.melnodor.liveview.client.Table;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

public class Common {

    /**
     * Not assigned in this class, so it must be set before any method that logs is called.
     */
    protected Logger logger;

    // XXX Make configurable
    protected boolean cqsDelete = false;

    /**
     * Output port index that sendStatusTuple writes status tuples to.
     */
    public static final int STATUS_OUT_PORT = 0;

    // Status schema
    public static final String TYPE_FIELD = "Type";
    public static final String OBJECT_FIELD = "Object";
    public static final String ACTION_FIELD = "Action";
    public static final String MESSAGE_FIELD = "Message";
    public static final String TUPLE_FIELD = "Tuple";
    public static final String TIME_FIELD = "Time";

    // Status Condition types
    public static final String CONNECTION_STATUS_TYPE = "CONNECTION";
    public static final String ERROR_STATUS_TYPE = "ERROR";
    public static final String QUERY_STATUS_TYPE = "QUERY";
    public static final String PUBLISH_STATUS_TYPE = "PUBLISH";
    public static final String TABLE_STATUS_TYPE = "TABLE";
    public static final String TABLE_CREATE_STATUS_TYPE = "TABLE_CREATE";
    public static final String TABLE_START_STATUS_TYPE = "TABLE_START";
    public static final String TABLE_DROP_STATUS_TYPE = "TABLE_DROP";
    public static final String ALERT_SET_STATUS_TYPE = "ALERT_SET";
    public static final String ALERT_LIST_STATUS_TYPE = "ALERT_LIST";
    public static final String ALERT_DELETE_STATUS_TYPE = "ALERT_DELETE";
    public static final String ALERT_STATUS_TYPE = "ALERT";
    public static final String ADMIN_TYPE = "ADMIN";

    // Status Condition actions
    public static final String CONNECTED_ACTION = "CONNECTED";
    public static final String FAILED_ACTION = "FAILED";
    public static final String COMPLETED_ACTION = "COMPLETED";
    public static final String NO_SERVERS_AVAILABLE_ACTION = "NO_SERVERS_AVAILABLE";
    public static final String ERROR_ACTION = "ERROR";
    public static final String ACKNOWLEDGE_ACTION = "ACKNOWLEDGE";
    public static final String REGISTER_QUERY_ACTION = "REGISTER_QUERY";
    public static final String UNREGISTER_QUERY_ACTION = "UNREGISTER_QUERY";
    public static final String SNAPSHOT_BEGIN_ACTION = "SNAPSHOT_BEGIN";
    public static final String SNAPSHOT_END_ACTION = "SNAPSHOT_END";
    public static final String DELETE_BEGIN_ACTION = "DELETE_BEGIN";
    public static final String DELETE_END_ACTION = "DELETE_END";

    /**
     * Joined with the uri to form the shared-object key in init, and with the container name to
     * form the leader's client-info value in connectImpl.
     */
    public static final String LEADER_PREFIX = "LiveViewAdapterLeaderV1";

    protected String connectionKey;
    protected Schema statusSchema = null;     // set by setStatusSchema()
    
    // LiveView connection 
    protected AtomicReference<LiveViewConnection> lvServerRef = new AtomicReference<LiveViewConnection>();
    /**
     * This instance's own view of whether it is connected. It is separate from the shared holder,
     * so checkSharedConnection and isConnected have to reconcile the two.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Cleared by connectionGoodEnough(false). isConnectionGoodEnough sets it back once
     * condemnationDuration has passed.
     */
    private AtomicBoolean isConnectionGoodEnough = new AtomicBoolean(true);
    /**
     * Wall-clock milliseconds of the most recent condemnation, or 0 if there has been none.
     */
    private Long lastCondemned = 0L;
    /**
     * Condemnation length in milliseconds, taken from a system property, with a default of one
     * minute.
     */
    private Long condemnationDuration = Util.getLongSystemProperty( "liveview.adapters.condemnation.duration", 60000L );
    /**
     * Keeps connect from sending a FAILED status tuple on every retry. It is reset after a
     * successful connectImpl.
     */
    protected boolean reportedDisconnect = false;
    
    protected boolean isSharedConnection;
    
    protected String uri;
    protected Operator.SharedObjectManager sharedMgr;
    /**
     * Becomes true only in init, and only for the instance that registered the shared object.
     */
    protected boolean leader = false;
    protected SharedConnection sharedConnection = null;
    
    // The parent that will be using this helper object. 
    private final Operator adapter;
    
    /**
     * Shared object that carries the leader's connection to every instance using the same key. Its
     * lifecycle hooks do nothing. All calls in this file that change conn are made inside
     * leadershipLock.
     */
    public class SharedConnection implements Operator.SharedObject {
        private LiveViewConnection conn = null;
        private final String leaderName;
        private AtomicInteger retryCount = new AtomicInteger(0);
        private final Object leadershipLock = new Object();
        
        public SharedConnection( String leaderName ) {
            this.leaderName = leaderName;
        }
        
        public String getLeaderName() {
            return leaderName;
        }
        
        /**
         * Returns the count after incrementing, so the first call returns 1.
         */
        public int incRetryCount() {
            return retryCount.addAndGet( 1 );
        }
        
        public int getRetryCount() {
            return retryCount.get();
        }
        
        public Object getLeadershipLock() {
            return leadershipLock;
        }

        @Override
        public void resumeObject() throws StreamBaseException {
        }

        @Override
        public void shutdownObject() throws StreamBaseException {
        }

        @Override
        public void startObject() throws StreamBaseException {
        }

        @Override
        public void suspendObject() throws StreamBaseException {
        }

        public void setConnection( LiveViewConnection conn) {
            this.conn = conn;
        }

        public LiveViewConnection getConnection() {
            return conn;
        }
    }
    
    /**
     * If we are the leader, attempt to obtain a connection to LiveView. If we are not the leader,
     * look for a connection already established by the leader and use that.
     * @return True when connected, false if not.
     */
    protected boolean connect() {
        // If we are connected, return true. If we are not connected,
        // determine if we are a shared connection and the leader. If not shared,
        // or shared and the leader, connectImpl() connects and sets connected to true.
        // In the shared but non-leader case, we use the leader's connection if it exists.
        if( !connected.get() ) {
            // A shared non-leader never opens a connection itself. It adopts the leader's
            // connection if one exists, and otherwise returns false without reporting anything.
            if( isSharedConnection && !leader ) {
                LiveViewConnection lvconn = sharedConnection.getConnection();
                if( lvconn != null ) {
                    lvServerRef.set( lvconn );
                    connected.set( true );
                    return true;
                }
                return false;
            }
                                
            try {
                // Non-leader shared instances have already returned above, so this condition is
                // always true here.
                if( !isSharedConnection 
                || (isSharedConnection && leader) ) {
                    connectImpl();
                    // Cleared so that the next failure is reported again.
                    reportedDisconnect = false;
                }
            } catch( Throwable e ) {
                String msg = Msg.format("Connection to {0} failed: {1}", uri, e.getMessage());
                logger.debug(MessageFormat.format("Error connecting to LiveView server {0}", uri), e);
                // Only the first failure in a run of failed attempts produces a status tuple and a
                // debug line.
                if( !reportedDisconnect ) {
                    sendStatusTuple(CONNECTION_STATUS_TYPE, FAILED_ACTION, msg);
                    debug(msg);
                    reportedDisconnect = true;
                }
                connected.set(false);
                return false;
            }
        }
        
        // After a successful connectImpl this is true, because connectImpl sets it.
        return connected.get();
    }
    
    public Common( Operator adapter ) {
        this.adapter = adapter;
    }
    
    /**
     * Leader election. For example, when two operators share the same uri, the first finds no
     * object under the key and registers one, so it becomes leader. The second finds that object
     * and stays a non-leader.
     */
    public void init( boolean isSharedConnection) throws StreamBaseException {
        this.isSharedConnection = isSharedConnection;
        if( isSharedConnection ) {
            sharedMgr = adapter.getRuntimeEnvironment().getSharedObjectManager();
            connectionKey = Msg.format("{0}-{1}", LEADER_PREFIX, uri);
            sharedConnection = (SharedConnection) 
                    sharedMgr.getSharedObject( connectionKey );
            if( sharedConnection == null ) {
                // The stored leader name is the fully qualified operator name, which is not the
                // client-info value the leader later sends.
                sharedConnection = new SharedConnection( adapter.getFullyQualifiedName() );
                sharedMgr.registerSharedObject( connectionKey, sharedConnection );
                leader = true;
            }
        }
    }
    
    /**
     * Returns the connected state from before the call. In shared mode this closes and clears the
     * connection held for every instance on the key, and the others notice it through
     * checkSharedConnection.
     */
    public boolean closeConnection() {
        boolean wasConnected = connected.getAndSet(false);

        if (isSharedConnection) {
            synchronized (sharedConnection.getLeadershipLock()) {
                if (sharedConnection.getConnection() != null) {
                    sharedConnection.getConnection().close();
                    sharedConnection.setConnection( null );
                }
            }
        } else {
            LiveViewConnection lvTmp = lvServerRef.getAndSet(null);
            if (lvTmp != null) {
                lvTmp.close();
            }
        }
        
        return wasConnected;
    }

    /**
     * Lets a sharing instance notice that the shared connection has gone. A FAILED status is sent
     * only if this instance still believed it was connected, so repeated checks report the loss
     * once.
     */
    public void checkSharedConnection() {
        if( isSharedConnection ) {
            LiveViewConnection lvconn = sharedConnection.getConnection();
            if( lvconn == null ) {
                if (connected.get()) {
                    String msg = Msg.format("Shared connection to {0} failed", uri );
                    sendStatusTuple(CONNECTION_STATUS_TYPE, FAILED_ACTION, msg);
                    debug(msg);
                }
                connected.set(false);
                lvServerRef.set(null);
            }
        }
    }
    
    /**
     * Returns false unless we are connected. If this is a non-shared connection,
     * then checkLeader is ignored. If this is a shared connection and checkLeader is
     * true, then a shared, non-leader connection can return true if the leader
     * has established the underlying connection.
     * @param checkLeader Return true if the underlying connection is good.
     * @return true if we are in the connected state. 
     */
    public boolean isConnected( boolean checkLeader ) {
        if( connected.get() ) {
            return true;
        }
        
        // The leader is excluded because its connection comes only from connectImpl, not from
        // adoption.
        if( isSharedConnection && checkLeader && !leader ) {
            LiveViewConnection lvconn = sharedConnection.getConnection();
            if( lvconn != null ) {
                lvServerRef.set( lvconn );
                connected.set( true );
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Condemns or clears the connection. A non-shared connection is closed at once. A shared one
     * stays open because other instances may still be using it.
     */
    public void connectionGoodEnough( boolean good ) {
        isConnectionGoodEnough.set( good );

        // A condemned non-shared connection is closed here.
        if( !good && !isSharedConnection ) {
            closeConnection();
        }
        
        if( !good ) {
            lastCondemned = System.currentTimeMillis();
        }
    }
    
    public boolean isConnectionGoodEnough() {
        // Always return true as soon as the flag is set to true.
        if( isConnectionGoodEnough.get() ) { 
            return true; 
        }
        
        // Getting here means that the flag was set to false. 
        // If we have not been condemned lately, then reset the flag.
        if( lastCondemned < System.currentTimeMillis() - condemnationDuration ) {
            isConnectionGoodEnough.set( true );
        }
        return isConnectionGoodEnough.get();
    }

    
    /**
     * Builds the fixed five-field status layout (four strings and a timestamp) that
     * sendStatusTuple fills.
     */
    protected void setStatusSchema(Schema schema) {
        Schema.Field[] STATUS_FIELDS = new Schema.Field[] {
                new Schema.Field(TYPE_FIELD, CompleteDataType.forString()),
                new Schema.Field(OBJECT_FIELD, CompleteDataType.forString()),
                new Schema.Field(ACTION_FIELD, CompleteDataType.forString()),
                new Schema.Field(MESSAGE_FIELD, CompleteDataType.forString()),
                new Schema.Field(TIME_FIELD, CompleteDataType.forTimestamp()),
        };
        statusSchema = new Schema(null, STATUS_FIELDS);
    }
    
    protected void connectImpl() throws StreamBaseException {
        if( isSharedConnection ) {
            // The holder is checked again under the lock, so when several instances get here only
            // the first opens a connection and the rest reuse it.
            synchronized( sharedConnection.getLeadershipLock() ) {
                if( sharedConnection.getConnection() == null ) {
                    logger.debug( Msg.format("Leader connecting to {0}", uri ) );
                    String leaderName = 
                            Msg.format("{0}-{1}", LEADER_PREFIX, adapter.getContainerName() );
                    try {
                        lvServerRef.set( LiveViewConnectionFactory.getConnection( 
                                uri.contains( CLIENT_INFO_TAG + "=" )
                                ? uri
                                : Msg.format("{0}{1}={2}", uri, CLIENT_INFO_TAG, leaderName ) ) );
                    } catch( Throwable t ) {
                        // Failure leaves this instance disconnected, and the wrapped exception is
                        // caught by connect, which reports it.
                        connected.set( false );
                        throw new StreamBaseException( t );
                    }
                    logger.debug( Msg.format("Leader connected to {0}", uri ) );
                    // Publishing the new connection is what lets non-leaders adopt it in connect
                    // and isConnected.
                    sharedConnection.setConnection( lvServerRef.get() );
                } else {
                    lvServerRef.set( sharedConnection.getConnection() );
                }
                connected.set(true);
            }
        } else {
            logger.debug( Msg.format("Connecting to {0}", uri ) );
            try {
                // Non-shared connections use the operator's name as the client-info value.
                lvServerRef.set( LiveViewConnectionFactory.getConnection(
                        uri.contains( CLIENT_INFO_TAG + "=" )
                        ? uri
                        : Msg.format("{0}{1}={2}", uri, CLIENT_INFO_TAG, adapter.getName() ) ) );
            } catch( Throwable t ) {
                connected.set( false );
                throw new StreamBaseException( t );
            }
            logger.debug( Msg.format("Connected to {0}", uri ) );
            connected.set(true);
        }
    }
    
    /**
     * Closes whatever connection this instance holds; in shared mode that is the shared connection
     * object, and the stored shared reference is cleared so the other operators see the loss in
     * checkSharedConnection().
     */
    protected void shutdown() {
        connected.set(false);
        LiveViewConnection lvTmp = lvServerRef.getAndSet(null);
        if (lvTmp != null) {
            lvTmp.close();
            if (isSharedConnection) {
                synchronized (sharedConnection.getLeadershipLock()) {
                    // The slot is cleared only if it still holds the connection this instance
                    // closed, so a different connection stored there is not wiped.
                    if (sharedConnection.getConnection() == lvTmp) {
                        sharedConnection.setConnection( null );
                    }
                }
            }
        }
    }
    
    /**
     * Probes the connection with getVersion. A null version or a LiveViewException marks it bad,
     * which sends an ERROR status, closes the connection, clears the stored references and returns
     * false.
     */
    protected boolean isConnectionOK() {
        boolean good = true;
        Exception savedE = null;
        LiveViewConnection lvTmp = lvServerRef.get();
        if (lvTmp == null ) {
            logger.debug("isConnectionOK: connection null");
            return false;
        }
        try {
            if (lvTmp.getVersion() == null) {
                good = false;
            }
        } catch ( LiveViewException e ) {
            savedE = e;
            logger.debug("isConnectionOK failed", e);
            good = false;
        }
        if (! good) {
            String msg = Msg.format("Connection failed: {0} Exception: {1}", uri, savedE == null ? "null Version returned" : savedE.getMessage());
            sendStatusTuple(CONNECTION_STATUS_TYPE, ERROR_ACTION, msg);
            logger.debug(msg);
            connected.set(false);

            // In shared mode, lvTmp is closed and the slot cleared only while the slot is
            // non-null. If the slot is already empty, lvTmp is left as is.
            if( isSharedConnection ) {
                synchronized (sharedConnection.getLeadershipLock()) {
                    LiveViewConnection sharedConn = sharedConnection.getConnection();
                    if( sharedConn != null ) {
                        lvTmp.close();
                        sharedConnection.setConnection( null );
                    }
                }
            } else {
                lvTmp.close();
            }
            
            lvServerRef.set(null);
        }
        return good;
    }
    
    /**
     * The Object field carries the operator's name. Tuple and send failures are logged and not
     * thrown, so reporting a status never interrupts the caller.
     */
    protected void sendStatusTuple(String type, String action, String message) {
        try {
            Tuple t = statusSchema.createTuple();
            t.setString(TYPE_FIELD, type);
            t.setString(MESSAGE_FIELD, message);
            t.setString(OBJECT_FIELD, adapter.getName());
            t.setString(ACTION_FIELD, action);
            t.setTimestamp(TIME_FIELD, new Timestamp(new Date()));
            adapter.sendOutputAsync(STATUS_OUT_PORT, t);
        } catch (TupleException e) {
            logger.error(Msg.format("{0}: Error creating status tuple", adapter.getName()), e);
        } catch (StreamBaseException e) {
            logger.error(Msg.format("{0}: Exception sending status tuple", adapter.getName()), e);
        }
    }
    
    public static final String CLIENT_INFO_TAG = "?client-info";
    
    /**
     * Builds an lv or lvs URI to the local host from system properties. For example, username "u"
     * with password "p" gives the user info "u:p", password alone gives ":p", username alone gives
     * "u", and with neither the URI has no user info.
     */
    protected String getEncapsulatingURI() throws LiveViewException {
        String username = Util.getSystemProperty("liveview.internal.username");
        String password = Util.getSystemProperty("liveview.internal.password");
        
        try {
            String auth = null;
            if (password != null || username != null) {
                // A colon in the username would be read as the start of the password, so it is
                // rejected.
                if (username != null && username.contains(":")) {
                    throw LiveViewExceptionType.INVALID_CONNECT_URI.error("username invalid: " + username);
                }
                auth = String.format("%s%s%s",
                            (username == null ? "" : username),
                            (password == null ? "" : ":"),
                            (password == null ? "" : password));
            }
            
            boolean doTLS = Util.getSystemProperty("liveview.ssl.only", "false")
                    .equals("true");
            String protocol = doTLS ? "lvs" : "lv";
            int port = doTLS
                    ? Util.getIntSystemProperty("liveview.ssl.port", 10443)
                    : Util.getIntSystemProperty("liveview.port", 10080);
            URI builtURI = new URI(protocol,
                    auth, com.melnodor.liveview.client.internal.Util.getHostName(), port, null, null, null);
            return builtURI.toString();
        } catch (URISyntaxException e) {
            throw LiveViewExceptionType.INVALID_CONNECT_URI.error(e
                    .toString());
        }
    }
    
    /**
     * Each log helper prefixes the operator's name so that lines from different operators can be
     * told apart.
     */
    protected void error(String msg) {
        logger.error(Msg.format("{0}: {1}", adapter.getName(), msg));
    }
    
    protected void warn(String msg) {
        logger.warn(Msg.format("{0}: {1}", adapter.getName(), msg));
    }
    
    protected void info(String msg) {
        logger.info(Msg.format("{0}: {1}", adapter.getName(), msg));
    }

    protected void debug(String msg) {
        logger.debug(Msg.format("{0}: {1}", adapter.getName(), msg));
    }
    
    protected void debug(String msg, Exception e) {
        logger.debug(Msg.format("{0}: {1}", adapter.getName(), msg), e);
    }
    
    /**
     * Check if desired table exists in LiveView, and if so validate that its
     * schema matches expected schema.
     */
    protected boolean validateTable(String tableName, Schema expectedSchema) throws LiveViewException {
        LiveViewConnection lvTmp = lvServerRef.get();
        if (lvTmp == null ) {
            logger.debug("validateTable: connection null");
            return false;
        }
        Table table = lvTmp.getTable(tableName);
        // A null expected schema returns true straight after getTable, so any exception getTable
        // throws still reaches the caller.
        if (expectedSchema == null) {
            return true;
        }
        
        // With cqsDelete on, the configured schema carries one field the table lacks. For example,
        // 5 configured fields must match a table of 4.
        int extraFields = 0;
        if (cqsDelete) {
            extraFields++;
        }

        List<Schema.Field> fields = table.getFields();
        if (fields.size() != expectedSchema.getFieldCount() - extraFields) {
            // The placeholders {4} and {5} are the two field counts, and {3} is the table's own
            // schema.
            String msg = MessageFormat.format("For uri {0} table {1}, Configured schema: {2} has {4} fields while table schema has {5}: {3}",
                    uri, tableName, expectedSchema.toHumanString(), new Schema(null, fields).toHumanString(), 
                            expectedSchema.getFieldCount(), fields.size());
            sendStatusTuple(ERROR_STATUS_TYPE, FAILED_ACTION, msg);
            logger.warn(msg);
            return false;
        }
        for (Schema.Field f : fields) {
            if (-1 == expectedSchema.getFieldIndex(f.getName())) {
                String msg = MessageFormat.format("For uri {0} table: {1}, Configured schema: {2} does not match table schema: {3}",
                        uri, tableName, expectedSchema.toHumanString(), new Schema(null, fields).toHumanString());
                sendStatusTuple(ERROR_STATUS_TYPE, FAILED_ACTION, msg);
                logger.warn(msg);
                return false;
            }
        }
        return true;
    }

}

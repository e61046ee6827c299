/*
 * Stand-in for the LiveView client's connection to several servers. It connects to each server
 * that is up; the first one up is current. Queries are registered on the current server and move
 * to the next one up when it is lost. Servers that are down are retried in the background.
 */
package com.melnodor.liveview.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveViewMultiConnection {
    private static final long RETRY_MILLIS = 500;

    private final List<Member> members = new ArrayList<Member>();
    private final List<MultiQuery> queries = new CopyOnWriteArrayList<MultiQuery>();
    private final MultiConnectionListener listener;
    private Member current = null;

    private static class Member implements LiveViewConnectionControl {
        private final String uri;
        private LiveViewConnection connection = null;
        private int failures = 0;

        Member(String uri) {
            this.uri = uri;
        }

        public String getUri() {
            return uri;
        }
    }

    LiveViewMultiConnection(MultiConnectionConfig config) {
        listener = config.getListener();
        for (ConnectionConfig c : config.getConfigs()) {
            members.add(new Member(c.getUri()));
        }
        connectDown();
        Thread retry = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(RETRY_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
                connectDown();
            }
        }, "LiveView multi-connection");
        retry.setDaemon(true);
        retry.start();
    }

    /**
     * Registers the query on the current server, and on the next current one after a failover.
     */
    public synchronized Query registerQuery(QueryConfig config, QueryListener queryListener) {
        MultiQuery q = new MultiQuery(config, queryListener);
        queries.add(q);
        if (current != null) {
            q.register(current.connection);
        }
        return q;
    }

    /**
     * Tries each server that is down; one that is up again becomes current if none is.
     */
    private synchronized void connectDown() {
        for (Member m : members) {
            if (m.connection != null) {
                continue;
            }
            try {
                m.connection = LiveViewConnectionFactory.getConnection(m.uri);
            } catch (LiveViewException e) {
                listener.reconnectFailed(m, ++m.failures);
                continue;
            }
            m.failures = 0;
            LiveViewConnection connection = m.connection;
            // The server tells each open query when it stops; this one watches for that.
            connection.registerQuery(new QueryConfig().setQuery("LVSessions", "false"), new AbstractQueryListener() {
                @Override
                public void exceptionRaised(QueryExceptionEvent event) {
                    lost(m, connection);
                }
            });
            boolean isCurrent = current == null;
            if (isCurrent) {
                current = m;
            }
            listener.connectionEstablished(m, isCurrent);
            if (isCurrent) {
                for (MultiQuery q : queries) {
                    q.register(connection);
                }
            }
        }
    }

    private synchronized void lost(Member m, LiveViewConnection connection) {
        if (m.connection != connection) {
            return;
        }
        m.connection = null;
        if (m != current) {
            listener.secondaryConnectionLost(m);
            return;
        }
        current = null;
        for (Member next : members) {
            if (next.connection != null) {
                current = next;
                break;
            }
        }
        if (current == null) {
            listener.roughFailover(m);
            return;
        }
        listener.smoothFailover(m, current);
        for (MultiQuery q : queries) {
            q.register(current.connection);
        }
    }

    /**
     * A query that outlives the server it runs on: the losses of that server are kept from its
     * listener, which hears the query start over on the next server.
     */
    private class MultiQuery implements Query {
        private final QueryConfig config;
        private final QueryListener queryListener;
        private volatile Query query = null;
        private volatile boolean closed = false;

        MultiQuery(QueryConfig config, QueryListener queryListener) {
            this.config = config;
            this.queryListener = queryListener;
        }

        void register(LiveViewConnection connection) {
            try {
                query = connection.registerQuery(config, new ForwardingQueryListener(queryListener) {
                    @Override
                    public void exceptionRaised(QueryExceptionEvent event) {
                        if (connection.open) {
                            super.exceptionRaised(event);
                        }
                    }

                    @Override
                    public void queryClosed(QueryClosedEvent event) {
                        if (connection.open) {
                            super.queryClosed(event);
                        }
                    }
                });
            } catch (LiveViewException e) {
                // the server is going away; the failover registers the query again
            }
            if (closed && query != null) {
                query.close();
            }
        }

        @Override
        public void close() {
            closed = true;
            queries.remove(this);
            if (query != null) {
                query.close();
            }
        }
    }
}

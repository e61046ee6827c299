/*
 * Stand-in for the LiveView client's table administration. A table's aggregate query is kept with
 * its config, but the stand-in does not compute its contents: the table fills only by publishing.
 */
package com.melnodor.liveview.client;

import com.melnodor.liveview.client.dynamictables.TableConfig;
import com.melnodor.liveview.client.dynamictables.internal.TableConfigImpl;

public class TableAdminManager {
    private final LiveViewConnection connection;

    TableAdminManager(LiveViewConnection connection) {
        this.connection = connection;
    }

    public TableConfig createTableConfig(String tableName) {
        return new TableConfigImpl(tableName);
    }

    /**
     * Adds the table DEFINED, with its LVTables row; an existing name throws.
     */
    public void createTable(TableConfig config) {
        connection.check();
        connection.server.createTable(config);
    }

    /**
     * Enables the tables; an unknown name throws and starts none.
     */
    public void startTables(String... tableNames) {
        connection.check();
        connection.server.startTables(tableNames);
    }

    /**
     * Drops the tables; an unknown name throws and drops none.
     */
    public void dropTables(String... tableNames) {
        connection.check();
        connection.server.dropTables(tableNames);
    }
}

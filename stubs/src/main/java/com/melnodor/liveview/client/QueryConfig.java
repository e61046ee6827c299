/*
 * Stand-in for the LiveView client's query configuration: a query string, or a table, predicate and
 * select list, and a query type.
 */
package com.melnodor.liveview.client;

import com.melnodor.liveview.client.util.QueryUtil;

import java.io.Serializable;

public class QueryConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private String queryString;
    private String table;
    private String predicate;
    private String[] selectExprs;
    private LiveViewQueryType queryType = LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS;
    private int maxResultSetSize = Integer.MAX_VALUE;

    public QueryConfig setQueryString(String queryString) {
        this.queryString = queryString;
        return this;
    }

    /**
     * The query string as set, or else the one that the table, predicate and select list make.
     */
    public String getQueryString() {
        if (queryString != null) {
            return queryString;
        }
        return QueryUtil.getQueryString(selectExprs == null ? "*" : String.join(", ", selectExprs), table, predicate);
    }

    public QueryConfig setQueryType(LiveViewQueryType queryType) {
        this.queryType = queryType;
        return this;
    }

    public LiveViewQueryType getQueryType() {
        return queryType;
    }

    public QueryConfig setQuery(String table, String predicate) {
        this.table = table;
        this.predicate = predicate;
        return this;
    }

    public QueryConfig setTable(String table) {
        this.table = table;
        return this;
    }

    public String getTable() {
        return table;
    }

    public QueryConfig setPredicate(String predicate) {
        this.predicate = predicate;
        return this;
    }

    /**
     * The predicate.
     */
    public String getQuery() {
        return predicate;
    }

    public QueryConfig setSelectExprs(String[] selectExprs) {
        this.selectExprs = selectExprs;
        return this;
    }

    public QueryConfig setMaxResultSetSize(int maxResultSetSize) {
        this.maxResultSetSize = maxResultSetSize;
        return this;
    }
}

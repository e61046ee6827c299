/*
 * Stand-in for the LiveView client's query string helper.
 */
package com.melnodor.liveview.client.util;

public class QueryUtil {
    public static String getQueryString(String table, String predicate) {
        return getQueryString("*", table, predicate);
    }

    /**
     * "select &lt;select&gt; from &lt;table&gt; where &lt;predicate&gt;"; an empty predicate leaves
     * out the where clause.
     */
    public static String getQueryString(String select, String table, String predicate) {
        String query = "select " + select + " from " + table;
        return predicate == null || predicate.trim().isEmpty() ? query : query + " where " + predicate;
    }
}

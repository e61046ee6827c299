/*
 * Part of the LiveView stand-in's in-memory server: one registered query, with its table, its
 * predicate and its projection evaluated by commons-jexl3.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;

class ServerQuery implements Query {
    private static final JexlEngine JEXL = new JexlBuilder().strict(true).silent(false)
            .arithmetic(new JexlArithmetic(false))
            .features(new JexlFeatures().sideEffect(false).sideEffectGlobal(false)).create();
    private static final Pattern QUERY = Pattern.compile("\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ALIAS = Pattern.compile("(.+?)\\s+as\\s+(\\w+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final LiveViewConnection connection;
    final QueryListener listener;
    final LiveViewQueryType type;
    ServerTable table;
    private JexlScript predicate;
    /** Output names and, for each, its expression or null for a plain field; null for "*". */
    private List<String> names;
    private List<JexlScript> expressions;
    private volatile boolean cancelled = false;

    ServerQuery(LiveViewConnection connection, QueryConfig config, QueryListener listener) {
        this.connection = connection;
        this.listener = listener;
        this.type = config.getQueryType() == null ? LiveViewQueryType.SNAPSHOT_AND_CONTINUOUS : config.getQueryType();
    }

    /**
     * Finds the table, which must be enabled, and compiles the predicate and the projection.
     */
    void parse(String query, Map<String, ServerTable> tables) {
        Matcher m = QUERY.matcher(query);
        if (!m.matches()) {
            throw LiveViewExceptionType.INVALID_QUERY.error("Can not parse query: " + query);
        }
        table = tables.get(m.group(2));
        if (table == null || table.status != Table.TableStatus.ENABLED) {
            throw LiveViewExceptionType.INVALID_TABLE.error("Table " + m.group(2) + (table == null ? " does not exist" : " is not enabled"));
        }
        predicate = compile(m.group(3) == null ? "true" : m.group(3));
        if (m.group(1).trim().equals("*")) {
            return;
        }
        names = new ArrayList<String>();
        expressions = new ArrayList<JexlScript>();
        for (String item : splitItems(m.group(1))) {
            Matcher alias = ALIAS.matcher(item);
            if (alias.matches()) {
                names.add(alias.group(2));
                expressions.add(compile(alias.group(1)));
            } else if (table.schema.hasField(item)) {
                names.add(item);
                expressions.add(null);
            } else {
                throw LiveViewExceptionType.INVALID_QUERY.error("Select item " + item + " is not a field of "
                        + table.name + " nor an expression AS name");
            }
        }
    }

    /**
     * The comma-separated items of a select list, leaving commas inside parentheses and quotes.
     */
    private static List<String> splitItems(String select) {
        List<String> items = new ArrayList<String>();
        int depth = 0;
        int start = 0;
        char quote = 0;
        for (int i = 0; i < select.length(); i++) {
            char c = select.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(' || c == ')') {
                depth += c == '(' ? 1 : -1;
            } else if (c == ',' && depth == 0) {
                items.add(select.substring(start, i).trim());
                start = i + 1;
            }
        }
        items.add(select.substring(start).trim());
        return items;
    }

    private JexlScript compile(String text) {
        JexlScript script;
        try {
            script = JEXL.createScript(text);
        } catch (JexlException e) {
            throw LiveViewExceptionType.INVALID_QUERY.error("Bad expression " + text + ": " + e.getMessage());
        }
        for (List<String> variable : script.getVariables()) {
            if (!table.schema.hasField(variable.get(0))) {
                throw LiveViewExceptionType.INVALID_QUERY.error("No field " + variable.get(0) + " in table "
                        + table.name + " for " + text);
            }
        }
        return script;
    }

    private static MapContext context(Tuple row) {
        MapContext context = new MapContext();
        for (Schema.Field f : row.getSchema()) {
            try {
                context.set(f.getName(), row.getField(f.getName()));
            } catch (TupleException e) {
                throw new IllegalStateException(e);
            }
        }
        return context;
    }

    /**
     * Whether the row satisfies the predicate; a row the predicate can not be evaluated on does
     * not.
     */
    boolean matches(Tuple row) {
        try {
            return Boolean.TRUE.equals(predicate.execute(context(row)));
        } catch (JexlException e) {
            return false;
        }
    }

    /**
     * The row as the select list makes it; an expression's type follows its value.
     */
    Tuple project(Tuple row) {
        if (names == null) {
            return row;
        }
        try {
            List<Schema.Field> fields = new ArrayList<Schema.Field>();
            List<Object> values = new ArrayList<Object>();
            for (int i = 0; i < names.size(); i++) {
                if (expressions.get(i) == null) {
                    fields.add(row.getSchema().getField(names.get(i)));
                    values.add(row.getField(names.get(i)));
                } else {
                    Object value = expressions.get(i).execute(context(row));
                    DataType type = value instanceof Integer ? DataType.INT : value instanceof Long ? DataType.LONG
                            : value instanceof Number ? DataType.DOUBLE : value instanceof Boolean ? DataType.BOOL
                            : value instanceof Timestamp ? DataType.TIMESTAMP : DataType.STRING;
                    fields.add(new Schema.Field(names.get(i), CompleteDataType.forSimpleType(type)));
                    values.add(type == DataType.DOUBLE ? (Object) ((Number) value).doubleValue()
                            : type == DataType.STRING && value != null ? value.toString() : value);
                }
            }
            Tuple projected = new Schema(null, fields).createTuple();
            for (int i = 0; i < values.size(); i++) {
                projected.setField(i, values.get(i));
            }
            return projected;
        } catch (TupleException | JexlException e) {
            throw LiveViewExceptionType.INVALID_QUERY.error("Can not project " + row + ": " + e.getMessage());
        }
    }

    /**
     * Hands an event to the listener on the connection's thread, unless the client has closed the
     * query by then.
     */
    void send(Consumer<QueryListener> event) {
        connection.post(() -> {
            if (!cancelled) {
                event.accept(listener);
            }
        });
    }

    @Override
    public void close() {
        cancelled = true;
        connection.server.closeQuery(this);
    }
}

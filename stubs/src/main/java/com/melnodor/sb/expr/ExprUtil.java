/*
 * Stand-in for the StreamBase runtime's expression utilities: schema text and projection kinds.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.streamsql.SSQLException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExprUtil {

    public enum ProjectionType {
        /** "*" or a list of plain field names */
        SIMPLE_FIELD_REFS,
        /** anything else: expressions, functions, aliases */
        EXPRESSIONS
    }

    private static final Pattern FIELD_REFS =
            Pattern.compile("\\s*(\\*|[A-Za-z_]\\w*(\\s*,\\s*[A-Za-z_]\\w*)*)\\s*");

    private static final Pattern SCHEMA = Pattern.compile("\\s*\\((.*)\\)\\s*", Pattern.DOTALL);

    private static final Map<String, DataType> TYPES = Map.of("int", DataType.INT, "long", DataType.LONG,
            "double", DataType.DOUBLE, "string", DataType.STRING, "bool", DataType.BOOL,
            "timestamp", DataType.TIMESTAMP, "blob", DataType.BLOB);

    /**
     * The schema may be null; field names are not checked against it.
     */
    public static ProjectionType getProjectionType(String select, Schema schema, Object context) {
        return FIELD_REFS.matcher(select).matches() ? ProjectionType.SIMPLE_FIELD_REFS : ProjectionType.EXPRESSIONS;
    }

    /**
     * Parses "(name type, ...)" for the simple types int, long, double, string, bool, timestamp
     * and blob.
     */
    public static Schema parseSchema(String text) throws SSQLException {
        Matcher m = SCHEMA.matcher(text);
        if (!m.matches()) {
            throw new SSQLException("Schema must be a parenthesized field list: " + text);
        }
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (String part : m.group(1).split(",")) {
            String[] words = part.trim().split("\\s+");
            DataType type = words.length == 2 ? TYPES.get(words[1].toLowerCase()) : null;
            if (type == null || !words[0].matches("[A-Za-z_]\\w*")) {
                throw new SSQLException("Bad field \"" + part.trim() + "\" in schema " + text);
            }
            fields.add(Schema.createField(type, words[0]));
        }
        return new Schema(null, fields);
    }
}

/*
 * Stand-in for the StreamBase runtime's JSON conversion of tuples, over jackson-databind.
 */
package com.melnodor.sb;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TupleJSONUtil {

    public enum Options { PREFER_MAP }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * A JSON object keyed by field name; nested tuples are objects, lists are arrays and
     * timestamps are strings.
     */
    public static String toJSONString(Tuple tuple, EnumSet<Options> options) throws StreamBaseException {
        try {
            return MAPPER.writeValueAsString(toJava(tuple));
        } catch (JsonProcessingException e) {
            throw new StreamBaseException(e);
        }
    }

    private static Object toJava(Object value) throws TupleException {
        if (value instanceof Tuple) {
            Tuple tuple = (Tuple) value;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Schema.Field f : tuple.getSchema()) {
                map.put(f.getName(), toJava(tuple.getField(f.getName())));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object element : (List<?>) value) {
                list.add(toJava(element));
            }
            return list;
        }
        return value instanceof Timestamp ? value.toString() : value;
    }

    /**
     * Sets every field of the tuple: those the JSON object names to its value, converted to the
     * field's type, the others to null; names the tuple lacks are ignored.
     */
    public static void setTupleFromJSONLoose(Tuple tuple, String json, String timestampFormat)
            throws StreamBaseException {
        JsonNode node;
        try {
            node = MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new StreamBaseException("Unreadable JSON: " + e.getOriginalMessage(), e);
        }
        if (node == null || !node.isObject()) {
            throw new StreamBaseException("JSON data must be an object: " + json);
        }
        tuple.clear();
        fill(tuple, node, timestampFormat);
    }

    private static void fill(Tuple tuple, JsonNode node, String timestampFormat) throws StreamBaseException {
        for (Schema.Field f : tuple.getSchema()) {
            if (node.has(f.getName())) {
                try {
                    tuple.setField(f.getName(), convert(node.get(f.getName()), f.getCompleteDataType(), timestampFormat));
                } catch (IllegalArgumentException | ParseException e) {
                    throw new StreamBaseException("Field " + f.getName() + " can not be read as "
                            + f.getCompleteDataType() + ": " + node.get(f.getName()), e);
                }
            }
        }
    }

    private static Object convert(JsonNode node, CompleteDataType type, String timestampFormat)
            throws StreamBaseException, ParseException {
        if (node.isNull()) {
            return null;
        }
        String text = node.isValueNode() ? node.asText() : node.toString();
        switch (type.getDataType()) {
        case BOOL:
            if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException(text);
            }
            return Boolean.valueOf(text);
        case INT:
            return Integer.valueOf(text);
        case LONG:
            return Long.valueOf(text);
        case DOUBLE:
            return Double.valueOf(text);
        case TIMESTAMP:
            return node.isNumber() ? new Timestamp(node.asLong())
                    : new Timestamp(new SimpleDateFormat(timestampFormat).parse(text));
        case BLOB:
            return text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        case TUPLE:
            if (!node.isObject()) {
                throw new IllegalArgumentException(text);
            }
            Tuple nested = type.getSchema().createTuple();
            fill(nested, node, timestampFormat);
            return nested;
        case LIST:
            if (!node.isArray()) {
                throw new IllegalArgumentException(text);
            }
            List<Object> list = new ArrayList<Object>();
            for (JsonNode element : node) {
                list.add(convert(element, type.getElementType(), timestampFormat));
            }
            return list;
        default:
            return text;
        }
    }
}

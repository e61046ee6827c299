/*
 * Stand-in for the StreamBase runtime's Tuple: one value per field of its schema, null until set.
 */
package com.melnodor.sb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tuple implements Cloneable {
    private final Schema schema;
    private Object[] values;

    Tuple(Schema schema) {
        this.schema = schema;
        this.values = new Object[schema.getFieldCount()];
    }

    public Schema getSchema() {
        return schema;
    }

    private int index(String name) throws TupleException {
        int index = schema.getFieldIndex(name);
        if (index < 0) {
            throw new TupleException("No field named " + name + " in " + schema.toHumanString());
        }
        return index;
    }

    private Object get(int index, DataType type) throws TupleException {
        Schema.Field f = field(index);
        if (f.getDataType() != type) {
            throw new TupleException("Field " + f.getName() + " is " + f.getCompleteDataType() + ", not " + type);
        }
        return values[index];
    }

    private Object getNonNull(int index, DataType type) throws TupleException {
        Object value = get(index, type);
        if (value == null) {
            throw new NullValueException("Field " + field(index).getName() + " is null");
        }
        return value;
    }

    private void set(int index, DataType type, Object value) throws TupleException {
        get(index, type);
        values[index] = value;
    }

    private Schema.Field field(int index) throws TupleException {
        if (index < 0 || index >= values.length) {
            throw new TupleException("No field " + index + " in " + schema.toHumanString());
        }
        return schema.getField(index);
    }

    public boolean isNull(int index) throws TupleException {
        field(index);
        return values[index] == null;
    }

    public boolean isNull(String name) throws TupleException {
        return values[index(name)] == null;
    }

    public boolean isNull(Schema.Field f) throws TupleException {
        return isNull(f.getName());
    }

    public Object getField(int index) throws TupleException {
        field(index);
        return values[index];
    }

    public Object getField(String name) throws TupleException {
        return values[index(name)];
    }

    public void setField(int index, Object value) throws TupleException {
        Schema.Field f = field(index);
        if (!f.getDataType().accepts(value)) {
            throw new TupleException("Field " + f.getName() + " is " + f.getCompleteDataType()
                    + " and can not hold " + value.getClass().getSimpleName());
        }
        values[index] = value;
    }

    public void setField(String name, Object value) throws TupleException {
        setField(index(name), value);
    }

    public String getString(int index) throws TupleException {
        return (String) get(index, DataType.STRING);
    }

    public String getString(String name) throws TupleException {
        return getString(index(name));
    }

    public String getString(Schema.Field f) throws TupleException {
        return getString(f.getName());
    }

    public void setString(String name, String value) throws TupleException {
        set(index(name), DataType.STRING, value);
    }

    public void setString(Schema.Field f, String value) throws TupleException {
        setString(f.getName(), value);
    }

    public int getInt(String name) throws TupleException {
        return (Integer) getNonNull(index(name), DataType.INT);
    }

    public void setInt(String name, int value) throws TupleException {
        set(index(name), DataType.INT, value);
    }

    public void setInt(Schema.Field f, int value) throws TupleException {
        setInt(f.getName(), value);
    }

    public long getLong(int index) throws TupleException {
        return (Long) getNonNull(index, DataType.LONG);
    }

    public long getLong(String name) throws TupleException {
        return getLong(index(name));
    }

    public void setLong(String name, long value) throws TupleException {
        set(index(name), DataType.LONG, value);
    }

    public void setLong(Schema.Field f, long value) throws TupleException {
        setLong(f.getName(), value);
    }

    public boolean getBoolean(int index) throws TupleException {
        return (Boolean) getNonNull(index, DataType.BOOL);
    }

    public boolean getBoolean(String name) throws TupleException {
        return getBoolean(index(name));
    }

    public boolean getBoolean(Schema.Field f) throws TupleException {
        return getBoolean(f.getName());
    }

    public void setBoolean(String name, boolean value) throws TupleException {
        set(index(name), DataType.BOOL, value);
    }

    public void setBoolean(Schema.Field f, boolean value) throws TupleException {
        setBoolean(f.getName(), value);
    }

    public void setTimestamp(String name, Timestamp value) throws TupleException {
        set(index(name), DataType.TIMESTAMP, value);
    }

    public Tuple getTuple(String name) throws TupleException {
        return (Tuple) get(index(name), DataType.TUPLE);
    }

    public void setTuple(String name, Tuple value) throws TupleException {
        set(index(name), DataType.TUPLE, value);
    }

    public void setTuple(Schema.Field f, Tuple value) throws TupleException {
        setTuple(f.getName(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String name) throws TupleException {
        return (List<T>) get(index(name), DataType.LIST);
    }

    public void setList(String name, List<?> value) throws TupleException {
        set(index(name), DataType.LIST, value);
    }

    /**
     * Sets every field to null.
     */
    public void clear() {
        Arrays.fill(values, null);
    }

    /**
     * A deep copy: nested tuples and lists are copied too, so the copy shares nothing mutable.
     */
    @Override
    public Tuple clone() {
        Tuple copy = new Tuple(schema);
        for (int i = 0; i < values.length; i++) {
            copy.values[i] = copyValue(values[i]);
        }
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof Tuple) {
            return ((Tuple) value).clone();
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<Object>();
            for (Object element : (List<?>) value) {
                copy.add(copyValue(element));
            }
            return copy;
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tuple && schema.equals(((Tuple) o).schema) && Arrays.equals(values, ((Tuple) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(schema.getField(i).getName()).append('=').append(values[i]);
        }
        return sb.append(')').toString();
    }
}

/*
 * Stand-in for the StreamBase runtime's Schema: an ordered list of named, typed fields.
 */
package com.melnodor.sb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class Schema implements Iterable<Schema.Field> {

    public static class Field {
        private final String name;
        private final CompleteDataType type;

        public Field(String name, CompleteDataType type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public DataType getDataType() {
            return type.getDataType();
        }

        public CompleteDataType getCompleteDataType() {
            return type;
        }

        /**
         * The schema of a tuple field; null for other types.
         */
        public Schema getSchema() {
            return type.getSchema();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Field && name.equals(((Field) o).name) && type.equals(((Field) o).type);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, type);
        }

        @Override
        public String toString() {
            return name + " " + type;
        }
    }

    private final List<Field> fields;

    public Schema(String name, Field[] fields) {
        this(name, Arrays.asList(fields));
    }

    /**
     * The name, which may be null, only labels the schema for its maker: equality ignores it.
     */
    public Schema(String name, List<Field> fields) {
        // The name argument is not stored, so this stub keeps no schema name and cannot give one
        // back, unlike the real Schema, whose getName returns the name it was built with.
        this.fields = Collections.unmodifiableList(new ArrayList<Field>(fields));
    }

    public static Field createField(DataType type, String name) {
        return new Field(name, CompleteDataType.forSimpleType(type));
    }

    public static Field createTupleField(String name, Schema schema) {
        return new Field(name, CompleteDataType.forTuple(schema));
    }

    public Field getField(int index) {
        return fields.get(index);
    }

    public Field getField(String fieldName) throws TupleException {
        int index = getFieldIndex(fieldName);
        if (index < 0) {
            throw new TupleException("No field named " + fieldName + " in schema " + toHumanString());
        }
        return fields.get(index);
    }

    public int getFieldIndex(String fieldName) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    public boolean hasField(String fieldName) {
        return getFieldIndex(fieldName) >= 0;
    }

    public int getFieldCount() {
        return fields.size();
    }

    public List<Field> getFields() {
        return fields;
    }

    @Override
    public Iterator<Field> iterator() {
        return fields.iterator();
    }

    public Tuple createTuple() {
        return new Tuple(this);
    }

    public String toHumanString() {
        return fields.stream().map(Field::toString).collect(Collectors.joining(", ", "(", ")"));
    }

    /**
     * Schemas are equal when their fields are; the schema name does not count.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Schema && fields.equals(((Schema) o).fields);
    }

    @Override
    public int hashCode() {
        return fields.hashCode();
    }

    @Override
    public String toString() {
        return toHumanString();
    }
}

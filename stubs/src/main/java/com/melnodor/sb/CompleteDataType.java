/*
 * Stand-in for the StreamBase runtime's full field type: a DataType with the element type of a
 * list or the schema of a tuple.
 */
package com.melnodor.sb;

import java.util.Objects;

public final class CompleteDataType {
    private final DataType dataType;
    private final CompleteDataType elementType;
    private final Schema schema;

    private CompleteDataType(DataType dataType, CompleteDataType elementType, Schema schema) {
        this.dataType = dataType;
        this.elementType = elementType;
        this.schema = schema;
    }

    public static CompleteDataType forSimpleType(DataType type) {
        return new CompleteDataType(type, null, null);
    }

    public static CompleteDataType forString() {
        return forSimpleType(DataType.STRING);
    }

    public static CompleteDataType forInt() {
        return forSimpleType(DataType.INT);
    }

    public static CompleteDataType forBoolean() {
        return forSimpleType(DataType.BOOL);
    }

    public static CompleteDataType forTimestamp() {
        return forSimpleType(DataType.TIMESTAMP);
    }

    public static CompleteDataType forList(CompleteDataType elementType) {
        return new CompleteDataType(DataType.LIST, elementType, null);
    }

    public static CompleteDataType forStringList() {
        return forList(forString());
    }

    public static CompleteDataType forTuple(Schema schema) {
        return new CompleteDataType(DataType.TUPLE, null, schema);
    }

    public DataType getDataType() {
        return dataType;
    }

    public CompleteDataType getElementType() {
        return elementType;
    }

    public Schema getSchema() {
        return schema;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompleteDataType)) {
            return false;
        }
        CompleteDataType other = (CompleteDataType) o;
        return dataType == other.dataType && Objects.equals(elementType, other.elementType)
                && Objects.equals(schema, other.schema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataType, elementType, schema);
    }

    @Override
    public String toString() {
        switch (dataType) {
        case LIST: return "list(" + elementType + ")";
        case TUPLE: return "tuple" + (schema == null ? "()" : schema.toHumanString());
        default: return dataType.name().toLowerCase();
        }
    }
}

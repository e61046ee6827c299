/*
 * Stand-in for the StreamBase adapter toolkit's schema check.
 */
package com.melnodor.sb.adapter.common;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Msg;

import java.util.Set;

public class AdapterUtil {

    /**
     * Every required field must be in the actual schema with the same type, nested tuple fields
     * checked the same way; a name in optionalNames may be missing at any depth; extra fields are
     * allowed. The two flags and the last argument are taken in the callers' form.
     */
    public static void validateSchema(Operator op, Schema required, Schema actual, boolean flag, int port,
            String portName, Set<String> optionalNames, boolean flag2, Object context) throws TypecheckException {
        check(required, actual, port, portName, optionalNames, "");
    }

    private static void check(Schema required, Schema actual, int port, String portName, Set<String> optionalNames,
            String path) throws TypecheckException {
        for (Schema.Field f : required) {
            int index = actual == null ? -1 : actual.getFieldIndex(f.getName());
            if (index < 0) {
                if (optionalNames != null && optionalNames.contains(f.getName())) {
                    continue;
                }
                throw new TypecheckException(Msg.format("Input port {0} ({1}) needs field {2}{3} of type {4}",
                        port, portName, path, f.getName(), f.getCompleteDataType()));
            }
            checkType(f.getCompleteDataType(), actual.getField(index).getCompleteDataType(), port, portName,
                    optionalNames, path + f.getName());
        }
    }

    private static void checkType(CompleteDataType required, CompleteDataType actual, int port, String portName,
            Set<String> optionalNames, String path) throws TypecheckException {
        if (required.getDataType() != actual.getDataType()) {
            throw new TypecheckException(Msg.format("Input port {0} ({1}) field {2} must be of type {3}, not {4}",
                    port, portName, path, required, actual));
        }
        if (required.getDataType() == DataType.TUPLE) {
            check(required.getSchema(), actual.getSchema(), port, portName, optionalNames, path + ".");
        } else if (required.getDataType() == DataType.LIST) {
            checkType(required.getElementType(), actual.getElementType(), port, portName, optionalNames, path + "[]");
        }
    }
}

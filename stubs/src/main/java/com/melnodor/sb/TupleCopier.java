/*
 * Stand-in for the StreamBase runtime's TupleCopier: copies fields between two schemas by name.
 */
package com.melnodor.sb;

import java.util.ArrayList;
import java.util.List;

public class TupleCopier {
    private final List<String> names = new ArrayList<String>();

    /**
     * Copies each target field that the source has under the same name and data type; other
     * target fields are left alone. The flag is taken in the callers' form and changes nothing.
     */
    public TupleCopier(Schema source, Schema target, boolean flag) throws TupleException {
        for (Schema.Field f : target) {
            if (source.hasField(f.getName()) && source.getField(f.getName()).getDataType() == f.getDataType()) {
                names.add(f.getName());
            }
        }
    }

    public void copyTuple(Tuple source, Tuple target) throws TupleException {
        for (String name : names) {
            target.setField(name, source.getField(name));
        }
    }
}

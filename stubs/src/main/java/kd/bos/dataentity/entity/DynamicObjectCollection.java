// Stand-in for the host platform: a list of data objects (query results, entry rows).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class DynamicObjectCollection extends java.util.ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType rowType;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        this.rowType = rowType;
    }

    /** The type of the rows. */
    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }

    /** Appends a new empty row of the collection's row type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType == null ? new DynamicObjectType("") : rowType);
        add(row);
        return row;
    }

    DynamicObjectCollection copy() {
        DynamicObjectCollection copy = this instanceof MulBasedataDynamicObjectCollection
                ? new MulBasedataDynamicObjectCollection(rowType, null) : new DynamicObjectCollection(rowType, null);
        forEach(row -> copy.add(row == null ? null : row.copy(row.getDataEntityType(), null)));
        return copy;
    }
}

// Stand-in for the host platform: the rows of a multi-basedata property; each row refers to one base data in fbasedataid.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        super(rowType, parent);
    }
}

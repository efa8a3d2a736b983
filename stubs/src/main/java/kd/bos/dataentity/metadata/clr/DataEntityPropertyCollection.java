// Stand-in for the host platform: the properties of an entity type, keyed by property name.
package kd.bos.dataentity.metadata.clr;

import java.util.LinkedHashMap;

import kd.bos.dataentity.metadata.DynamicProperty;

public class DataEntityPropertyCollection extends LinkedHashMap<String, DynamicProperty> {

    private static final long serialVersionUID = 1L;
}

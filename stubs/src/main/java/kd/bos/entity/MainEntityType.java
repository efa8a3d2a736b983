// Stand-in for the host platform: the type of a main entity (a bill or a base data).
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.metadata.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, DynamicProperty> getAllFields() {
        return getProperties();
    }
}

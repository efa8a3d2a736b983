// Stand-in for the host platform: the type of a data object (an entity, or the rows of an entry).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** Declares a property; also how a dynamic property is registered on a type. */
    public void addProperty(DynamicProperty property) {
        properties.put(property.name(), property);
    }

    @Override
    public String toString() {
        return name;
    }
}

// Stand-in for the host platform: one property of an entity type, as the schema declares it.
package kd.bos.dataentity.metadata;

/**
 * kind is one of {@code field}, {@code ref}, {@code locale}, {@code entry}, {@code mulbasedata};
 * refEntity names the referenced entity of a ref or multi-basedata property; rowType is the type of
 * the rows of an entry or multi-basedata property.
 */
public record DynamicProperty(String name, String kind, String refEntity, DynamicObjectType rowType) {

    public boolean isRef() {
        return "ref".equals(kind);
    }

    public boolean isLocale() {
        return "locale".equals(kind);
    }

    public boolean isCollection() {
        return rowType != null;
    }

    public boolean isMulBasedata() {
        return "mulbasedata".equals(kind);
    }
}

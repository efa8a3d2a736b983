package kd.sdk.hr.htm.service;

import kd.bos.dataentity.Tuple;

/**
 * Extension point of the quit file page: extra base-data fields and extra loaded properties.
 */
public interface IExtendsBaseDataMapService {

    /** A field number (item1) and the base-data entity it refers to (item2), or null. */
    Tuple<String, String> getTuple();

    /** Extra properties to load, comma separated without a leading comma; may be empty. */
    String getExtPropStr();
}

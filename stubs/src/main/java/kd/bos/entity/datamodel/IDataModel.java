// Stand-in for the host platform: the data a form shows.
package kd.bos.entity.datamodel;

public interface IDataModel {
    Object getValue(String key);
}

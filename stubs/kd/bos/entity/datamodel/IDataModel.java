// Stand-in for the platform's data model of a view (the data its entity type holds); no member is called.
package kd.bos.entity.datamodel;

public interface IDataModel {
}

// Stand-in for the platform's selected list row: only its class name is handed to a selector form as the type it returns.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
}

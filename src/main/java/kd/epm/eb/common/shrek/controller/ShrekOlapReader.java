package kd.epm.eb.common.shrek.controller;

import java.util.Iterator;
import java.util.List;

import kd.bos.olap.dataSources.OlapConnection;

/**
 * The rows of a cube read (members of the selected dimensions, then the measures); closing it closes the connection.
 */
public class ShrekOlapReader {
    private final OlapConnection connection;
    private final Iterator<Object[]> rows;

    ShrekOlapReader(OlapConnection connection, List<Object[]> rows) {
        this.connection = connection;
        this.rows = rows.iterator();
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public Object[] next() {
        return rows.next();
    }

    public void close() {
        connection.close();
    }
}

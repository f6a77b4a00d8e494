// Stand-in for the platform's data set: the rows of a query, read once, forward only.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
    private Iterator<Row> rows;
    private final boolean empty;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
        this.empty = rows.isEmpty();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return empty;
    }

    @Override
    public void close() {
        rows = java.util.Collections.emptyIterator();
    }
}

/*
 * Maps each row's fid to the value of its valueField column, cast to T. When a fid repeats, the
 * last row's value is kept.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.algo.Row;

/**
 * Collects main record id to the value of one of its columns.
 */
public class MainRecord4MapHandler<T> implements Consumer<Row> {
    private final String valueField;
    private final Map<Long, T> result = new HashMap<>(16);

    public MainRecord4MapHandler(String valueField) {
        this.valueField = valueField;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void accept(Row row) {
        // The cast is unchecked, so a wrong T only fails where a value is later read as T.
        result.put(row.getLong("fid"), (T) row.get(valueField));
    }

    public Map<Long, T> getResult() {
        return result;
    }
}

// Stand-in for the platform's result row: column values by name (any case) or by index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Row {
    private final List<String> names;
    private final Map<String, Integer> index;
    private final Object[] values;

    public Row(List<String> names, Map<String, Integer> index, Object[] values) {
        this.names = names;
        this.index = index;
        this.values = values;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String field) {
        Integer i = index.get(field.toLowerCase());
        if (i == null) {
            throw new IllegalArgumentException("no field " + field + " in " + names);
        }
        return values[i];
    }

    public String getString(String field) {
        Object v = get(field);
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(String field) {
        Object v = get(field);
        if (v == null || v instanceof Number) {
            return v == null ? null : ((Number) v).longValue();
        }
        return Long.valueOf(v.toString().trim());
    }

    public Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}

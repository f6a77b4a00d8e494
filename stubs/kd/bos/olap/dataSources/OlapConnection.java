// Stand-in for the platform's OLAP client: instead of an OLAP server it keeps a cube's cells and members in the stand-in database.
package kd.bos.olap.dataSources;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * A connection to one cube. A select reads the cells whose member of each filtered dimension is one of the listed
 * members or lies below one (by the parents the cube was given), summed by the selected dimensions' members.
 */
public class OlapConnection {
    private static final DBRoute ROUTE = DBRoute.of("olap");
    private final String cube;
    private boolean closed;

    public OlapConnection(String cubeNumber) {
        this.cube = cubeNumber;
    }

    public String getCubeNumber() {
        return cube;
    }

    /** Rows of the selected dimensions' members, then one value per measure (null where none is stored). */
    public List<Object[]> select(SelectCommandInfo command) {
        check();
        List<String> dims = command.getDims();
        List<String> measures = command.getMeasures();
        Map<String, Map<String, String>> parents = parents();
        Map<List<String>, BigDecimal[]> rows = new LinkedHashMap<>();
        String sql = "select fmembers, fmeasure, fvalue from t_olap_cell where fcube = ? order by fmembers, fmeasure";
        try (DataSet ds = DB.queryDataSet("olapSelect", ROUTE, sql, new Object[]{cube})) {
            for (Row row : ds) {
                int measure = measures.indexOf(row.getString("fmeasure"));
                Map<String, String> members = parse(row.getString("fmembers"));
                if (measure < 0 || !matches(command.getFilters(), members, parents)) {
                    continue;
                }
                for (List<String> key : keys(dims, command.getFilters(), members, parents)) {
                    BigDecimal[] values = rows.get(key);
                    if (values == null) {
                        if (command.getTop() > 0 && rows.size() >= command.getTop()) {
                            continue;
                        }
                        values = new BigDecimal[measures.size()];
                        rows.put(key, values);
                    }
                    BigDecimal value = plain(row.getBigDecimal("fvalue"));
                    values[measure] = values[measure] == null ? value : values[measure].add(value);
                }
            }
        }
        List<Object[]> result = new ArrayList<>(rows.size());
        rows.forEach((key, values) -> {
            Object[] line = key.toArray(new Object[dims.size() + values.length]);
            System.arraycopy(values, 0, line, dims.size(), values.length);
            result.add(line);
        });
        return result;
    }

    /** Saves rows of members (in the command's dimension order) then one value per measure; a null value is skipped. */
    public void save(SaveCommandInfo command, List<Object[]> rows) {
        check();
        List<String> dims = command.getDimensions();
        String[] measures = command.getMeasures();
        for (Object[] row : rows) {
            Map<String, String> members = new TreeMap<>();
            for (int i = 0; i < dims.size(); i++) {
                members.put(dims.get(i), String.valueOf(row[i]));
            }
            String key = format(members);
            for (int m = 0; m < measures.length; m++) {
                Object value = row[dims.size() + m];
                if (value == null) {
                    continue;
                }
                BigDecimal amount = new BigDecimal(value.toString());
                if (command.isIncrement()) {
                    BigDecimal old = stored(key, measures[m]);
                    amount = old == null ? amount : old.add(amount);
                }
                DB.execute(ROUTE, "merge into t_olap_cell (fcube, fmembers, fmeasure, fvalue) key (fcube, fmembers, fmeasure)"
                        + " values (?, ?, ?, ?)", cube, key, measures[m], amount);
            }
        }
    }

    /** Deletes the cells (every measure) that the command's filters take; the number of cells deleted. */
    public int delete(SelectCommandInfo command) {
        check();
        Map<String, Map<String, String>> parents = parents();
        List<Object[]> keys = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("olapDelete", ROUTE, "select distinct fmembers from t_olap_cell where fcube = ?",
                new Object[]{cube})) {
            for (Row row : ds) {
                if (matches(command.getFilters(), parse(row.getString("fmembers")), parents)) {
                    keys.add(new Object[]{cube, row.getString("fmembers")});
                }
            }
        }
        DB.executeBatch(ROUTE, "delete from t_olap_cell where fcube = ? and fmembers = ?", keys);
        return keys.size();
    }

    /** Gives the cube a member of a dimension, under a parent (null at the top). */
    public void addMember(String dimension, String member, String parent) {
        check();
        DB.execute(ROUTE, "merge into t_olap_member (fcube, fdimension, fmember, fparent) key (fcube, fdimension, fmember)"
                + " values (?, ?, ?, ?)", cube, dimension, member, parent);
    }

    /** Replaces the members of a dimension: member number to its parent's (null at the top). */
    public void updateDimension(String dimension, Map<String, String> memberParents) {
        check();
        DB.execute(ROUTE, "delete from t_olap_member where fcube = ? and fdimension = ?", cube, dimension);
        memberParents.forEach((member, parent) -> addMember(dimension, member, parent));
    }

    public void close() {
        closed = true;
    }

    private void check() {
        if (closed) {
            throw new IllegalStateException("OLAP connection to cube " + cube + " is closed");
        }
    }

    private BigDecimal stored(String key, String measure) {
        try (DataSet ds = DB.queryDataSet("olapCell", ROUTE, "select fvalue from t_olap_cell where fcube = ? and fmembers = ?"
                + " and fmeasure = ?", new Object[]{cube, key, measure})) {
            return ds.hasNext() ? ds.next().getBigDecimal("fvalue") : null;
        }
    }

    /** Dimension to member to parent, as the cube was given them. */
    private Map<String, Map<String, String>> parents() {
        Map<String, Map<String, String>> parents = new HashMap<>();
        try (DataSet ds = DB.queryDataSet("olapMembers", ROUTE, "select fdimension, fmember, fparent from t_olap_member"
                + " where fcube = ?", new Object[]{cube})) {
            for (Row row : ds) {
                parents.computeIfAbsent(row.getString("fdimension"), k -> new HashMap<>())
                        .put(row.getString("fmember"), row.getString("fparent"));
            }
        }
        return parents;
    }

    private static boolean matches(Map<String, List<String>> filters, Map<String, String> members,
            Map<String, Map<String, String>> parents) {
        for (Map.Entry<String, List<String>> filter : filters.entrySet()) {
            if (under(filter.getValue(), filter.getKey(), members.get(filter.getKey()), parents).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The row keys a cell adds to: its own member of an unfiltered dimension, each listed member it lies at or under. */
    private static List<List<String>> keys(List<String> dims, Map<String, List<String>> filters, Map<String, String> members,
            Map<String, Map<String, String>> parents) {
        List<List<String>> keys = Collections.singletonList(new ArrayList<>());
        for (String dim : dims) {
            List<String> choices = filters.containsKey(dim) ? under(filters.get(dim), dim, members.get(dim), parents)
                    : Collections.singletonList(members.get(dim));
            List<List<String>> next = new ArrayList<>();
            for (List<String> key : keys) {
                for (String choice : choices) {
                    List<String> longer = new ArrayList<>(key);
                    longer.add(choice);
                    next.add(longer);
                }
            }
            keys = next;
        }
        return keys;
    }

    /** The listed members that are the member or one of its ancestors. */
    private static List<String> under(List<String> listed, String dim, String member, Map<String, Map<String, String>> parents) {
        List<String> found = new ArrayList<>();
        Map<String, String> tree = parents.getOrDefault(dim, Collections.emptyMap());
        for (String m = member; m != null; m = tree.get(m)) {
            if (listed.contains(m)) {
                found.add(m);
            }
        }
        return found;
    }

    /** The value without the column's trailing zeros (1200, not 1200.0000000000). */
    private static BigDecimal plain(BigDecimal value) {
        BigDecimal v = value.stripTrailingZeros();
        return v.scale() < 0 ? v.setScale(0) : v;
    }

    private static Map<String, String> parse(String members) {
        Map<String, String> map = new HashMap<>();
        for (String pair : members.split(";")) {
            int eq = pair.indexOf('=');
            map.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return map;
    }

    private static String format(Map<String, String> sorted) {
        StringBuilder text = new StringBuilder();
        sorted.forEach((dim, member) -> text.append(text.length() == 0 ? "" : ";").append(dim).append('=').append(member));
        return text.toString();
    }
}

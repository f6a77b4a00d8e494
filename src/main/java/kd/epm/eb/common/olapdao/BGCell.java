package kd.epm.eb.common.olapdao;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.impl.Dimension;

/**
 * One cube cell read: its member of each dimension (by dimension number) and its value.
 */
public class BGCell {
    private final Map<String, String> memberMap;
    private final Object value;

    public BGCell(Map<String, String> memberMap, Object value) {
        this.memberMap = memberMap;
        this.value = value;
    }

    public Map<String, String> getMemberMap() {
        return memberMap;
    }

    public Object getValue() {
        return value;
    }

    /** The cell's members of these dimensions, in their order, as one key. */
    public String getKey2(List<Dimension> dims) {
        return dims.stream().map(d -> memberMap.get(d.getNumber())).collect(Collectors.joining("!"));
    }

    /** A cell from a row of members in the order of dims, then the value. */
    public static BGCell of(List<String> dims, Object[] row) {
        Map<String, String> members = new LinkedHashMap<>();
        for (int i = 0; i < dims.size(); i++) {
            members.put(dims.get(i), (String) row[i]);
        }
        return new BGCell(members, row[dims.size()]);
    }
}

package kd.epm.eb.common.permission.policyUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.Row;

/**
 * Collects the entry ids of the detail rows that a user asked for: a row's member ids (kept in group order) are
 * put in the request's dimension order, each followed by ",", and looked up among the user's rows.
 */
public class DetailRecordByRowFilterHandler implements Consumer<Row> {
    private final List<String> dimNumbers;
    private final List<Integer> dimIndexList;
    private final Map<Long, Set<String>> toDelMemberMap;
    private final Map<Long, Long> mainIdUserMap;
    private final List<Long> result = new ArrayList<>();

    public DetailRecordByRowFilterHandler(List<String> dimNumbers, List<Integer> dimIndexList,
                                          Map<Long, Set<String>> toDelMemberMap, Map<Long, Long> mainIdUserMap) {
        this.dimNumbers = dimNumbers;
        this.dimIndexList = dimIndexList;
        this.toDelMemberMap = toDelMemberMap;
        this.mainIdUserMap = mainIdUserMap;
    }

    @Override
    public void accept(Row row) {
        String[] ids = row.getString("fmemberids").split(",");
        Set<String> userRows = toDelMemberMap.get(mainIdUserMap.get(row.getLong("fid")));
        if (ids.length != dimNumbers.size() || userRows == null) {
            return;
        }
        StringBuilder key = new StringBuilder();
        for (Integer index : dimIndexList) {
            key.append(ids[index]).append(',');
        }
        if (userRows.contains(key.toString())) {
            result.add(row.getLong("fentryid"));
        }
    }

    public List<Long> getResult() {
        return result;
    }
}

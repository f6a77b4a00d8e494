/*
 * Processes detail rows one at a time. A row's main id gives the user number, the first of its
 * member ids is looked up in the dimension, and the permission type text becomes a DimMembPermType
 * name. Rows whose user or member cannot be found are dropped.
 */
package kd.epm.eb.common.permission.policyUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.algo.Row;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.MemberPermDetailRecord;

/**
 * Turns the detail rows of one dimension into records per user number; a record tells whether the asking user
 * may give it (always for the management group, whose records only a manager reads).
 */
public class SimpleDetailRecordHandler implements Consumer<Row> {
    private final Map<Long, String> mainIdUserNumMap;
    private final IModelCacheHelper modelCache;
    private final String dimNumber;
    private final DimMemberPermChecker giveChecker;
    private final boolean isManager;
    private final Map<String, List<MemberPermDetailRecord>> result = new HashMap<>(16);

    public SimpleDetailRecordHandler(Map<Long, String> mainIdUserNumMap, IModelCacheHelper modelCache,
                                     MemberPropCache propCache, String dimNumber, DimMemberPermChecker giveChecker,
                                     boolean isManager) {
        this.mainIdUserNumMap = mainIdUserNumMap;
        this.modelCache = modelCache;
        this.dimNumber = dimNumber;
        this.giveChecker = giveChecker;
        this.isManager = isManager;
    }

    @Override
    public void accept(Row row) {
        String userNumber = mainIdUserNumMap.get(row.getLong("fid"));
        // Only the first comma-separated id is read. An id that is not numeric makes Long.valueOf
        // throw NumberFormatException.
        Member member = modelCache.getMember(dimNumber, 0L, Long.valueOf(row.getString("fmemberids").split(",")[0]));
        if (userNumber == null || member == null) {
            return;
        }
        // A manager skips the checker entirely. Otherwise the checker gets a one-entry map from
        // this dimension to the member, so only that single member is checked.
        boolean canGive = isManager || giveChecker.check(
                Collections.singletonMap(dimNumber, new MemberItem(true, member.getId(), member.getNumber())));
        // Records are grouped by user number in the order rows arrive, so a user with three
        // matching rows ends up with a list of three.
        result.computeIfAbsent(userNumber, k -> new ArrayList<>()).add(new MemberPermDetailRecord(member.getNumber(),
                member.getName(), DimMembPermType.getTypeByValue(row.getString("fpermtype")).name(), canGive));
    }

    /**
     * Returns the live map, not a copy, so it is complete only after every row has been consumed.
     */
    public Map<String, List<MemberPermDetailRecord>> getResult() {
        return result;
    }
}

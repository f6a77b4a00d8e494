/*
 * For each dataset of the copy scheme, builds a map from condition type to dimension number to
 * members. Version goes to SRC and TAR from the scheme's two versions, and so does AuditTrail when
 * source trails are given. A dimension with conditions takes the members of those conditions, and
 * any other dimension takes every member of the dataset's view. A second pass then widens or
 * narrows only the NORMAL sets. The members helpers look numbers up in view 0 and drop those not
 * found.
 */
package kd.epm.eb.formplugin.versioncopy;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.versioncopy.VersionCopySchemeExecuteEntity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;

/**
 * The members a version copy covers in each dataset of its business model.
 */
public class VersionCopyApiUtils {
    private static final String VERSION = SysDimensionEnum.Version.getNumber();
    private static final String TRAIL = SysDimensionEnum.AuditTrail.getNumber();
    private static final String ACCOUNT = SysDimensionEnum.Account.getNumber();

    /**
     * Per dataset id, per condition type, dimension number to members. NORMAL holds the range of each dimension
     * of the dataset: its conditions' members, or every member of the view its business model reads it in
     * (Account: only those of the dataset). SRC and TAR hold the source and target version and trails and the
     * two sides of each variation. withParent adds the ancestors of the NORMAL members, onlyLeaf keeps their
     * leaves, dimNumbers (when given) limits the dimensions.
     */
    public static Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> getDatasetDimAndMem(IModelCacheHelper cache,
            VersionCopySchemeExecuteEntity entity, boolean withParent, boolean onlyLeaf, Collection<String> dimNumbers) {
        // Keeps the datasets in the scheme's order.
        Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> result = new LinkedHashMap<>();
        for (Dataset dataset : entity.getDateSetList()) {
            // Every type starts with an empty map, so allMap.get(type) is never null, here or in
            // checkDataSetAccountIsNull.
            Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap = new EnumMap<>(CopyConditionTypeEnum.class);
            for (CopyConditionTypeEnum type : CopyConditionTypeEnum.values()) {
                allMap.put(type, new HashMap<>());
            }
            // Maps each dimension number to the view the dataset is read in. A dimension missing
            // from it passes a null view to getMembers below.
            Map<String, Long> views = cache.getViewsByDataSet(dataset.getId());
            for (Dimension dim : cache.getDimensionList(dataset.getId())) {
                String number = dim.getNumber();
                if (dimNumbers != null && !dimNumbers.contains(number)) {
                    continue;
                }
                // Version always goes to SRC and TAR, even when it has conditions, and never to
                // NORMAL.
                if (VERSION.equals(number)) {
                    allMap.get(CopyConditionTypeEnum.SRC).put(number, members(cache, number, entity.getVersion_1()));
                    allMap.get(CopyConditionTypeEnum.TAR).put(number, members(cache, number, entity.getVersion_2()));
                    continue;
                }
                // Without source trails, AuditTrail falls through to its conditions or its full
                // view like any other dimension. Each source trail's target is expected at the
                // same position in getTrial_2.
                if (TRAIL.equals(number) && !entity.getTrial_1().isEmpty()) {
                    allMap.get(CopyConditionTypeEnum.SRC).put(number, members(cache, number, entity.getTrial_1()));
                    allMap.get(CopyConditionTypeEnum.TAR).put(number, members(cache, number, entity.getTrial_2()));
                    continue;
                }
                boolean conditioned = false;
                for (VersionCopyConditionDto dto : entity.getVersionCopyConditionDtoList()) {
                    if (!number.equals(dto.getDimNumber())) {
                        continue;
                    }
                    conditioned = true;
                    // Conditions that are not variations feed NORMAL. Variations feed the type
                    // named by their code, such as SRC or TAR. Several conditions on one dimension
                    // and type merge into one set.
                    CopyConditionTypeEnum type = dto.isVariation() ? CopyConditionTypeEnum.getByCode(dto.getType())
                            : CopyConditionTypeEnum.NORMAL;
                    Set<Member> members = allMap.get(type).computeIfAbsent(number, k -> new LinkedHashSet<>());
                    for (MemberCondition condition : dto.getConditions()) {
                        // The range must be numeric text, since parseInt throws on anything else.
                        members.addAll(cache.getMember(number, dto.getViewId(), condition.getNumber(),
                                Integer.parseInt(condition.getRange())));
                    }
                }
                // A dimension with only variation conditions counts as conditioned, so it gets no
                // NORMAL entry at all.
                if (!conditioned) {
                    allMap.get(CopyConditionTypeEnum.NORMAL).put(number, new LinkedHashSet<>(cache.getMembers(views.get(number), number)));
                }
            }
            for (Map.Entry<String, Set<Member>> entry : allMap.get(CopyConditionTypeEnum.NORMAL).entrySet()) {
                Set<Member> members = entry.getValue();
                if (withParent) {
                    // Iterates over a copy, because the set grows inside the loop.
                    for (Member member : members.toArray(new Member[0])) {
                        // Walks up to the root; ancestors shared by several members are kept once
                        // by the set.
                        for (Member parent = member.getParent(); parent != null; parent = parent.getParent()) {
                            members.add(parent);
                        }
                    }
                }
                // Runs after the ancestors are added, so with both flags set the non-leaf
                // ancestors are removed again and only leaves remain.
                if (onlyLeaf) {
                    members.removeIf(m -> !m.isLeaf());
                }
                // Drops Account members tied to another dataset; members with no dataset id stay.
                if (ACCOUNT.equals(entry.getKey())) {
                    members.removeIf(m -> m.getDatasetId() != null && !m.getDatasetId().equals(dataset.getId()));
                }
            }
            result.put(dataset.getId(), allMap);
        }
        return result;
    }

    /** True when the dataset's range has no Account member, neither in its conditions nor as a variation. */
    public static boolean checkDataSetAccountIsNull(Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap) {
        // TAR is not consulted. A missing entry counts as empty.
        return CollectionUtils.isEmpty(allMap.get(CopyConditionTypeEnum.NORMAL).get(ACCOUNT))
                && CollectionUtils.isEmpty(allMap.get(CopyConditionTypeEnum.SRC).get(ACCOUNT));
    }

    private static Set<Member> members(IModelCacheHelper cache, String dimNumber, String number) {
        return members(cache, dimNumber, Collections.singletonList(number));
    }

    private static Set<Member> members(IModelCacheHelper cache, String dimNumber, List<String> numbers) {
        Set<Member> members = new LinkedHashSet<>();
        for (String number : numbers) {
            Member member = cache.getMember(dimNumber, 0L, number);
            if (member != null) {
                members.add(member);
            }
        }
        return members;
    }
}

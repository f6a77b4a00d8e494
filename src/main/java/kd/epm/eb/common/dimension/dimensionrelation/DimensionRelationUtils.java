package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimRelDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The rules of the dimension relation schemes. A relation row holds, for each dimension of its scheme, a member id, or
 * the id of a value of the custom property that the dimension's entry is bound to; the API names such a value by its
 * number where it names a member.
 */
public class DimensionRelationUtils {

    /** The scheme's dimension numbers in entry order: the head of its relation rows. */
    public static List<String> getHeadKeys(String relationId) {
        return DimRelDao.getInstance().getRelation(Long.valueOf(relationId)).getEntries().stream()
                .map(DimRelation.Entry::getDimNumber).collect(Collectors.toList());
    }

    /** Dimension number to the number of the custom property its entry is bound to, for the bound entries. */
    public static Map<String, String> getRelationProperties(String relationId) {
        DimRelation relation = DimRelDao.getInstance().getRelation(Long.valueOf(relationId));
        MemberPropCache props = MemberPropCacheService.getOrCreate(relation.getModelId());
        Map<String, String> properties = new HashMap<>();
        for (DimRelation.Entry entry : relation.getEntries()) {
            if (entry.getPropertyId() > 0L) {
                properties.put(entry.getDimNumber(), props.getProperty(entry.getDimNumber(), entry.getPropertyId()).getNumber());
            }
        }
        return properties;
    }

    /** The relation rows of each scheme, by scheme id: each row the ids of its columns in entry order, joined by ','. */
    public static Map<String, Set<String>> getRelationMap(Long modelId, Long busModelId, List<Long> relationIds) {
        Map<String, Set<String>> relMap = new HashMap<>();
        for (Long relationId : relationIds) {
            Set<String> rows = new LinkedHashSet<>();
            DimRelDao dao = DimRelDao.getInstance();
            for (List<Long> row : dao.getRows(dao.getRelation(relationId))) {
                rows.add(row.stream().map(String::valueOf).collect(Collectors.joining(",")));
            }
            relMap.put(String.valueOf(relationId), rows);
        }
        return relMap;
    }

    /**
     * The numbers of the members of dimNumber that every scheme holding that dimension allows: those in the rows whose
     * columns before it hold the members given for their dimensions (for BudgetPeriod with none given: the period).
     * A dimension with nothing given does not narrow; a number that names nothing in the business model's views
     * allows no row, and a member outside them is left out.
     */
    public static Set<String> getRelationMemNum(IModelCacheHelper cache, Long busModelId, String dimNumber, Long periodId,
                                                Map<String, String> preDimMap, Map<String, Set<String>> relMap,
                                                List<Long> relationIds) {
        Set<String> allowed = null;
        for (Long relationId : relationIds) {
            DimRelation relation = DimRelDao.getInstance().getRelation(relationId);
            int target = relation.indexOf(dimNumber);
            if (target < 0) {
                continue;
            }
            MemberPropCache props = MemberPropCacheService.getOrCreate(relation.getModelId());
            String[] wanted = new String[target];
            for (int i = 0; i < target; i++) {
                DimRelation.Entry entry = relation.getEntries().get(i);
                String number = preDimMap.get(entry.getDimNumber());
                if (number != null) {
                    Long id = getId(cache, props, busModelId, entry, number);
                    wanted[i] = id == null ? "" : id.toString();
                } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(entry.getDimNumber()) && periodId != 0L) {
                    wanted[i] = periodId.toString();
                }
            }
            Set<String> numbers = new LinkedHashSet<>();
            for (String row : relMap.getOrDefault(String.valueOf(relationId), Collections.emptySet())) {
                String[] ids = row.split(",");
                if (matches(ids, wanted)) {
                    String number = getNumber(cache, props, busModelId, relation.getEntries().get(target), Long.valueOf(ids[target]));
                    if (number != null) {
                        numbers.add(number);
                    }
                }
            }
            if (allowed == null) {
                allowed = numbers;
            } else {
                allowed.retainAll(numbers);
            }
        }
        return allowed == null ? new LinkedHashSet<>() : allowed;
    }

    private static boolean matches(String[] ids, String[] wanted) {
        for (int i = 0; i < wanted.length; i++) {
            if (wanted[i] != null && !wanted[i].equals(ids[i])) {
                return false;
            }
        }
        return true;
    }

    /** The id a column of the entry holds for that member (or property value) number, null when it names nothing. */
    private static Long getId(IModelCacheHelper cache, MemberPropCache props, Long busModelId, DimRelation.Entry entry,
                              String number) {
        if (entry.getPropertyId() > 0L) {
            String property = props.getProperty(entry.getDimNumber(), entry.getPropertyId()).getNumber();
            CustomPropertyValue value = props.getPropertyValue(entry.getDimNumber(), property, number);
            return value == null ? null : value.getId();
        }
        Member member = cache.getMemberByAnyView(busModelId, entry.getDimNumber(), number);
        return member == null ? null : member.getId();
    }

    private static String getNumber(IModelCacheHelper cache, MemberPropCache props, Long busModelId,
                                    DimRelation.Entry entry, Long id) {
        if (entry.getPropertyId() > 0L) {
            return props.getProperty(entry.getDimNumber(), entry.getPropertyId()).getValues().stream()
                    .filter(v -> v.getId().equals(id)).map(CustomPropertyValue::getNumber).findFirst().orElse(null);
        }
        Member member = cache.getMemberByAnyView(busModelId, entry.getDimNumber(), id);
        return member == null ? null : member.getNumber();
    }
}

/*
 * Validates the head against the scheme and maps each column to the position of its dimension in
 * the scheme's entries. Each data row is then resolved into member or property value ids in scheme
 * order. Rows with a wrong column count or an unresolved value become error marks keyed by their
 * index in dataList. Resolved rows that are new to the scheme and to this call are written in one
 * addRows call, and the result's count reports how many there were.
 */
package kd.epm.eb.business.dimRelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelation;
import kd.epm.eb.common.dimension.dimensionrelation.dao.DimRelDao;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.ErrorMark;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteParam;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteResult;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * Writes relation rows of a scheme: each data row gives, column by column of the head, a member number of that
 * dimension (a property value number where the dimension is bound to a property). A row that does not resolve is
 * refused with an error mark; a row the scheme holds already is not written again.
 */
public class DimRelationWriter {

    public static RelationWriteResult execute(RelationWriteParam param) {
        DimRelation relation = param.getDimRelation();
        List<String> head = param.getHead();
        List<String[]> dataList = param.getDataList();
        int first = 0;
        // When the data's first row repeats the head, it must equal the head exactly and in order,
        // and it is skipped. Error marks still use indices into dataList, so they count that row.
        if (param.isCheckHeadOnDataList()) {
            if (!Arrays.asList(dataList.get(0)).equals(head)) {
                throw new KDBizException(ResManager.loadKDString("表头与维度关系方案的维度不一致。", "DimRelationWriter_0", "epm-eb-business"));
            }
            first = 1;
        }
        // the position of each column's dimension in the scheme's entries
        int[] positions = new int[head.size()];
        for (int c = 0; c < positions.length; c++) {
            // A column whose dimension is not in the scheme, or one that repeats an earlier column
            // (indexOf finds the first occurrence), stops the whole write.
            positions[c] = relation.indexOf(head.get(c));
            if (positions[c] < 0 || head.indexOf(head.get(c)) != c) {
                throw new KDBizException(ResManager.loadResFormat("维度%1不在维度关系方案中或重复。", "DimRelationWriter_1", "epm-eb-business", head.get(c)));
            }
        }
        // Together with the distinct check, equal sizes mean the head names every scheme dimension
        // exactly once; a scheme of [Entity, Account] accepts the head [Account, Entity].
        if (positions.length != relation.getEntries().size()) {
            throw new KDBizException(ResManager.loadKDString("表头与维度关系方案的维度不一致。", "DimRelationWriter_0", "epm-eb-business"));
        }
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(param.getModelId());
        MemberPropCache props = MemberPropCacheService.getOrCreate(param.getModelId());
        Map<String, String> properties = param.getPropertyMap();
        RelationWriteResult result = new RelationWriteResult();
        // Existing rows seed the set, so a row already in the scheme or seen earlier in this call
        // is quietly not added again. List equality compares the ids element by element.
        Set<List<Long>> rows = new HashSet<>(DimRelDao.getInstance().getRows(relation));
        List<List<Long>> added = new ArrayList<>();
        for (int r = first; r < dataList.size(); r++) {
            String[] data = dataList.get(r);
            if (data.length != head.size()) {
                result.getErrorMarkList().add(new ErrorMark(r, ResManager.loadKDString("列数与表头不一致。", "DimRelationWriter_2", "epm-eb-business")));
                continue;
            }
            Long[] ids = new Long[head.size()];
            String missing = null;
            // Resolution stops at the first value that is not found, and that message becomes the
            // row's only error mark.
            for (int c = 0; c < data.length && missing == null; c++) {
                String dimNumber = head.get(c);
                String property = properties == null ? null : properties.get(dimNumber);
                Long id;
                // A dimension bound to a property in the property map takes property value ids
                // instead of member ids.
                if (property != null) {
                    CustomPropertyValue value = props.getPropertyValue(dimNumber, property, data[c]);
                    id = value == null ? null : value.getId();
                } else {
                    Member member = cache.getMemberByAnyView(dimNumber, data[c]);
                    id = member == null ? null : member.getId();
                }
                if (id == null) {
                    missing = ResManager.loadResFormat("维度%1的成员%2不存在。", "DimRelationWriter_3", "epm-eb-business", dimNumber, data[c]);
                }
                // Writing at positions[c] stores ids in scheme order: with a head of [Account,
                // Entity] and a scheme of [Entity, Account], the Entity id goes first.
                ids[positions[c]] = id;
            }
            if (missing != null) {
                result.getErrorMarkList().add(new ErrorMark(r, missing));
            } else if (rows.add(Arrays.asList(ids))) {
                added.add(Arrays.asList(ids));
            }
        }
        if (!added.isEmpty()) {
            DimRelDao.getInstance().addRows(relation, added);
        }
        // The count covers new rows only; duplicates and rows with errors are left out.
        result.setCount(added.size());
        return result;
    }
}

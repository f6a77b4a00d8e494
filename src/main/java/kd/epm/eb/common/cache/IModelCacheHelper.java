package kd.epm.eb.common.cache;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;

/**
 * The cache of one model: its dimensions with their members and views, its datasets and business models.
 * A view id of null or 0 means a dimension's own member tree; lookups give null when nothing is found.
 */
public interface IModelCacheHelper {

    Model getModelobj();

    Dimension getDimension(String dimNumber);

    Dimension getDimension(Long dimensionId);

    /** The model's dimensions in their order. */
    List<Dimension> getDimensionList();

    /** The dimensions of a dataset, in the model's order. */
    List<Dimension> getDimensionList(Long datasetId);

    /** The dimensions of the datasets of a business model, in the model's order. */
    List<Dimension> getDimensionListByBusModel(Long bizModelId);

    Map<String, Dimension> getDimensionMap();

    Map<String, Dimension> getDimensionMap(Long datasetId);

    Member getMember(String dimNumber, Long viewId, String memberNumber);

    Member getMember(String dimNumber, Long viewId, Long memberId);

    /** The member and its relatives in the range of that RangeEnum index. */
    List<Member> getMember(String dimNumber, Long viewId, String memberNumber, int range);

    /** The member in the dimension's tree, else in any of its views. */
    Member getMemberByAnyView(String dimNumber, String memberNumber);

    /** The member in any view the business model reads the dimension in (its tree when there is none). */
    Member getMemberByAnyView(Long bizModelId, String dimNumber, String memberNumber);

    Member getMemberByAnyView(Long bizModelId, String dimNumber, Long memberId);

    Member getRootMember(String dimNumber, Long viewId);

    /** The members of a view (or of the dimension's tree) in tree order. */
    List<Member> getMembers(Long viewId, String dimNumber);

    /** Dimension number to the default view the business model reads it in. */
    Map<String, Long> getViewsByBusModel(Long bizModelId);

    Map<String, Long> getViewsByDataSet(Long datasetId);

    Long getViewByBusModelAndDimNumber(Long bizModelId, String dimNumber);

    /** The views (the view group) the business model reads the dimension in. */
    List<Long> getViewGroupViewsByBusModelAndDimNumber(Long bizModelId, String dimNumber);

    Map<String, List<Long>> getViewGroupViewsByDataSet(Long datasetId);

    Long getBusModelByDataSet(Long datasetId);
}

/*
 * Declares light-analysis queries, each taking a parameter map and returning a String, for
 * databases, cubes, dimensions and measures, members, datasets and filters.
 */
package kd.epm.eb.service.analysis;

import java.util.Map;

/**
 * 轻分析服务接口
 */
public interface AnalysisService {

    String getDatabaseList(Map<String, Object> params);

    String getCubeList(Map<String, Object> params);

    String getDimensionAndMeasureList(Map<String, Object> params);

    String getDimensionMemberList(Map<String, Object> params);

    String getDataSet(Map<String, Object> params);

    String getDimensionFilterText(Map<String, Object> params);

    /**
     * Takes the filter-member query's parameters one by one, with page and size for paging,
     * instead of a map.
     */
    String getDimensionFilterMembers(String lastUpdateVersion, String userId, String cubeId, String dimensionId,
                                     int page, int size, String selected);

    String getDimensionFilterMembers(Map<String, Object> params);
}

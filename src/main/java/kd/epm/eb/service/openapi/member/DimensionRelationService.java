package kd.epm.eb.service.openapi.member;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Dimension relation schemes of a model and their relation rows, for callers outside the product.
 */
public interface DimensionRelationService {

    List<Map<String, Object>> queryRelation(Map<String, Object> params);

    Set<String> queryMember(Map<String, Object> params);

    String writeMember(Map<String, Object> params);

    int deleteMemberRelation(Map<String, Object> params);
}

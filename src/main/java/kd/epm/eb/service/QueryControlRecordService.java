package kd.epm.eb.service;

import java.util.Map;

/**
 * The control-record query of a model and business model, as JSON; a wrong query gives its message instead.
 */
public interface QueryControlRecordService {

    String queryBgControlRecord(Map<String, Object> valueList, Long modelId, Long bussinessModeId);

    String queryBgControlRecord(Map<String, Object> valueList, Long modelId, Long bussinessModeId, Integer pageNum, Integer pageSize);
}

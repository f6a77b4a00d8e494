package kd.epm.eb.service.versioncopy;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * Version copy: submit a copy of budget data from one version to another, run in the background, and poll its
 * progress by the record id the submit returns.
 */
public interface VersionCopyApiService {

    ApiResult getVersionExecuteProgressV1(Map<String, Object> params);

    ApiResult getVersionExecuteProgress(String modelNumber, String recordId);

    ApiResult copyExecuteV1(Map<String, Object> params);

    ApiResult copyExecute(VersionCopyExecuteRequestEntry requestEntry);
}

/*
 * Shared helpers for analysis services that answer with a JSON map. getDefaultReturnData starts
 * each map with a last-update version. The verify methods check an id argument first for presence
 * and then for a matching row, and on failure they write an error code and message through
 * dealExceptionInfo, as dealException does. getJSONData serializes the finished map. The verify
 * methods return false after writing the error, and the caller decides whether to stop.
 */
package kd.epm.eb.service.analysis;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 轻分析服务接口
 */
public abstract class AbstractAnalysisServiceImpl {

    private static final Log log = LogFactory.getLog(AbstractAnalysisServiceImpl.class);



    /**
     * Without a caller-supplied version, the wall-clock time in milliseconds is used as the version,
     * so versions compare across nodes and restarts. LinkedHashMap keeps this key first in the JSON.
     */
    protected Map<String, Object> getDefaultReturnData(String lastUpdateVersion) {
        if(StringUtils.isEmpty(lastUpdateVersion)) {
            lastUpdateVersion = String.valueOf(System.currentTimeMillis());
        }
        Map<String, Object> returnData = new LinkedHashMap<>();
        returnData.put(AnalysisConstant.LAST_UPDATE_VERSION_KEY, lastUpdateVersion);
        return returnData;
    }

    /**
     * Serializes through SerializationUtils. Key order follows the map, so a map from
     * getDefaultReturnData keeps the version first.
     */
    protected String getJSONData(Map<String, Object> returnData) {
        return SerializationUtils.toJsonString(returnData);
    }

    /**
     * Builds a fresh response for an exception: a new time-based version, code SE0001, and a
     * localized message that embeds ex.getMessage(), or an empty string when the message is null.
     */
    protected String dealException(Exception ex) {
        Map<String, Object> returnData = getDefaultReturnData(null);
        dealException(ex, returnData);
        return getJSONData(returnData);
    }
    protected void dealException(Exception ex, Map<String, Object> returnData) {
        log.error("AnalysisServiceImpl-error:", CommonServiceHelper.getStackTraceStr(ex));
        dealExceptionInfo(returnData, AnalysisExceptionCode.SERVICE_ERROR, ResManager.loadResFormat(
                "轻分析服务接口错误(%1)，请检查。", "AbstractAnalysisServiceImpl_0", "epm-eb-mservice",
                ex.getMessage() != null ? ex.getMessage() : ""));
    }
    /**
     * Writes nothing unless the map, code and message are all present, so a response never carries
     * a code without a message or a message without a code.
     */
    protected void dealExceptionInfo(Map<String, Object> returnData, String errorCode, String errorInfo) {
        if(returnData == null || StringUtils.isEmpty(errorCode) || StringUtils.isEmpty(errorInfo)) {
            return;
        }
        returnData.put(AnalysisConstant.ERROR_CODE_KEY, errorCode);
        returnData.put(AnalysisConstant.ERROR_KEY, errorInfo);
    }


    /**
     * The checks run in order, and the existence query is skipped once the id is empty, so
     * IDUtils.toLong never sees an empty id. An empty id gives SE1001, and an id with no row in
     * bos_user gives SE1002. Each failing path overwrites the SE0001 default in errCode.
     */
    protected boolean verifyUserId(String userId, Map<String, Object> returnData) {
        StringBuilder errMsg = new StringBuilder();
        String errCode = AnalysisExceptionCode.SERVICE_ERROR;
        //1.用户id非空
        if (StringUtils.isEmpty(userId)) {
            errMsg.append(
                ResManager.loadKDString("用户id参数不能为空，请检查。", "AbstractAnalysisServiceImpl_12", "epm-eb-mservice"));
            errCode = AnalysisExceptionCode.SERVICE_USER_NULL;
        }
        //2.用户存在
        if (errMsg.length() == 0) {
            if (!QueryServiceHelper.exists("bos_user", IDUtils.toLong(userId))) {
                errMsg.append(
                    ResManager.loadKDString("不存在指定id的用户，请检查。", "AbstractAnalysisServiceImpl_13", "epm-eb-mservice"));
                errCode = AnalysisExceptionCode.SERVICE_USER_NOT_EXIST;
            }
        }
        boolean result = true;
        if (errMsg.length() > 0) {
            dealExceptionInfo(returnData, errCode, errMsg.toString());
            result = false;
        }
        return result;
    }

    /**
     * Same two-step pattern as verifyUserId, checked against epm_model through existModel: an
     * empty id gives SE2001, and no such model gives SE2002.
     */
    protected boolean verifyModelId(String modelId, Map<String, Object> returnData) {
        StringBuilder errMsg = new StringBuilder();
        String errCode = AnalysisExceptionCode.SERVICE_ERROR;
        //1.模型id非空
        if (StringUtils.isEmpty(modelId)) {
            errMsg.append(
                ResManager.loadKDString("体系id参数不能为空，请检查。", "AbstractAnalysisServiceImpl_1", "epm-eb-mservice"));
            errCode = AnalysisExceptionCode.SERVICE_MODEL_NULL;
        }
        //2.模型存在
        if (errMsg.length() == 0) {
            if (!existModel(modelId)) {
                errMsg.append(
                    ResManager.loadKDString("不存在指定id的预算体系，请检查。", "AbstractAnalysisServiceImpl_2",
                        "epm-eb-mservice"));
                errCode = AnalysisExceptionCode.SERVICE_MODEL_NOT_EXIST;
            }
        }
        boolean result = true;
        if (errMsg.length() > 0) {
            dealExceptionInfo(returnData, errCode, errMsg.toString());
            result = false;
        }
        return result;
    }

    /**
     * Returns false for an empty id without querying; otherwise looks the model up by primary key.
     */
    protected boolean existModel(String modelId) {
        if (StringUtils.isNotEmpty(modelId)) {
            return QueryServiceHelper.exists("epm_model",IDUtils.toLong(modelId));
        }
        return false;
    }

    /**
     * An empty argument gives SE2201. An id with no epm_dimension row gives SE2202, and the
     * supplied value is placed in the message.
     */
    protected boolean verifyDimensionId(String dimensionId, Map<String, Object> returnData) {
        StringBuilder errMsg = new StringBuilder();
        String errCode = AnalysisExceptionCode.SERVICE_ERROR;
        //1.维度id非空
        if (StringUtils.isEmpty(dimensionId)) {
            errMsg.append(
                ResManager.loadKDString("维度参数不能为空，请检查。", "AbstractAnalysisServiceImpl_4", "epm-eb-mservice"));
            errCode = AnalysisExceptionCode.SERVICE_DIMENSION_NULL;
        }
        //2.维度存在
        if (errMsg.length() == 0) {
            Long _dimensionId=IDUtils.toLong(dimensionId);
            if (!QueryServiceHelper.exists("epm_dimension",_dimensionId)) {
                errMsg.append(ResManager.loadResFormat("不存在指定参数(%1)的预算维度，请检查。",
                        "AbstractAnalysisServiceImpl_5", "epm-eb-mservice", dimensionId));
                errCode = AnalysisExceptionCode.SERVICE_DIMENSION_NOT_EXIST;
            }
        }
        boolean result = true;
        if (errMsg.length() > 0) {
            dealExceptionInfo(returnData, errCode, errMsg.toString());
            result = false;
        }
        return result;
    }

    /**
     * Both failure cases share one message text and differ only in code: SE2101 when the id is
     * empty, SE2102 when no eb_dataset row has that id.
     */
    protected boolean verifyDatasetId(String datasetId, Map<String, Object> returnData) {
        StringBuilder errMsg = new StringBuilder();
        String errCode = AnalysisExceptionCode.SERVICE_ERROR;
        //1.数据集id非空
        if (StringUtils.isEmpty(datasetId)) {
            errMsg.append(ResManager.loadKDString("不存在指定id的预算体系或者数据集，请检查。",
                    "AbstractAnalysisServiceImpl_3", "epm-eb-mservice"));
            errCode = AnalysisExceptionCode.SERVICE_DATASET_NULL;
        }
        //2.数据集存在
        if (errMsg.length() == 0) {
            Long _datasetId = IDUtils.toLong(datasetId);
            if (!QueryServiceHelper.exists("eb_dataset", _datasetId)) {
                errMsg.append(ResManager.loadKDString("不存在指定id的预算体系或者数据集，请检查。",
                        "AbstractAnalysisServiceImpl_3", "epm-eb-mservice"));
                errCode = AnalysisExceptionCode.SERVICE_DATASET_NOT_EXIST;
            }
        }
        boolean result = true;
        if (errMsg.length() > 0) {
            dealExceptionInfo(returnData, errCode, errMsg.toString());
            result = false;
        }
        return result;
    }

    /**
     * Query-only counterpart of the dataset check in verifyDatasetId; it writes no error, and an
     * empty id returns false.
     */
    protected boolean existDataset(String datasetId) {
        if (StringUtils.isNotEmpty(datasetId)) {
            return QueryServiceHelper.exists("eb_dataset", IDUtils.toLong(datasetId));
        }
        return false;
    }

}

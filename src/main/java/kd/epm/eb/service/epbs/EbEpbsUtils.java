/*
 * Holds static helpers for the integration service. It provides argument checks that throw
 * KDBizException with localized messages, existence checks for models and datasets done through
 * QueryServiceHelper, lookups that turn external codes into ids, and a builder for failure results
 * from a throwable. The checks keep no state, and each one either returns or throws.
 * DIEbSpiServiceImpl calls checkNullOrZero before checkModelIdLong and checkDataSetIdLong, so a
 * null or zero id is rejected before any query runs.
 */
package kd.epm.eb.service.epbs;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.ThrowableUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;

import org.apache.commons.lang3.StringUtils;

public class EbEpbsUtils {
    private static final Log log = LogFactory.getLog(EbEpbsUtils.class);
    /**
     * The prefix is the class's simple name, and every error log line from getErrorResult starts
     * with it.
     */
    public static final String LOG_PREFIX = EbEpbsUtils.class.getSimpleName();

    public static <T> EpbsOperationResult<T> getErrorResult(Throwable throwable) {
        return getErrorResult(null, throwable);
    }

    /**
     * Logs the throwable with the prefix, and appends signString directly when it is not blank,
     * e.g. "EbEpbsUtils" + "checkData" gives "EbEpbsUtilscheckData". It then returns a failed
     * result whose message holds the throwable's message and the current request's trace id, which
     * lets the logged stack trace be located.
     */
    public static <T> EpbsOperationResult<T> getErrorResult(String signString, Throwable throwable) {
        if (StringUtils.isBlank(signString)) {
            log.error(LOG_PREFIX, throwable);
        } else {
            log.error(LOG_PREFIX + signString, throwable);
        }
        return new EpbsOperationResult(false, ResManager.loadResFormat("调用接口出现异常：%1，请根据traceid:%2查询详细原因。", "EbEpbsUtils_0",
                "epm-eb-mservice", ThrowableUtils.getMessageString(throwable), RequestContext.get().getTraceId()));
    }

    /**
     * 校验体系是否存在
     */
    public static void checkModelIdLong(Long modelIdLong) {
        // Existence is tested by id alone; no other field of the model is checked.
        if (!QueryServiceHelper.exists("epm_model", new QFilter("id", "=", modelIdLong).toArray())) {
            throw new KDBizException(ResManager.loadResFormat("体系不存在：%1，请检查。", "EbEpbsUtils_1", "epm-eb-mservice", modelIdLong));
        }
    }

    /**
     * 校验数据集是否存在
     */
    public static void checkDataSetIdLong(Long modelIdLong, Long dataSetIdLong) {
        // The dataset number is discarded here. The call is made only for the exceptions it
        // throws.
        getDataSetNumberString(modelIdLong, dataSetIdLong);
    }


    /**
     * Returns the dataset's number after confirming that the dataset exists and belongs to the
     * given model.
     */
    public static String getDataSetNumberString(Long modelIdLong, Long dataSetIdLong) {
        DynamicObject datasetDynamicObject = QueryServiceHelper.queryOne("eb_dataset",
                "model,number", new QFilter("id", "=", dataSetIdLong).toArray());
        if (datasetDynamicObject == null) {
            throw new KDBizException(ResManager.loadResFormat("数据集不存在：%1，请检查。", "EbEpbsUtils_3", "epm-eb-mservice", dataSetIdLong));
        }
        // A dataset that exists under a different model, or a null or zero model id, gets the same
        // "does not exist" message as a missing dataset.
        if (ObjUtils.nullOrZero(modelIdLong) || !modelIdLong.equals(datasetDynamicObject.getLong("model"))) {
            throw new KDBizException(ResManager.loadResFormat("数据集不存在：%1，请检查。", "EbEpbsUtils_3", "epm-eb-mservice", dataSetIdLong));
        }

        return datasetDynamicObject.getString("number");
    }

    public static void checkNull(Object object) {
        if (object == null) {
            throw new KDBizException(ResManager.loadKDString("参数错误，请检查。", "EbEpbsUtils_2", "epm-eb-mservice"));
        }
    }

    public static void checkNullOrZero(Long numberLong) {
        // compareTo(0L) == 0 treats only exactly zero as invalid, so negative ids pass.
        if (numberLong == null || numberLong.compareTo(0L) == 0) {
            throw new KDBizException(ResManager.loadKDString("参数错误，请检查。", "EbEpbsUtils_2", "epm-eb-mservice"));
        }
    }

    public static void checkNullOrZero(Integer numberInteger) {
        if (numberInteger == null || numberInteger.compareTo(0) == 0) {
            throw new KDBizException(ResManager.loadKDString("参数错误，请检查。", "EbEpbsUtils_2", "epm-eb-mservice"));
        }
    }

    public static void checkBlank(String string) {
        if (StringUtils.isBlank(string)) {
            throw new KDBizException(ResManager.loadKDString("参数错误，请检查。", "EbEpbsUtils_2", "epm-eb-mservice"));
        }
    }

    /**
     * 根据外部编码取预算体系
     */
    public static Long getModelIdLong(String modelShowNumberString) {
        // The model is looked up by its external show number, the value getModelInfoById returns
        // as "showNumber", not by its internal number.
        DynamicObject modeDynamicObject = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("shownumber", "=", modelShowNumberString).toArray());
        if (modeDynamicObject == null) {
            throw new KDBizException(ResManager.loadResFormat("体系不存在：%1，请检查。", "EbEpbsUtils_1", "epm-eb-mservice", modelShowNumberString));
        }
        return modeDynamicObject.getLong("id");
    }

    /**
     * 根据外部编码取预算体系下数据集Id
     */
    public static Long getDataSetLong(Long modelIdLong, String datasetNumberString) {
        // Filtering on both model and number means a dataset with the same number under another
        // model is not matched.
        DynamicObject datasetDynamicObject = QueryServiceHelper.queryOne("eb_dataset", "id",
                new QFilter("model", "=", modelIdLong).and("number", "=", datasetNumberString).toArray());
        if (datasetDynamicObject == null) {
            throw new KDBizException(ResManager.loadResFormat("数据集不存在：%1，请检查。", "EbEpbsUtils_3", "epm-eb-mservice", datasetNumberString));
        }
        return datasetDynamicObject.getLong("id");
    }

}

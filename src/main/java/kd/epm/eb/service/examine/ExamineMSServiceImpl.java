/*
 * Runs a cross-check for one model as a microservice call. It copies the trigger event, process
 * type, executor and every field of the report check range onto a new ExamineCheckAction, adds the
 * model's template id to number map and returns the report from doExamineCheck. Business
 * exceptions pass through unchanged, while any other exception is logged and replaced by a generic
 * localized KDBizException, so callers only ever see KDBizException.
 */
package kd.epm.eb.service.examine;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.examinev2.check.ExamineCheckAction;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.ReportCheckRange;

/**
 * 勾稽检查微服务
 */
public class ExamineMSServiceImpl implements ExamineMSService {

    private static final Log log = LogFactory.getLog(ExamineMSServiceImpl.class);


    /**
     * pageSize and the range's cartesian setting are handed to the action unchanged;
     * reportCheckRange must be non-null, since a null fails on its first getter and surfaces as
     * the generic failure below.
     */
    public ExamineCheckReport check(Long modelId,
                                    String triggerEventEnum,
                                    int processTypeEnum,
                                    Long executorId,
                                    ReportCheckRange reportCheckRange,
                                    List<ExamineBo> examineBoList,
                                    int pageSize) {
        try {
            ExamineCheckAction examineCheckAction = new ExamineCheckAction();

            examineCheckAction.setModelId(modelId);
            // The trigger event arrives as a string and the process type as an int index; both are
            // turned into enums here before the action uses them.
            examineCheckAction.setTargetEvent(TriggerEventEnum.getTriggerEventEnum(triggerEventEnum));
            examineCheckAction.setProcessTypeEnum(ProcessTypeEnum.getProcessTypeByIndex(processTypeEnum));
            examineCheckAction.setExecutorId(executorId);

            examineCheckAction.setDatasetId(reportCheckRange.getDatasetId());
            examineCheckAction.setCheckRangeList(reportCheckRange.getCheckRangeList());
            examineCheckAction.setTemplateId(reportCheckRange.getTemplateId());
            examineCheckAction.setReportProcessId(reportCheckRange.getReportProcessId());
            examineCheckAction.setExamineBoList(examineBoList);

            examineCheckAction.setCartesian(reportCheckRange.getCartesian());
            examineCheckAction.setPageSize(pageSize);

            examineCheckAction.setApproveBillId(reportCheckRange.getApproveBillId());

            examineCheckAction.setBizModelId(reportCheckRange.getBizModelId());
            examineCheckAction.setCurrPeriodId(reportCheckRange.getCurrPeriodId());
            // 维度关系
            examineCheckAction.setDimRelMap(reportCheckRange.getDimRelMap());
            examineCheckAction.setDimRelList(reportCheckRange.getDimRelList());
            examineCheckAction.setPageDims(reportCheckRange.getPageDims());

            // 处理模板与模板编码、Id的关系
            Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(modelId);
            // Templates are resolved per call from the model, so the action can map template ids
            // in results to their numbers.
            examineCheckAction.setTemplateIdToNumMap(templateInfoMap);
            return examineCheckAction.doExamineCheck();
        } catch (KDBizException e) {
            // Rethrown as is so the original business message reaches the caller instead of the
            // generic one.
            throw e;
        } catch (Exception e) {
            // Other exceptions are logged with their stack trace here, because the exception
            // thrown next does not carry the cause.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("勾稽检查微服务调用失败。", "ExamineMSServiceImpl_0", "epm-eb-mservice"));
        }
    }
}

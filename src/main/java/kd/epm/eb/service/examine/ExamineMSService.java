/*
 * Declares one check call that runs the cross-checks of a model over a report range and a list of
 * examines, and returns an ExamineCheckReport.
 */
package kd.epm.eb.service.examine;

import java.util.List;

import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.request.ReportCheckRange;

/**
 * The cross-check (勾稽检查) micro-service.
 */
public interface ExamineMSService {

    ExamineCheckReport check(Long modelId, String triggerEventEnum, int processTypeEnum, Long executorId,
            ReportCheckRange reportCheckRange, List<ExamineBo> examineBoList, int pageSize);
}

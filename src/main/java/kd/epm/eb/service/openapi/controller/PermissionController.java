/*
 * Exposes five POST endpoints under the "permission" mapping of the "bgbd" controller, for
 * querying, deleting and batch-saving dimension member permissions. The three map-based endpoints
 * drive their service in a fixed order: parserParam turns the raw map into the service's input,
 * executeService runs it, and getResultData reads the outcome from that same instance. The two
 * batch endpoints instead receive a typed DimPermBatchRequest and pass it to batchSaveDataPerm on
 * the manager or member implementation. Every endpoint writes begin and end markers into a
 * LogStats and logs it from a finally block, so the timing line appears whether the call succeeds
 * or fails.
 */
package kd.epm.eb.service.openapi.controller;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.common.permission.DimPermBatchRequest;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.service.member.DimMemberPermDelService;
import kd.epm.eb.service.member.DimMemberPermQueryService;
import kd.epm.eb.service.member.DimMemberPermRecordQueryService;
import kd.epm.eb.service.perm.ManagerPermBatchServiceImpl;
import kd.epm.eb.service.perm.MemberPermBatchServiceImpl;

@ApiController(value="bgbd", desc="")
@ApiMapping("permission")
public class PermissionController implements Serializable {
    private static final Log log = LogFactory.getLog(PermissionController.class);

    @ApiPostMapping(value="/queryMemberPerm", desc="queryMemberPerm")
    public CustomApiResult<List<Map<String, Object>>> queryMemberPerm(@ApiParam("queryMemberPermParam") Map<String, Object> params) {
        // The LogStats is created before the try block, so the finally block can append its end
        // marker even if building the service throws.
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-queryMemberPerm.");
        // The result is declared with the raw type so that both success and fail results can be
        // assigned and then returned as the parameterized return type.
        CustomApiResult rst;
        try {
            DimMemberPermQueryService service = new DimMemberPermQueryService();
            // The output of parserParam feeds executeService, and getResultData reads what
            // executeService left on the same object, so one instance must serve all three calls
            // in this order.
            service.executeService(service.parserParam(params));
            rst = CustomApiResult.success(service.getResultData());
        }
        catch (Exception ex) {
            log.error("queryMemberPerm failed", ex);
            rst = CustomApiResult.fail("queryMemberPerm-error", ex.getMessage());
            // Returning from inside the catch block still runs the finally block first, so the end
            // marker and timing line are logged for failed calls too.
            return rst;
        }
        finally {
            stats.addInfo("end-queryMemberPerm.");
            log.info(stats.toString());
        }
        return rst;
    }

    @ApiPostMapping(value="/queryMemberPermRecord", desc="queryMemberPermRecord")
    public CustomApiResult<List<Map<String, Object>>> queryMemberPermRecord(@ApiParam("queryMemberPermRecordParam") Map<String, Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-queryMemberPermRecord.");
        CustomApiResult rst;
        try {
            DimMemberPermRecordQueryService service = new DimMemberPermRecordQueryService();
            // Uses the same parse, execute and read sequence as queryMemberPerm, on the
            // record-query service.
            service.executeService(service.parserParam(params));
            rst = CustomApiResult.success(service.getResultData());
        }
        catch (Exception ex) {
            log.error("queryMemberPermRecord failed", ex);
            rst = CustomApiResult.fail("queryMemberPermRecord-error", ex.getMessage());
            return rst;
        }
        finally {
            stats.addInfo("end-queryMemberPermRecordPerm.");
            log.info(stats.toString());
        }
        return rst;
    }

    @ApiPostMapping(value="/deleteMemberPerm", desc="deleteMemberPerm")
    public CustomApiResult<Map<String, Object>> deleteMemberPerm(@ApiParam("deleteMemberPermParam") Map<String, Object> params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-deleteMemberPerm.");
        CustomApiResult rst;
        try {
            DimMemberPermDelService service = new DimMemberPermDelService();
            // Deletion follows the same three-step protocol; its result data is returned as a map
            // instead of a list.
            service.executeService(service.parserParam(params));
            rst = CustomApiResult.success(service.getResultData());
        }
        catch (Exception ex) {
            log.error("deleteMemberPerm failed", ex);
            rst = CustomApiResult.fail("deleteMemberPerm-error", ex.getMessage());
            return rst;
        }
        finally {
            stats.addInfo("end-deleteMemberPerm.");
            log.info(stats.toString());
        }
        return rst;
    }

    @ApiPostMapping(value="/managerPermBatchSaveDataPerm", desc="managerPermBatchSaveDataPerm")
    public CustomApiResult<Map<String, Object>> managerPermBatchSaveDataPerm(@ApiParam("managerPermBatchSaveDataPermParam") DimPermBatchRequest params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-managerPermBatchSaveDataPerm");
        CustomApiResult rps;
        try {
            // The framework binds the typed request directly from the named parameter, so no
            // parserParam step is needed before batchSaveDataPerm.
            rps = CustomApiResult.success(new ManagerPermBatchServiceImpl().batchSaveDataPerm(params));
        }
        catch (Exception ex) {
            log.error("managerPermBatchSaveDataPerm failed", ex);
            rps = CustomApiResult.fail("managerPermBatchSaveDataPerm-error", ex.getMessage());
            return rps;
        }
        finally {
            stats.addInfo("end-managerPermBatchSaveDataPerm.");
            log.info(stats.toString());
        }
        return rps;
    }

    @ApiPostMapping(value="/memberPermBatchSaveDataPerm", desc="memberPermBatchSaveDataPerm")
    public CustomApiResult<Map<String, Object>> memberPermBatchSaveDataPerm(@ApiParam("memberPermBatchSaveDataPermParam") DimPermBatchRequest params) {
        LogStats stats = new LogStats("budget-api-log:");
        stats.addInfo("begin-memberPermBatchSaveDataPerm");
        CustomApiResult rps;
        try {
            // This differs from the manager endpoint only in the implementation class that saves
            // the permissions.
            rps = CustomApiResult.success(new MemberPermBatchServiceImpl().batchSaveDataPerm(params));
        }
        catch (Exception ex) {
            log.error("memberPermBatchSaveDataPerm failed", ex);
            rps = CustomApiResult.fail("memberPermBatchSaveDataPerm-error", ex.getMessage());
            return rps;
        }
        finally {
            stats.addInfo("end-memberPermBatchSaveDataPerm.");
            log.info(stats.toString());
        }
        return rps;
    }
}

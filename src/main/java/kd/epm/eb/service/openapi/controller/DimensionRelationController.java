/*
 * Exposes four POST endpoints under the "relation" mapping of the "bgmd" open API controller. Each
 * endpoint hands its raw parameter map to a new DimensionRelationServiceImpl and wraps the
 * returned value in CustomApiResult.success. Any Exception thrown by the service becomes a fail
 * result carrying an endpoint-specific code and the exception message, so it does not propagate to
 * the caller. No state is shared between requests.
 */
package kd.epm.eb.service.openapi.controller;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.eb.service.openapi.impl.DimensionRelationServiceImpl;

@ApiController(value="bgmd", desc="")
@ApiMapping("relation")
public class DimensionRelationController {
    private static final Log log = LogFactory.getLog(DimensionRelationController.class);

    @ApiPostMapping(value="/queryRelation", desc="queryRelation")
    public CustomApiResult<Object> queryRelation(@ApiParam("queryParam") Map<String, Object> params) {
        CustomApiResult<Object> rst;
        try {
            // A new service instance is built on every call, so nothing carries over from one
            // request to the next.
            DimensionRelationServiceImpl dimensionService = new DimensionRelationServiceImpl();
            rst = CustomApiResult.success(dimensionService.queryRelation(params));
        }
        catch (Exception ex) {
            // Failures here use the same "query-error" code as queryMember, so clients tell the
            // two apart only by the endpoint they called.
            rst = CustomApiResult.fail("query-error", ex.getMessage());
        }
        return rst;
    }

    @ApiPostMapping(value="/queryMember", desc="queryMember")
    public CustomApiResult<Object> queryMember(@ApiParam("queryParam") Map<String, Object> params) {
        CustomApiResult<Object> rst;
        try {
            DimensionRelationServiceImpl dimensionService = new DimensionRelationServiceImpl();
            rst = CustomApiResult.success(dimensionService.queryMember(params));
        }
        catch (Exception ex) {
            rst = CustomApiResult.fail("query-error", ex.getMessage());
        }
        return rst;
    }

    @ApiPostMapping(value="/writeMember", desc="writeMember")
    public CustomApiResult<Object> writeMember(@ApiParam("writeParam") Map<String, Object> params) {
        CustomApiResult<Object> rst;
        try {
            DimensionRelationServiceImpl dimensionService = new DimensionRelationServiceImpl();
            rst = CustomApiResult.success(dimensionService.writeMember(params));
        }
        catch (Exception ex) {
            // Write failures get their own "write-error" code so callers can separate them from
            // query failures.
            rst = CustomApiResult.fail("write-error", ex.getMessage());
        }
        return rst;
    }

    @ApiPostMapping(value="/deleteMemberRelation", desc="deleteMemberRelation")
    public CustomApiResult<Integer> deleteMemberRelation(@ApiParam("deleteMemberRelationParam") Map<String, Object> params) {
        CustomApiResult<Integer> rst;
        try {
            DimensionRelationServiceImpl dimensionService = new DimensionRelationServiceImpl();
            // The service returns an Integer here, unlike the Object results of the other
            // endpoints.
            rst = CustomApiResult.success(dimensionService.deleteMemberRelation(params));
        }
        catch (Exception ex) {
            // This is the only endpoint in the class that logs the exception with its stack trace
            // before converting it.
            log.error("managerPermBatchSaveDataPerm failed", ex);
            rst = CustomApiResult.fail("deleteMemberRelation-error", ex.getMessage());
        }
        return rst;
    }
}

/*
 * Entry point for member permission operations: each method logs the request map as JSON and runs
 * it through a new service instance, so no result state is shared between calls.
 */
package kd.epm.eb.service.member;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.JSONUtils;

public class MemberPermServiceImpl implements MemberPermService  {

    private static final Log log = LogFactory.getLog(MemberPermServiceImpl.class);

    /**
     * 成员授权权限查询接口
     */
    @Override
    public ApiResult queryMemberPerm(Map<String, Object> params) {
        // The full request, including any user number list, is written to the info log.
        log.info("MemberPermServiceParam-queryMemberPerm:{}",JSONUtils.toString(params));
        return new DimMemberPermQueryService().execute(params);
    }

    /**
     * 成员授权权限删除接口
     */
    @Override
    public ApiResult deleteMemberPerm(Map<String, Object> params) {
        log.info("MemberPermServiceParam-deleteMemberPerm:{}",JSONUtils.toString(params));
        return new DimMemberPermDelService().execute(params);
    }



    /**
     * 成员授权记录查询接口
     */
    @Override
    public ApiResult queryMemberPermRecord(Map<String, Object> params) {
        log.info("MemberPermServiceParam-queryMemberPermRecord:{}",JSONUtils.toString(params));
        return new DimMemberPermRecordQueryService().execute(params);
    }
}

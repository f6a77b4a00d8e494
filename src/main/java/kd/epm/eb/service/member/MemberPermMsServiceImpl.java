/*
 * Exposes the three member permission operations as JSON strings: each call delegates to a new
 * MemberPermServiceImpl and serializes its ApiResult.
 */
package kd.epm.eb.service.member;

import java.util.Map;

import kd.epm.eb.common.utils.JSONUtils;

public class MemberPermMsServiceImpl {

    /**
     * 成员权限授权查询
     */
    public String queryMemberPerm(Map<String, Object> params){
        return JSONUtils.toString(new MemberPermServiceImpl().queryMemberPerm(params));
    }

    /**
     * 成员权限授权删除
     */
    public String deleteMemberPerm(Map<String, Object> params){
        return JSONUtils.toString(new MemberPermServiceImpl().deleteMemberPerm(params));
    }

    /**
     * 成员权限授权记录查询
     */
    public String queryMemberPermRecord(Map<String, Object> params){
        return JSONUtils.toString(new MemberPermServiceImpl().queryMemberPermRecord(params));
    }

}

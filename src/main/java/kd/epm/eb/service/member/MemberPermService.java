package kd.epm.eb.service.member;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * The member permission service: permitted members, deletion and the records of users.
 */
public interface MemberPermService {

    ApiResult queryMemberPerm(Map<String, Object> params);

    ApiResult deleteMemberPerm(Map<String, Object> params);

    ApiResult queryMemberPermRecord(Map<String, Object> params);
}

package kd.epm.eb.service.addMember;

import java.util.Map;

/**
 * Adds members to a dimension of a model, for callers outside the product.
 */
public interface IAddMemberService {

    String createMember(Map<String, String> map);
}

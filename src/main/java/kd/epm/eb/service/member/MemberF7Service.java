package kd.epm.eb.service.member;

import java.util.Map;

/**
 * Launch parameters of the member selector forms (single and multi-select), for callers outside the product.
 */
public interface MemberF7Service {

    Map<String, String> openSingleF7(Map<String, Object> params);

    Map<String, String> openMultiF7(Map<String, Object> params);
}

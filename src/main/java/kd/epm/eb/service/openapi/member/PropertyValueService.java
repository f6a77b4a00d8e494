package kd.epm.eb.service.openapi.member;

import java.util.Map;

/**
 * Values of the custom properties of a model's dimensions, for callers outside the product.
 */
public interface PropertyValueService {

    String add(Map<String, Object> params);

    String update(Map<String, Object> params);
}

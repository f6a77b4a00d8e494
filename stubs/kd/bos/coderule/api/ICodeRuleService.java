// Stand-in for the platform's code-rule service: the next number of a bill entity.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    String getNumber(String entityNumber, DynamicObject dataObject, String mainOrgId);
}

package kd.epm.eb.service.adjuest;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

/**
 * Budget adjustments that other applications call: transfers to a project member, bill-driven adjustments, member
 * creation and transfer-bill deletion.
 */
public interface IAdjustExternalInvokeService {

    String adjustAudio(DynamicObject bill, Map<String, Object> dimmember);

    String adjust(DynamicObject bill, Map<String, Object> dimmember);

    String creatMem(Map<String, Object> memberMessage);

    ApiResult deleteAdjust(String billNumber);
}

package kd.epm.eb.service.openapi.adjust.service;

import kd.epm.eb.service.openapi.adjust.dto.AdjustBillResponseDto;

/**
 * The operations on a saved adjustment bill, by its number.
 */
public interface AdjustBillOperateService {

    AdjustBillResponseDto submitBill(String billNumber);

    AdjustBillResponseDto unsubmitBill(String billNumber);

    AdjustBillResponseDto auditBill(String billNumber);

    AdjustBillResponseDto unauditBill(String billNumber);

    AdjustBillResponseDto deleteBill(String billNumber);
}

/*
 * Places a row's cell in the cube of its account member's dataset instead of the model's own cube,
 * and uses that dataset's dimensions for the cell. Both overrides look up the dataset through the
 * Account member the row names.
 */
package kd.epm.eb.business.adjust.service;

import java.util.List;

import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * The adjust service of the other models: a row's cell lies in the cube of its account's dataset.
 */
public class OverallAdjustBillService extends ExpenseAdjustBillService {

    @Override
    protected Dataset getDataset(IModelCacheHelper cache, AdjustBill.Row row) {
        return Dataset.of(DatasetServiceHelper.loadDatasets(getDatasetId(cache, row)));
    }

    @Override
    protected List<Dimension> getDimensions(IModelCacheHelper cache, AdjustBill.Row row) {
        return cache.getDimensionList(getDatasetId(cache, row));
    }

    /**
     * Reads the dataset id from the row's Account member, found by number in the model cache.
     */
    private static Long getDatasetId(IModelCacheHelper cache, AdjustBill.Row row) {
        String account = SysDimensionEnum.Account.getNumber();
        return cache.getMember(account, 0L, row.getMembers().get(account)).getDatasetId();
    }
}

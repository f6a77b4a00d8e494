package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * Metric members.
 */
public class MetricUtils {

    /** Metric data types of numbers: currency, non-monetary and rate, not text, date or enum. */
    private static final Set<String> NUMERIC_TYPES = new HashSet<>(Arrays.asList(MetricDataTypeEnum.CURRENCY.getIndex(),
            MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex()));

    public static boolean isNumeric(String datatype) {
        return NUMERIC_TYPES.contains(datatype);
    }

    /** The numbers of the model's metrics that are aggregated up their parents (an aggregation operation is set). */
    public static Set<String> getMetricNumberHasAgg(Long modelId) {
        Set<String> numbers = new HashSet<>();
        for (DynamicObject metric : QueryServiceHelper.query(SysDimensionEnum.Metric.getMemberTreemodel(), "number,aggoprt",
                new QFilter("model", "=", modelId).toArray())) {
            if (!StringUtils.isEmpty(metric.getString("aggoprt"))) {
                numbers.add(metric.getString("number"));
            }
        }
        return numbers;
    }
}

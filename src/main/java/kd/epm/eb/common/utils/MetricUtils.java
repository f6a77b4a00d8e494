package kd.epm.eb.common.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Metric members.
 */
public class MetricUtils {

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

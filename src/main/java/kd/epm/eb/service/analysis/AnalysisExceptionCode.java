/*
 * Error codes written under the errorCode key of analysis responses. Each is "SE" plus four
 * digits: SE0001 is the generic service error, SE1xxx covers the user, SE2xxx the model, dataset,
 * dimension, measure and member, and SE3xxx the filters. Every code ending in 1 marks an empty
 * argument.
 */
package kd.epm.eb.service.analysis;

/**
 * 轻分析服务接口异常code码
 */
public class AnalysisExceptionCode {

    //SE code
    public static final String SERVICE_ERROR = "SE0001";//服务异常
    public static final String SERVICE_USER_NULL = "SE1001";//用户id为空
    public static final String SERVICE_USER_NOT_EXIST = "SE1002";//不存在指定的用户
    public static final String SERVICE_MODEL_NULL = "SE2001";//预算体系为空
    public static final String SERVICE_MODEL_NOT_EXIST = "SE2002";//预算体系不存在
    /**
     * SE2003 and SE2403 report a lack of permission rather than an empty or unknown id.
     */
    public static final String SERVICE_MODEL_NOT_PERMISSION = "SE2003";//预算体系无权限
    public static final String SERVICE_DATASET_NULL = "SE2101";//数据集为空
    public static final String SERVICE_DATASET_NOT_EXIST = "SE2102";//数据集不存在
    public static final String SERVICE_DIMENSION_NULL = "SE2201";//维度参数为空
    public static final String SERVICE_DIMENSION_NOT_EXIST = "SE2202";//维度参数存在，维度信息查询为空
    public static final String SERVICE_MEASURE_NULL = "SE2301";//指标为空
    public static final String SERVICE_MEMBER_NULL = "SE2401";//维度成员为空
    public static final String SERVICE_MEMBER_NOT_EXIST = "SE2402";//维度成员不存在
    public static final String SERVICE_MEMBER_NOT_PERMISSION = "SE2403";//维度成员无权限
    public static final String SERVICE_FILTER_NULL = "SE3001";//筛选器为空
    /**
     * An empty-member code in the filter group, kept apart from SE2401 in the member group.
     */
    public static final String SERVICE_FILTER_MEMBER_NULL = "SE3002";//维度成员为空
}

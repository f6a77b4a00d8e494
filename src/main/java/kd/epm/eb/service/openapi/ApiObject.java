/*
 * Carries one open-API request: the codes the caller sends, plus the entities and caches resolved
 * from them. Fields marked @ApiParam hold caller input. Transient fields hold DynamicObjects, maps
 * and caches filled in later, and Java serialization leaves them out. Several getters compute a
 * value on first call and keep it. Later changes to model, dimNumber or dimension therefore do not
 * change what they return.
 */
package kd.epm.eb.service.openapi;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.permission.pojo.UserInfo;

/**
 * 缓存的解析数据对象
 */
@ApiModel
public class ApiObject implements Serializable {

    private static final long serialVersionUID = 690068286264706365L;


    /**
     * Transient resolved entity: after Java deserialization this and the other transient fields
     * come back null.
     */
    public transient DynamicObject model = null;

    @ApiParam(value = "体系编码", required = true)
    public String modelNumber = null;

    public transient DynamicObject busModel = null;

    /**
     * 业务模型id
     */
    public Long busModelId = 0L;

    /**
     * 体系编码匹配的业务编码编码
     */
    @ApiParam("业务编码编码")
    public String busModelNumber = null;


    /**
     * The HashMap initializers do not run during Java deserialization, so after a round trip both
     * maps are null, not empty.
     */
    public transient Map<String, DynamicObject> datasetMap = new HashMap<>();
    public transient Map<Long, DynamicObject> datasetIdMap = new HashMap<>();

    @ApiParam("数据集编码")
    public String datasetNumber = null;

    public transient DynamicObject view = null;

    @ApiParam("视图编码")
    public String viewNumber = null;

    public transient DynamicObject dimension = null;

    /**
     * 当前请求维度的缓存
     */
    public transient Dimension cacheDim = null;
    @ApiParam(value = "维度编码", required = true)
    public String dimNumber = null;

    @ApiParam("币种")
    public String currencyNumber = null;
    /**
     * 币种下的所有 编码：币种
     */
    public transient Map<String, Long> currencys = null;

    /**
     * 默认币种
     */
    public transient Long defaultCurrencyId = null;
    /**
     * 更新参数 List<{number:'',prop.number:'',
     * prop.name:'',
     * prop.xxx:''}>
     */
    @ApiParam("维度成员")
    public List<Map<String, Object>> members = null;

    /**
     * 查询参数
     */
    public String[] dimensions = null;

    @ApiParam("保存数据")
    public List<Object[]> saveData = null;

    @ApiParam("维度成员过滤条件")
    public Map<String, Set<String>> filters = null;

    /**
     * 用户编码
     */
    @ApiParam("用户编码")
    public String userNumber;

    /**
     * 权限
     */
    public UserInfo user = null;
    /**
     * 查询数据返回的最大条数
     */
    @ApiParam("查询数据条数")
    public int queryDataSize = ApiConstant.MAX_SIZE;


    /**
     * 成员模型
     */
    public String getMemberModel() {
        // Returns null until dimension is resolved; getDt builds on this value.
        if (dimension != null)
            return dimension.getString("membermodel");
        return null;
    }

    /**
     * 成员临时表
     */
    public String getMemberTable() {
        if (dimension != null)
            return dimension.getString("membertable");
        return null;
    }

    /**
     * A null value means not yet computed; the first hasEbModel call fills it.
     */
    private Boolean hasEb = null;

    public boolean hasEbModel() {
        if (hasEb == null) {
            // Evaluated once against whatever model holds at that moment, even if model is still
            // null.
            hasEb = BizModel.isEBByModel(model);
        }
        return hasEb;
    }

    private Boolean hasAccount = null;

    public boolean hasAccount() {
        if (hasAccount == null) {
            // The known constant is on the left, so a null dimNumber gives false instead of
            // throwing.
            hasAccount = SysDimensionEnum.Account.getNumber().equals(dimNumber);
        }
        return hasAccount;
    }

    private Date time = null;

    public Date getTime() {
        // The first call fixes the timestamp, so every later use within the same request sees one
        // identical time.
        if (time == null) {
            time = TimeServiceHelper.now();
        }
        return time;
    }

    private DynamicObjectType dt = null;

    public DynamicObjectType getDt() {
        if (dt == null) {
            // The member-model type is looked up from the dimension's membermodel field and kept
            // for later calls.
            dt = EntityMetadataCache.getDataEntityType(getMemberModel());
        }
        return dt;
    }
}

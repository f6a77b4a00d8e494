/*
 * Adds one user-defined member to a dimension of a budget model from a string map, and reports bad
 * input as a short status text instead of throwing. createMember checks the required keys, finds
 * the model by its shown number and the dimension inside that model, and validates the new number.
 * It then finds the parent by number, or creates it under the dimension root, and saves the member
 * beneath it through creatMember, which also clears the parent's leaf flag. Only after the save
 * does it bump the dimension and member-permission versions and push the changed dimension to the
 * OLAP store; a failure there is rethrown as KDBizException.
 */
package kd.epm.eb.service.addMember;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.ebcommon.common.util.GlobalIdUtil;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class AddMemberServiceImpl implements IAddMemberService {

    @SdkDeprecated
    public AddMemberServiceImpl() {}

    private static final Log log = LogFactory.getLog(AddMemberServiceImpl.class);

    /**
     * Keys that createMember requires to be non-empty. checkParams walks them in this order and
     * reports only the first one missing, so a map lacking both name and parentName yields "need
     * name".
     */
    private static final String[] fields =
        {"number", "name", "parentNumber", "parentName", "modelNumber",
            "dimensionNumber"};


    @SdkDeprecated
    public String createMember(Map<String, String> map) {
        log.info("AddMemberServiceImpl-Create-checkParams");
        // Runs before any query, so every later map.get of these six keys returns non-empty text
        // and checkNumber is never handed null.
        String msg = checkParams(map);
        if (StringUtils.isNotEmpty(msg)) {
            return msg;
        }

        String modelNumber = map.get("modelNumber");
        // getModelId and getDimensionId return 0 when no row matches; the comparison unboxes the
        // Long.
        Long modelId = getModelId(modelNumber);
        if (modelId == 0) {
            log.info("AddMemberServiceImpl-Create-model error");
            return MODEL_ERROR;
        }

        String dimensionNumber = map.get("dimensionNumber");
        Long dimensionId = getDimensionId(modelId, dimensionNumber);
        if (dimensionId == 0) {
            log.info("AddMemberServiceImpl-Create-dimension error");
            return DIMENSION_ERROR;
        }

        String number = map.get("number");
        String numberMsg = checkNumber(modelId, number, dimensionId);
        //编码超长、不规范或已存在，不再解析parent
        if (StringUtils.isNotEmpty(numberMsg)) {
            log.info("AddMemberServiceImpl-Create-" + numberMsg);
            return numberMsg;
        }
        //根据父级的编码和名称判断是新建还是已存在，如果父级不存在则新建
        DynamicObject parent = getOrCreateParentId(modelId, dimensionId, map.get("parentNumber"), map.get("parentName"),
                dimensionNumber, number);
        // This is null only when the parent was missing and either its number failed the member
        // number checks or equalled the new member's, or the dimension root, the member whose
        // number equals the dimension number, was missing too.
        if (parent == null) {
            log.info("AddMemberServiceImpl-Create-add parent fail");
            return FAIL;
        }

        String name = map.get("name");
        // The member is saved here, before the version and OLAP steps below, so an exception from
        // the sync block makes createMember throw after this save call has already run.
        creatMember(modelId, dimensionId, number, name, parent);
        log.info("AddMemberServiceImpl-CreateSuccess" + number + "-" + name);

        // Reached only after the member, and possibly a new parent, were saved; both version
        // updates receive the same model and dimension ids.
        CubeUtils.updateDimensionVersion(modelId, dimensionId);
        DimMembPermVerHelper.updateVer4MembChanged(null, modelId, dimensionId, "AddMemberServiceImpl-createMember");
        // The model object from the cache feeds both the default Shrek config and the dimension
        // update, which covers every dataset that getAllDatasets returns for this dimension
        // number.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId, true);
        try {
            Model modelobj = modelCache.getModelobj();
            List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelId, dimensionNumber);
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(modelobj);
            ShrekOlapServiceHelper.updateDimension(modelobj, datasets, dimensionNumber, config);

        } catch (Exception e) {
            log.info("AddMemberServiceImpl-syncolap",e);
            // Only the message is carried into KDBizException; the full exception goes to the info
            // log just above.
            throw new KDBizException(e.getMessage());
        }

        return SUCCESS;
    }

    /**
     * 取父级成员
     * 如果存在则返回现有的
     * 如果不存在
     *      编码超长、不规范或与新成员编码相同时返回空
     *      维度根节点不存在时返回空
     *      挂到统一根节点下返回
     */
    private DynamicObject getOrCreateParentId(Long modelId, Long dimensionId, String number, String name,
                                              String dimNumber, String memberNumber) {
        // The selected fields include id, longnumber and level, the ones creatMember reads from a
        // parent, so a found row can be passed to it directly.
        QFilter qf1 = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("dimension", "=", dimensionId);
        QFilter qf3 = new QFilter("number", "=", number);
        DynamicObject parent = QueryServiceHelper.queryOne("epm_userdefinedmembertree", "id,number,longnumber,level",
                new QFilter[]{qf1, qf2, qf3});
        if(parent!=null){
            return parent;
        }

        log.info("AddMemberServiceImpl-beginCreate-createParent-" + number + "-" + name);
        // A new parent's number passes the member number checks and differs from the new member's.
        String numberMsg = number.equals(memberNumber) ? EXIST : checkNumber(modelId, number, dimensionId);
        if (StringUtils.isNotEmpty(numberMsg)) {
            log.info("AddMemberServiceImpl-beginCreate-createParent-" + numberMsg);
            return null;
        }

        DynamicObject root = getRoot(modelId, dimensionId, dimNumber);

        if(root==null){
            log.info("AddMemberServiceImpl-beginCreate-root not exist-");
            return root;
        }

        // The new parent takes the caller's parentName and sits one level below the root. A parent
        // found by the query above keeps its stored name, and parentName is ignored.
        DynamicObject newParent = creatMember(modelId, dimensionId, number, name, root);

        return newParent;

    }

    /**
     * The root is the member whose number equals the dimension number within this model and
     * dimension. Like the parent query, it selects the fields creatMember reads.
     */
    private DynamicObject getRoot(Long modelId, Long dimensionId, String dimNumber) {
        QFilter qf1 = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("dimension", "=", dimensionId);
        QFilter qf3 = new QFilter("number", "=", dimNumber);
        return QueryServiceHelper.queryOne("epm_userdefinedmembertree", "id,longnumber,level",
                new QFilter[]{qf1, qf2, qf3});
    }

    /**
     * Derives the path and depth from the parent: with a parent longnumber of "Root!P1" and level
     * 2, number "M1" gets longnumber "Root!P1!M1" and level 3. dseq comes from
     * DimensionServiceHelper for the parent id. The parent passed in may be a query row, so it is
     * reloaded as a full entity before its leaf flag is cleared; that second save happens only
     * while the stored flag is still set.
     */
    private DynamicObject creatMember(Long modelId, Long dimensionId, String number, String name, DynamicObject parent){
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("epm_userdefinedmembertree");
        Long id = GlobalIdUtil.genGlobalLongId();
        dimMemberCommonProperties(object);
        object.set("id", id);
        object.set("number", number);
        object.set("name", name);
        object.set("parent", parent.getLong("id"));
        object.set("model", modelId);
        object.set("dimension", dimensionId);
        object.set("longnumber", parent.getString("longnumber") + "!" + number);
        object.set("datatype", "0");
        object.set("level", parent.getInt("level") + 1);
        object.set("dseq", DimensionServiceHelper.getDSeq(parent.getLong("id"),
                "epm_userdefinedmembertree",AddMemberServiceImpl.class.getSimpleName()));
        SaveServiceHelper.save(new DynamicObject[]{object});
        DynamicObject storedParent = BusinessDataServiceHelper.loadSingle(parent.get("id"), "epm_userdefinedmembertree");
        if (storedParent != null && storedParent.getBoolean("isleaf")) {
            storedParent.set("isleaf", "0");
            SaveServiceHelper.save(new DynamicObject[]{storedParent});
        }
        return object;
    }

    /**
     * Stamps creator and modifier with the current user and one shared timestamp, and marks the
     * row as a new leaf. When such a member later gets a child, creatMember clears its isleaf.
     */
    private void dimMemberCommonProperties(DynamicObject object) {
        String userId = RequestContext.get().getUserId();
        Date now = TimeServiceHelper.now();
        object.set("modifier", userId);
        object.set("modifytime", now);
        object.set("status", "C");
        object.set("creator", userId);
        object.set("createtime", now);
        object.set("enable", "1");
        object.set("membersource", "4");
        object.set("isleaf", "1");
        object.set("aggoprt", "1");
        object.set("storagetype", "2");
    }

    /**
     * 校验编码长度、格式及是否已存在
     *
     * @return 错误信息，校验通过时为空串
     */
    private String checkNumber(Long modelId, String number, Long dimId) {
        // Length and format are checked before the existence query, so a rejected number never
        // reaches the database. Each branch returns its own text, and an empty string means the
        // number passed.
        if (number.length() > 50) {
            return "number too long";
        }
        // The pattern allows only letters, digits, '-', '_' and '.', and its lookahead forbids a
        // leading underscore. The extra tests reject ".." anywhere and a leading '.' or '-'. For
        // example, "A-1.2" passes, while "_A", ".A", "-A" and "A..B" fail.
        String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
            return "number is not standard";
        }
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf1 = new QFilter("dimension", "=", dimId);
        QFilter qf2 = new QFilter("number", "=", number);
        // Uniqueness is scoped to this model and dimension, so the same number may exist in
        // another dimension.
        boolean exists = QueryServiceHelper.exists("epm_userdefinedmembertree", new QFilter[]{qf, qf1, qf2});
        return exists ? EXIST : "";
    }


    /**
     * Looks the dimension up by number inside the given model only.
     */
    private Long getDimensionId(Long modelId, String dimNumber) {
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf1 = new QFilter("number", "=", dimNumber);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[]{qf, qf1});
        if (dynamicObject == null) {
            return 0L;
        }
        return dynamicObject.getLong("id");
    }

    private Long getModelId(String modelNumber) {
        // Matches on shownumber, not number; 0 stands for no match, and createMember tests for it.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "id",
                new QFilter[]{new QFilter("shownumber", "=", modelNumber)});
        if (dynamicObject == null) {
            return 0L;
        }
        return dynamicObject.getLong("id");
    }

    private String checkParams(Map<String, String> map) {
        for (String field : fields) {
            if (StringUtils.isEmpty(map.get(field))) {
                return "need " + field;
            }
        }
        return "";
    }

    /**
     * Status texts returned by createMember. getOrCreateParentId also uses EXIST internally to
     * mark a parent number equal to the member number.
     */
    private static final String SUCCESS = "success";
    private static final String EXIST = "exist";
    private static final String FAIL = "fail";
    private static final String MODEL_ERROR = "model error";
    private static final String DIMENSION_ERROR = "dimension error";

}

/*
 * The action is built with the form view, the model and dimension being managed, and an action key
 * that picks an organisation function. doAction loads the dimension's members bound to an org and
 * looks up those orgs' names for that function in one call. It saves only the members whose name
 * differs and records their numbers. When anything was saved, it also moves the dimension's
 * version on and requests the model cache again.
 */
package kd.epm.eb.formplugin.dimension.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

/**
 * The action of the dimension management form that gives the members bound to organisations the organisations'
 * current names: of the administrative organisations (btn_adminorg), the business ones (btn_busorg) or the cost
 * centres (btn_costorg). A member whose organisation does not serve that function, or is disabled, keeps its name.
 */
public class MemberNameUpAction {
    /** The bos_org field of each action's organisation function. */
    private static final Map<String, String> FUNCTIONS = new HashMap<>(4);

    static {
        // Only these three keys are accepted; doAction rejects any other before it loads anything.
        FUNCTIONS.put("btn_adminorg", "adminorg");
        FUNCTIONS.put("btn_busorg", "businessorg");
        FUNCTIONS.put("btn_costorg", "costcenter");
    }

    private final FormView view;
    private final DimManagerInfo dimInfo;
    /**
     * setActionKey may replace the key before doAction, so one instance can run another function.
     */
    private String actionKey;
    private String permKey;
    /**
     * Keeps the members' load order without duplicates. It is never cleared, so it gathers numbers
     * over every call of doAction on this instance.
     */
    private final Set<String> updateNumber = new LinkedHashSet<>();

    public MemberNameUpAction(FormView view, IFormPlugin plugin, IDataModel model, IPageCache pageCache,
                              DimManagerInfo dimInfo, String actionKey) {
        this.view = view;
        this.dimInfo = dimInfo;
        this.actionKey = actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    /** The permission item the user needs for the action. */
    public String getPermKey() {
        return permKey;
    }

    public void setPermKey(String permKey) {
        this.permKey = permKey;
    }

    public FormView getView() {
        return view;
    }

    public DimManagerInfo getDimInfo() {
        return dimInfo;
    }

    /** The numbers of the members renamed. */
    public Set<String> getUpdateNumber() {
        return updateNumber;
    }

    public void doAction() {
        String function = FUNCTIONS.get(actionKey);
        if (function == null) {
            throw new KDBizException(ResManager.loadResFormat("不支持的操作%1。", "MemberNameUpAction_0", "epm-eb-formplugin", actionKey));
        }
        Long modelId = dimInfo.getModel();
        Dimension dim = ModelCacheContext.getOrCreate(modelId).getDimension(dimInfo.getDimension());
        // The org > 0 condition keeps only the members bound to an organisation.
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dim.getId()).and("org", ">", 0L);
        DynamicObject[] members = BusinessDataServiceHelper.load(dim.getMemberModel(), "id,number,name,org", filter.toArray(), null, -1);
        // Sends each distinct org id once. An org that has no name for the function is missing
        // from the map, and its member keeps its name.
        Map<Long, String> names = OrgUnitServiceHelper.getOrgNames(
                Arrays.stream(members).map(m -> m.getLong("org")).collect(Collectors.toSet()), function);
        List<DynamicObject> renamed = new ArrayList<>();
        for (DynamicObject member : members) {
            String name = names.get(member.getLong("org"));
            // An unchanged name is neither saved nor counted in updateNumber.
            if (name != null && !name.equals(member.getString("name"))) {
                member.set("name", name);
                renamed.add(member);
                updateNumber.add(member.getString("number"));
            }
        }
        // When no name changed, nothing is saved and the version and cache stay as they were.
        if (!renamed.isEmpty()) {
            SaveServiceHelper.save(renamed.toArray(new DynamicObject[0]));
            // The version is moved on before the cache is requested again with true, so the cache
            // that is built follows the saved names.
            CubeUtils.updateDimensionVersion(modelId, dim.getId());
            ModelCacheContext.getOrCreate(modelId, true);
        }
    }
}

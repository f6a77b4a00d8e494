package kd.epm.eb.olap.service.view;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

/**
 * The members of dimension views (eb_viewmember) and their push to the cubes.
 */
public class ViewMemberManager {
    private static final ViewMemberManager INSTANCE = new ViewMemberManager();

    public static ViewMemberManager getInstance() {
        return INSTANCE;
    }

    /** Reloads the model and gives the cubes that use the dimension its member tree. */
    public void syncOlapData(Long modelId, String dimNumber) {
        Model model = ModelCacheContext.getOrCreate(modelId, true).getModelobj();
        ShrekOlapServiceHelper.updateDimension(model, DatasetServiceHelper.getAllDatasets(modelId, dimNumber), dimNumber,
                ShrekConfigServiceHelper.getDefaultConfig(model));
    }

    /**
     * The view's row of a member of the dimension's tree, under a parent view member: a new leaf at the end of the
     * parent's children when isAdd, else the view's row of that member with its number and name brought up to date.
     */
    public DimensionViewMember buildViewMemberByOldMember(DynamicObject memberRow, Long viewId, Long parentViewMemberId,
            Boolean isAdd) {
        DynamicObject row = Boolean.TRUE.equals(isAdd) ? null : BusinessDataServiceHelper.loadSingle("eb_viewmember", "id",
                new QFilter("view", "=", viewId).and("memberid", "=", memberRow.getLong("id")).toArray());
        if (row == null) {
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentViewMemberId, "eb_viewmember");
            row = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
            row.set("model", memberRow.getLong("model"));
            row.set("dimension", memberRow.getLong("dimension"));
            row.set("view", viewId);
            row.set("memberid", memberRow.getLong("id"));
            row.set("parent", parentViewMemberId);
            row.set("level", parent == null ? 1 : parent.getInt("level") + 1);
            row.set("longnumber", (parent == null ? "" : parent.getString("longnumber") + "!") + memberRow.getString("number"));
            row.set("isleaf", "1");
            row.set("dseq", BusinessDataServiceHelper.load("eb_viewmember", "id",
                    new QFilter("parent", "=", parentViewMemberId).toArray(), null, -1).length + 1);
        }
        row.set("number", memberRow.getString("number"));
        row.set("name", memberRow.getString("name"));
        return new DimensionViewMember(row);
    }

    /** Saves the view member's row, and makes its parent no longer a leaf; the cubes are not told. */
    public void saveViewMemberOnlyDb(Long modelId, String dimNumber, Long viewId, DimensionViewMember member) {
        SaveServiceHelper.save(new DynamicObject[]{member.getRow()});
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(member.getRow().getLong("parent"), "eb_viewmember");
        if (parent != null && parent.getBoolean("isleaf")) {
            parent.set("isleaf", "0");
            SaveServiceHelper.save(new DynamicObject[]{parent});
        }
    }
}

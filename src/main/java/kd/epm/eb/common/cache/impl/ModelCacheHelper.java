/*
 * Builds an in-memory copy of one model and answers lookups on it. load reads the model row, then
 * the dimensions with their member trees, then the views, then the business models' view entries,
 * then the datasets' dimension entries; each later step looks up dimensions filled by the earlier
 * ones, so that order is required. After load the maps are only read. List and map getters return
 * fresh copies, but the Dimension and Member objects inside are shared by every caller.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The cache of one model, loaded through the ORM from epm_model, epm_dimension, each dimension's member entity,
 * eb_dimensionview, eb_viewmember, eb_businessmodel and eb_dataset.
 */
public class ModelCacheHelper implements IModelCacheHelper {
    private Model model;
    /**
     * Keyed by number and filled in dseq order, which gives getDimensionList, getDimensionMap and
     * the model's dimension numbers their order.
     */
    private final Map<String, Dimension> dimensions = new LinkedHashMap<>();
    private final Map<Long, Dimension> dimensionsById = new HashMap<>();
    private final Map<Long, Dataset> datasets = new HashMap<>();
    /**
     * Dataset id to the ids of its dimensions, taken one per entry row.
     */
    private final Map<Long, Set<Long>> datasetDimensions = new HashMap<>();
    /** Business model id to dimension number to the views it reads the dimension in, the default first. */
    private final Map<Long, Map<String, List<Long>>> busModelViews = new HashMap<>();

    /** The model's cache, or null when there is no such model. */
    public static ModelCacheHelper load(Long modelId) {
        // Built once here and reused for the dimension, business model and dataset queries.
        QFilter byModel = new QFilter("model", "=", modelId);
        DynamicObject row = QueryServiceHelper.queryOne("epm_model", "id,number,name,shownumber,reporttype",
                new QFilter("id", "=", modelId).toArray());
        // A null result also leaves no entry in ModelCacheContext's shared map, so a later call
        // for the same id queries again.
        if (row == null) {
            return null;
        }
        ModelCacheHelper cache = new ModelCacheHelper();
        cache.model = Model.of(row);
        // Sorting by dseq here is what makes the insertion order of both dimension maps the
        // model's order.
        for (DynamicObject d : QueryServiceHelper.query("epm_dimension",
                "id,number,name,shortnumber,membermodel,membertable,issysdimension,dseq", byModel.toArray(), "dseq")) {
            Dimension dim = new Dimension();
            dim.setId(d.getLong("id"));
            dim.setNumber(d.getString("number"));
            dim.setName(d.getString("name"));
            dim.setShortNumber(d.getString("shortnumber"));
            dim.setSeq(d.getInt("dseq"));
            dim.setPreset(d.getBoolean("issysdimension"));
            dim.setMemberModel(d.getString("membermodel"));
            dim.setMemberTable(d.getString("membertable"));
            // One member query per dimension, against that dimension's own member entity.
            dim.setTree(loadTree(modelId, dim));
            cache.dimensions.put(dim.getNumber(), dim);
            cache.dimensionsById.put(dim.getId(), dim);
        }
        // Set only once every dimension has been read, so the array holds all of them.
        cache.model.setDimensionNums(cache.dimensions.keySet().toArray(new String[0]));
        // Has to run after the loop above, because view rows are matched to dimensionsById and to
        // tree members.
        cache.loadViews(modelId);
        // A business model id can appear on several rows; computeIfAbsent keeps one map per id and
        // adds each row's view to it.
        for (DynamicObject b : QueryServiceHelper.query("eb_businessmodel",
                "id,entryentity.dimension,entryentity.view", byModel.toArray())) {
            // Even a business model whose entries are all skipped gets an empty map.
            Map<String, List<Long>> views = cache.busModelViews.computeIfAbsent(b.getLong("id"), k -> new LinkedHashMap<>());
            Dimension dim = cache.dimensionsById.get(b.getLong("entryentity.dimension"));
            // A view of 0 means none and is not stored. Each list is created only at the moment
            // its first view is added, so no list is ever empty; that first view is what
            // getViewsByBusModel returns as the default.
            if (dim != null && b.getLong("entryentity.view") != 0) {
                views.computeIfAbsent(dim.getNumber(), k -> new ArrayList<>()).add(b.getLong("entryentity.view"));
            }
        }
        for (DynamicObject d : QueryServiceHelper.query("eb_dataset",
                "id,number,name,businessmodel,entryentity.dimension", byModel.toArray())) {
            // The dataset comes from its first row; later rows for the same id only add a
            // dimension.
            cache.datasets.putIfAbsent(d.getLong("id"), Dataset.of(d));
            // A LinkedHashSet drops a dimension id that repeats while keeping entry order.
            cache.datasetDimensions.computeIfAbsent(d.getLong("id"), k -> new LinkedHashSet<>())
                    .add(d.getLong("entryentity.dimension"));
        }
        return cache;
    }

    private static View loadTree(Long modelId, Dimension dim) {
        // Only the Account dimension's members also read the dataset column.
        boolean account = SysDimensionEnum.Account.getNumber().equals(dim.getNumber());
        Map<Long, Member> byId = new LinkedHashMap<>();
        Map<Long, Long> parents = new HashMap<>();
        // Members come in level then dseq order, and byId keeps that order for View.build.
        for (DynamicObject m : QueryServiceHelper.query(dim.getMemberModel(),
                "id,number,name,parent,level,isleaf,dseq,datatype" + (account ? ",dataset" : ""),
                new QFilter("model", "=", modelId).and("dimension", "=", dim.getId()).toArray(), "level,dseq")) {
            Member member = new Member();
            read(member, m);
            member.setId(m.getLong("id"));
            member.setDatatype(m.getString("datatype"));
            // A dataset of 0 is stored as null. For example, a member with dataset 0 is kept by
            // getAllMembersByDataSetId for every dataset, while one with dataset 7 is kept only
            // for dataset 7.
            member.setDatasetId(account && m.getLong("dataset") != 0 ? m.getLong("dataset") : null);
            byId.put(member.getId(), member);
            // Parent ids are kept apart from the members and handed to View.build together with
            // byId.
            parents.put(member.getId(), m.getLong("parent"));
        }
        View tree = new View();
        tree.build(byId, parents);
        return tree;
    }

    /**
     * Shared by tree and view members; the caller sets the id, because a view member takes
     * memberid rather than its row id.
     */
    private static void read(Member member, DynamicObject row) {
        member.setNumber(row.getString("number"));
        member.setName(row.getString("name"));
        member.setLevel(row.getInt("level"));
        member.setLeaf(row.getBoolean("isleaf"));
        member.setDseq(row.getInt("dseq"));
    }

    /** The views of the model's dimensions, each a tree of view members keyed by their row id. */
    private void loadViews(Long modelId) {
        QFilter[] byModel = new QFilter("model", "=", modelId).toArray();
        Map<Long, View> views = new HashMap<>();
        // A view whose dimension is not in the model is dropped, and its members are skipped
        // further down.
        for (DynamicObject v : QueryServiceHelper.query("eb_dimensionview", "id,number,name,dimension", byModel)) {
            Dimension dim = dimensionsById.get(v.getLong("dimension"));
            if (dim != null) {
                View view = new View();
                view.setId(v.getLong("id"));
                view.setNumber(v.getString("number"));
                view.setName(v.getString("name"));
                dim.addView(view);
                views.put(view.getId(), view);
            }
        }
        Map<Long, Map<Long, Member>> members = new HashMap<>();
        // One map serves every view; each view's build gets it together with only that view's
        // members.
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject m : QueryServiceHelper.query("eb_viewmember",
                "id,number,name,memberid,parent,level,isleaf,dseq,view,dimension", byModel, "level,dseq")) {
            Dimension dim = dimensionsById.get(m.getLong("dimension"));
            if (dim == null || !views.containsKey(m.getLong("view"))) {
                continue;
            }
            ViewMember member = new ViewMember();
            read(member, m);
            // The id is the tree member's id, so getMember(viewId, memberId) finds it by the same
            // id as in the tree. The row id goes into vid, which keys this view's member map and
            // the parents map.
            member.setId(m.getLong("memberid"));
            member.setVid(m.getLong("id"));
            // View 0 means the dimension's tree, so datatype and dataset are copied from the
            // matching tree member when one exists.
            Member treeMember = dim.getMember(0L, member.getId());
            if (treeMember != null) {
                member.setDatatype(treeMember.getDatatype());
                member.setDatasetId(treeMember.getDatasetId());
            }
            members.computeIfAbsent(m.getLong("view"), k -> new LinkedHashMap<>()).put(member.getVid(), member);
            parents.put(member.getVid(), m.getLong("parent"));
        }
        // A view with no member rows is never built and stays as it was created.
        members.forEach((viewId, byVid) -> views.get(viewId).build(byVid, parents));
    }

    @Override
    public Model getModelobj() {
        return model;
    }

    @Override
    public Dimension getDimension(String dimNumber) {
        return dimensions.get(dimNumber);
    }

    @Override
    public Dimension getDimension(Long dimensionId) {
        return dimensionsById.get(dimensionId);
    }

    @Override
    public List<Dimension> getDimensionList() {
        return new ArrayList<>(dimensions.values());
    }

    @Override
    public List<Dimension> getDimensionList(Long datasetId) {
        // An unknown dataset gives an empty set, so the result is an empty list.
        Set<Long> ids = datasetDimensions.getOrDefault(datasetId, Collections.emptySet());
        return dimensions.values().stream().filter(d -> ids.contains(d.getId())).collect(Collectors.toList());
    }

    @Override
    public List<Dimension> getDimensionListByBusModel(Long bizModelId) {
        Set<Long> ids = new LinkedHashSet<>();
        // Gathers the dimension ids of every dataset of that business model. For example, datasets
        // with {A,B} and {B,C} give {A,B,C}, returned in model order.
        datasets.values().stream().filter(d -> d.getBusinessModelId().equals(bizModelId))
                .forEach(d -> ids.addAll(datasetDimensions.get(d.getId())));
        return dimensions.values().stream().filter(d -> ids.contains(d.getId())).collect(Collectors.toList());
    }

    @Override
    public Map<String, Dimension> getDimensionMap() {
        return new LinkedHashMap<>(dimensions);
    }

    @Override
    public Map<String, Dimension> getDimensionMap(Long datasetId) {
        Map<String, Dimension> map = new LinkedHashMap<>();
        getDimensionList(datasetId).forEach(d -> map.put(d.getNumber(), d));
        return map;
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, String memberNumber) {
        Dimension dim = dimensions.get(dimNumber);
        return dim == null ? null : dim.getMember(viewId, memberNumber);
    }

    @Override
    public Member getMember(String dimNumber, Long viewId, Long memberId) {
        Dimension dim = dimensions.get(dimNumber);
        return dim == null ? null : dim.getMember(viewId, memberId);
    }

    @Override
    public List<Member> getMember(String dimNumber, Long viewId, String memberNumber, int range) {
        Member member = getMember(dimNumber, viewId, memberNumber);
        // An index that RangeEnum does not know, or a member that is not found, gives an empty
        // list rather than null.
        RangeEnum rangeEnum = RangeEnum.getRangeByIndex(range);
        return member == null || rangeEnum == null ? new ArrayList<>() : member.getRange(rangeEnum);
    }

    @Override
    public Member getMemberByAnyView(String dimNumber, String memberNumber) {
        Dimension dim = dimensions.get(dimNumber);
        if (dim == null) {
            return null;
        }
        // The tree is searched first, then the views in the order they were added.
        Member member = dim.getMember(memberNumber);
        if (member != null) {
            return member;
        }
        for (View view : dim.getViews().values()) {
            member = view.getMember(memberNumber);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    @Override
    public Member getMemberByAnyView(Long bizModelId, String dimNumber, String memberNumber) {
        for (Long viewId : viewsToSearch(bizModelId, dimNumber)) {
            Member member = getMember(dimNumber, viewId, memberNumber);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    @Override
    public Member getMemberByAnyView(Long bizModelId, String dimNumber, Long memberId) {
        for (Long viewId : viewsToSearch(bizModelId, dimNumber)) {
            Member member = getMember(dimNumber, viewId, memberId);
            if (member != null) {
                return member;
            }
        }
        return null;
    }

    /** The business model's views of the dimension, or its tree (view 0) when it reads it in none. */
    private List<Long> viewsToSearch(Long bizModelId, String dimNumber) {
        List<Long> views = getViewGroupViewsByBusModelAndDimNumber(bizModelId, dimNumber);
        // The 0 makes getMember search the dimension's tree.
        return views.isEmpty() ? Collections.singletonList(0L) : views;
    }

    @Override
    public Member getRootMember(String dimNumber, Long viewId) {
        Dimension dim = dimensions.get(dimNumber);
        return dim == null ? null : dim.getRootMember(viewId);
    }

    @Override
    public List<Member> getMembers(Long viewId, String dimNumber) {
        Dimension dim = dimensions.get(dimNumber);
        return dim == null ? new ArrayList<>() : dim.getMembers(viewId);
    }

    @Override
    public Map<String, Long> getViewsByBusModel(Long bizModelId) {
        Map<String, Long> map = new LinkedHashMap<>();
        // Each list has at least one view, so get(0) is the default view.
        busModelViews.getOrDefault(bizModelId, Collections.emptyMap()).forEach((dim, views) -> map.put(dim, views.get(0)));
        return map;
    }

    @Override
    public Map<String, Long> getViewsByDataSet(Long datasetId) {
        // An unknown dataset gives a null business model, and getOrDefault then returns an empty
        // map.
        return getViewsByBusModel(getBusModelByDataSet(datasetId));
    }

    @Override
    public Long getViewByBusModelAndDimNumber(Long bizModelId, String dimNumber) {
        return getViewsByBusModel(bizModelId).get(dimNumber);
    }

    @Override
    public List<Long> getViewGroupViewsByBusModelAndDimNumber(Long bizModelId, String dimNumber) {
        List<Long> views = busModelViews.getOrDefault(bizModelId, Collections.emptyMap()).get(dimNumber);
        // Returns a copy, so callers can change the list without touching the cache.
        return views == null ? new ArrayList<>() : new ArrayList<>(views);
    }

    @Override
    public Map<String, List<Long>> getViewGroupViewsByDataSet(Long datasetId) {
        Map<String, List<Long>> map = new LinkedHashMap<>();
        busModelViews.getOrDefault(getBusModelByDataSet(datasetId), Collections.emptyMap())
                .forEach((dim, views) -> map.put(dim, new ArrayList<>(views)));
        return map;
    }

    @Override
    public Long getBusModelByDataSet(Long datasetId) {
        Dataset dataset = datasets.get(datasetId);
        return dataset == null ? null : dataset.getBusinessModelId();
    }
}

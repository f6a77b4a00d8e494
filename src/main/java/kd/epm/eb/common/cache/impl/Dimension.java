package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A dimension of a model with its member tree and its views. A view id of null or 0 means the member tree.
 */
public class Dimension extends BaseCache {
    private String shortNumber;
    private int seq;
    private boolean preset;
    private String memberModel;
    private String memberTable;
    private View tree = new View();
    private final Map<Long, View> views = new LinkedHashMap<>();

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq == null ? 0 : seq;
    }

    /** True for a system dimension, false for a user-defined one. */
    public boolean isPreset() {
        return preset;
    }

    public void setPreset(Boolean preset) {
        this.preset = Boolean.TRUE.equals(preset);
    }

    /** The entity of the dimension's members, such as epm_userdefinedmembertree. */
    public String getMemberModel() {
        return memberModel;
    }

    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    /** The table of the dimension's members. */
    public String getMemberTable() {
        return memberTable;
    }

    void setMemberTable(String memberTable) {
        this.memberTable = memberTable;
    }

    public String getDimNum() {
        return getNumber();
    }

    void setTree(View tree) {
        this.tree = tree;
    }

    void addView(View view) {
        views.put(view.getId(), view);
    }

    Map<Long, View> getViews() {
        return views;
    }

    /** The view of that id, or null (no such view, or no view asked for). */
    public View getView(Long viewId) {
        return viewId == null ? null : views.get(viewId);
    }

    /** The member tree for a view id of null or 0, else that view (null when the dimension has no such view). */
    private View tree(Long viewId) {
        return viewId == null || viewId == 0L ? tree : views.get(viewId);
    }

    public Member getMember(String number) {
        return tree.getMember(number);
    }

    public Member getMember(Long viewId, String number) {
        View view = tree(viewId);
        return view == null ? null : view.getMember(number);
    }

    public Member getMember(Long viewId, Long memberId) {
        View view = tree(viewId);
        return view == null ? null : view.getMember(memberId);
    }

    public Member getRootMember(Long viewId) {
        View view = tree(viewId);
        return view == null ? null : view.getRoot();
    }

    /** The members of the tree or view in tree order. */
    public List<Member> getMembers(Long viewId) {
        View view = tree(viewId);
        return view == null ? Collections.emptyList() : view.getAllMemberSort();
    }

    public List<Member> getAllMemberSort() {
        return tree.getAllMemberSort();
    }

    public List<Member> getLeafMembers() {
        return tree.getLeafMembers();
    }

    public List<Member> getLeafMembers(Long viewId) {
        View view = tree(viewId);
        return view == null ? new ArrayList<>() : view.getLeafMembers();
    }

    /** The members a dataset uses: those bound to no dataset or to that one. */
    public List<Member> getAllMembersByDataSetId(Long datasetId) {
        return tree.getAllMemberSort().stream()
                .filter(m -> m.getDatasetId() == null || m.getDatasetId().equals(datasetId))
                .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return getNumber();
    }
}

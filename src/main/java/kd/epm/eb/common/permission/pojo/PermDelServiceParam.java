/*
 * Bundles the inputs for deleting member permission rows, on top of the shared model and
 * business-model settings. Each field is a plain mutable property with no validation and no
 * defaults, so an unset object field reads as null and openNewTx as false.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;

/**
 * The parameters of the deletion of users' member permission rows.
 */
public class PermDelServiceParam extends PermServiceParam {
    /**
     * Has the shape that DetailRecordByRowFilterHandler looks up: a user id maps to a set of keys,
     * and each key lists member ids with each id followed by ",", for example "101,202," for two
     * dimensions.
     */
    private Map<Long, Set<String>> toDelMemberMap;
    private Set<Long> refMemberIdSet;
    private List<MemberTree> dimensionTrees;
    /**
     * Has the type of the index list that DetailRecordByRowFilterHandler walks, where the i-th
     * part of a key is the stored id at position get(i). For example, [1,0] on a stored "5,7"
     * gives "7,5,".
     */
    private List<Integer> dimIndexList;
    private Map<String, Long> targetUserIdNumberMap;
    private DimMemberPermChecker givePermChecker;
    /**
     * A permission group (PermGroupEnum), unlike the permType of PermQueryServiceParam, which is a
     * DimMembPermType.
     */
    private PermGroupEnum permType;
    private boolean openNewTx;

    public Map<Long, Set<String>> getToDelMemberMap() {
        return toDelMemberMap;
    }

    public void setToDelMemberMap(Map<Long, Set<String>> toDelMemberMap) {
        this.toDelMemberMap = toDelMemberMap;
    }

    public Set<Long> getRefMemberIdSet() {
        return refMemberIdSet;
    }

    public void setRefMemberIdSet(Set<Long> refMemberIdSet) {
        this.refMemberIdSet = refMemberIdSet;
    }

    public List<MemberTree> getDimensionTrees() {
        return dimensionTrees;
    }

    public void setDimensionTrees(List<MemberTree> dimensionTrees) {
        this.dimensionTrees = dimensionTrees;
    }

    public List<Integer> getDimIndexList() {
        return dimIndexList;
    }

    public void setDimIndexList(List<Integer> dimIndexList) {
        this.dimIndexList = dimIndexList;
    }

    public Map<String, Long> getTargetUserIdNumberMap() {
        return targetUserIdNumberMap;
    }

    public void setTargetUserIdNumberMap(Map<String, Long> targetUserIdNumberMap) {
        this.targetUserIdNumberMap = targetUserIdNumberMap;
    }

    public DimMemberPermChecker getGivePermChecker() {
        return givePermChecker;
    }

    public void setGivePermChecker(DimMemberPermChecker givePermChecker) {
        this.givePermChecker = givePermChecker;
    }

    public PermGroupEnum getPermType() {
        return permType;
    }

    public void setPermType(PermGroupEnum permType) {
        this.permType = permType;
    }

    public boolean isOpenNewTx() {
        return openNewTx;
    }

    public void setOpenNewTx(boolean openNewTx) {
        this.openNewTx = openNewTx;
    }
}

package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.eb.common.enums.RangeEnum;

/**
 * A tree of members: a view of a dimension, or the dimension's own member tree.
 */
public class View extends BaseCache {
    private Member root;
    private final Map<String, Member> byNumber = new HashMap<>();
    private final Map<Long, Member> byId = new HashMap<>();
    private final List<Member> sorted = new ArrayList<>();

    /**
     * Links the members to their parents (parentKeys: a member's key to its parent's key; the key is the
     * member id, or the view member id in a view), then orders the tree by dseq.
     */
    void build(Map<Long, Member> byKey, Map<Long, Long> parentKeys) {
        byKey.forEach((key, member) -> {
            Member parent = byKey.get(parentKeys.get(key));
            if (parent != null) {
                member.setParent(parent);
            } else if (root == null || member.getLevel() < root.getLevel()) {
                root = member;
            }
            byNumber.put(member.getNumber(), member);
            byId.put(member.getId(), member);
        });
        byKey.values().forEach(Member::sortChildren);
        if (root != null) {
            sorted.addAll(root.getRange(RangeEnum.INCLUDE_ALL_CHILDREN));
        }
    }

    public Member getRoot() {
        return root;
    }

    public Member getMember(String number) {
        return byNumber.get(number);
    }

    public Member getMember(Long id) {
        return byId.get(id);
    }

    /** Every member of the tree, parents before their children, siblings by dseq. */
    public List<Member> getAllMemberSort() {
        return new ArrayList<>(sorted);
    }

    List<Member> getLeafMembers() {
        return sorted.stream().filter(Member::isLeaf).collect(Collectors.toList());
    }
}

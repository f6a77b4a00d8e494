package kd.epm.eb.common.cache.impl.perm;

import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.membPerm.MemberItem;

/**
 * A member of the model cache in a combination checked for permission.
 */
public class PermMemberItem extends MemberItem {

    public PermMemberItem(boolean check, Member member) {
        super(check, member.getId(), member.getNumber());
    }
}

package kd.epm.eb.common.centralrelation;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * One line of a central relation scheme: an entity and its central dimension members (dimension key to
 * conditions). A snapshot's hash code is computed over its lines, so equality is by value.
 */
public class CentralRelation {

    private Long schemeId;
    private Long entityId;
    private Integer seq;
    private Map<String, List<MemberCondition>> centralDimMemberInfo;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public void setCentralDimMemberInfo(Map<String, List<MemberCondition>> centralDimMemberInfo) {
        this.centralDimMemberInfo = centralDimMemberInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CentralRelation)) {
            return false;
        }
        CentralRelation other = (CentralRelation) o;
        return Objects.equals(schemeId, other.schemeId) && Objects.equals(entityId, other.entityId)
                && Objects.equals(seq, other.seq) && Objects.equals(centralDimMemberInfo, other.centralDimMemberInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(schemeId, entityId, seq, centralDimMemberInfo);
    }
}

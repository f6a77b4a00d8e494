package kd.epm.eb.control.face;

import java.math.BigDecimal;
import java.util.Map;

import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.impl.model.ControlSetting;

/**
 * The budget, what is taken and the balance of one member row over one control period.
 */
public interface IBudgetBalance extends IControlParam {

    BizModel getBizModel();

    BigDecimal getBudget();

    BigDecimal getBalance();

    /** The member of the dimension on the budget side (true) or the request side (false); null when none. */
    Member getMember(boolean budgetSide, String dimNumber);

    Member getVersion(boolean budgetSide);

    Member getCurrency(boolean budgetSide);

    Member getYear(boolean budgetSide);

    Member getPeriod(boolean budgetSide);

    /** Sets the request-side member of the member's own dimension. */
    void setReqMember(Member member);

    /** The control setting the row falls under; null when none. */
    ControlSetting getSetting();

    /** True when adjustment bills are checked against this balance. */
    boolean getAdjustCheckBeyond();

    @Override
    Map<String, Object> toMap();
}

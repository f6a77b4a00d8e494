/*
 * Built by QueryBalanceImpl per row and control type, filled with both member maps, then given the
 * budget and what is taken. The balance is derived on each call, never stored. The setting it was
 * built with decides whether adjustment bills are checked against it.
 */
package kd.epm.eb.control.impl.model;

import java.math.BigDecimal;
import java.util.Map;

import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * The balance of a member row over one control period: the budget read from the cube, less what the control
 * records have taken.
 */
public class BudgetBalance extends ControlParam implements IBudgetBalance {
    private final BizModel bizModel;
    private final BgControlSettingTypeEnum type;
    private final ControlSetting setting;
    /**
     * Budget and occupation default to zero, so a balance not yet filled reads as zero rather than
     * failing.
     */
    private BigDecimal budget = BigDecimal.ZERO;
    private BigDecimal occupation = BigDecimal.ZERO;

    public BudgetBalance(BizModel bizModel, BgControlSettingTypeEnum type, ControlSetting setting) {
        this.bizModel = bizModel;
        this.type = type;
        this.setting = setting;
    }

    @Override
    public BizModel getBizModel() {
        return bizModel;
    }

    @Override
    public BigDecimal getBudget() {
        return budget;
    }

    public void setBudget(BigDecimal budget) {
        this.budget = budget;
    }

    public void setOccupation(BigDecimal occupation) {
        this.occupation = occupation;
    }

    @Override
    public BigDecimal getBalance() {
        // Example: a budget of 1000 and an occupation of 1200 give -200; a negative balance is not
        // clamped.
        return budget.subtract(occupation);
    }

    @Override
    public Member getMember(boolean budgetSide, String dimNumber) {
        return getMembers(budgetSide).get(dimNumber);
    }

    @Override
    public Member getVersion(boolean budgetSide) {
        return getMember(budgetSide, "Version");
    }

    @Override
    public Member getCurrency(boolean budgetSide) {
        return getMember(budgetSide, "Currency");
    }

    @Override
    public Member getYear(boolean budgetSide) {
        return getMember(budgetSide, "Year");
    }

    @Override
    public Member getPeriod(boolean budgetSide) {
        // Reads only the Period dimension; a row whose period is on BudgetPeriod has it reached
        // through getMember with that dimension number.
        return getMember(budgetSide, "Period");
    }

    @Override
    public void setReqMember(Member member) {
        // Keyed by the member's own dimension number, so it replaces any request-side member of
        // that dimension; the member must carry a dimension.
        getMembers(false).put(member.getDimension().getNumber(), member);
    }

    @Override
    public ControlSetting getSetting() {
        return setting;
    }

    @Override
    public boolean getAdjustCheckBeyond() {
        // False when the row matched no setting.
        return setting != null && setting.isAdjustCheck();
    }

    @Override
    public Map<String, Object> toMap() {
        // Extends the budget-side members and amount from ControlParam with the control type,
        // budget, occupation and the derived balance.
        Map<String, Object> map = super.toMap();
        map.put("controlType", type.getNumber());
        map.put("budget", budget);
        map.put("occupation", occupation);
        map.put("balance", getBalance());
        return map;
    }
}

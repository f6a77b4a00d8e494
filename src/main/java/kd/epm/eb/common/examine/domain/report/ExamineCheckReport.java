/*
 * Collects the outcome of a cross-check run as a serializable bean. Setters fill in the template,
 * trigger event, process type and executor, plus the ids of the report process, approval bill and
 * current period. Failed checks go into a list that starts empty. Each Check carries its number,
 * name and formula, a fail count set apart from its cells, and a list of Cell objects. Each Cell
 * keeps its page members, its other members and the two side values. Pass or fail is never stored;
 * it follows from whether the failed-check list is empty.
 */
package kd.epm.eb.common.examine.domain.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;

/**
 * The report of a cross-check run: what was checked, on which event and by whom, and each check that failed.
 */
public class ExamineCheckReport implements Serializable {
    /**
     * Fixed at 1; changing it makes reports serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String templateNumber;
    private TriggerEventEnum triggerEvent;
    private ProcessTypeEnum processType;
    private Long executorId;
    private Long reportProcessId;
    private Long approveBillId;
    private Long currPeriodId;
    /**
     * Final and exposed by getFailedChecks, so callers add checks to this very list; a report with
     * none added passes.
     */
    private final List<Check> failedChecks = new ArrayList<>();

    /** True when no check failed. */
    public boolean isPass() {
        return failedChecks.isEmpty();
    }

    public List<Check> getFailedChecks() {
        return failedChecks;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public TriggerEventEnum getTriggerEvent() {
        return triggerEvent;
    }

    public void setTriggerEvent(TriggerEventEnum triggerEvent) {
        this.triggerEvent = triggerEvent;
    }

    public ProcessTypeEnum getProcessType() {
        return processType;
    }

    public void setProcessType(ProcessTypeEnum processType) {
        this.processType = processType;
    }

    public Long getExecutorId() {
        return executorId;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public Long getReportProcessId() {
        return reportProcessId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public Long getCurrPeriodId() {
        return currPeriodId;
    }

    public void setCurrPeriodId(Long currPeriodId) {
        this.currPeriodId = currPeriodId;
    }

    /** A failed check: its formula, how many cells fail it, and the first page of them. */
    public static class Check implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String number;
        private final String name;
        private final String formula;
        /**
         * Set separately from cells, so it can exceed cells.size() when only the first page of
         * failing cells is kept.
         */
        private int failCount;
        /**
         * Starts empty and is filled through getCells; the constructor leaves it untouched.
         */
        private final List<Cell> cells = new ArrayList<>();

        public Check(String number, String name, String formula) {
            this.number = number;
            this.name = name;
            this.formula = formula;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getFormula() {
            return formula;
        }

        public int getFailCount() {
            return failCount;
        }

        public void setFailCount(int failCount) {
            this.failCount = failCount;
        }

        public List<Cell> getCells() {
            return cells;
        }
    }

    /** A failing cell: its members of the page dimensions and of the others, and the values of both sides. */
    public static class Cell implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The maps are stored as given, not copied, so later changes to the caller's maps show
         * through here.
         */
        private final Map<String, String> page;
        private final Map<String, String> members;
        /**
         * Holds the formula's two side values for this cell, stored as passed with no null check.
         */
        private final BigDecimal left;
        private final BigDecimal right;

        public Cell(Map<String, String> page, Map<String, String> members, BigDecimal left, BigDecimal right) {
            this.page = page;
            this.members = members;
            this.left = left;
            this.right = right;
        }

        public Map<String, String> getPage() {
            return page;
        }

        public Map<String, String> getMembers() {
            return members;
        }

        public BigDecimal getLeft() {
            return left;
        }

        public BigDecimal getRight() {
            return right;
        }
    }
}

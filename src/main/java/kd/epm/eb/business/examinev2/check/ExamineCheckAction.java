/*
 * Runs cross-checks over report ranges. doExamineCheck expands each range into cells, either as a
 * cross product or by position, and drops the cells the dimension relations forbid. For every
 * check it evaluates both formula sides at all cells of a range, with one cube query per term, and
 * compares the sides cell by cell. The setters must fill checkRangeList, examineBoList and
 * templateIdToNumMap before the call, and bizModelId is derived from datasetId when it is missing.
 * Each failing check is reported with its fail count and up to pageSize cells.
 */
package kd.epm.eb.business.examinev2.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * A cross-check (勾稽检查) run on the cells of a report's range. A check (an eb_examine row) compares its left
 * side with its right side by its operator (=, <>, >, >=, <, <=); a side is a sum of terms such as
 * [Account.A0101]+[Account.A0102], a term being the cube value at the cell with the term's members put in
 * (several as [Account.A01,Version.V02]). The report lists each check that fails, with its first pageSize cells.
 */
public class ExamineCheckAction {
    private static final String APP = "epm-eb-business";
    /**
     * Matches one signed term: group 1 is the optional sign and group 2 is the text inside the
     * brackets. For example, "-[Account.A01,Version.V02]" gives "-" and "Account.A01,Version.V02".
     */
    private static final Pattern TERM = Pattern.compile("([+-]?)\\[([^\\]]+)]");

    private Long modelId;
    private TriggerEventEnum targetEvent;
    private ProcessTypeEnum processTypeEnum;
    private Long executorId;
    private Long datasetId;
    private List<Map<String, List<String>>> checkRangeList;
    private Long templateId;
    private Long reportProcessId;
    private List<ExamineBo> examineBoList;
    /**
     * Only TRUE selects the cross product; null and false pair the members by position.
     */
    private Boolean cartesian;
    private int pageSize;
    private Long approveBillId;
    private Long bizModelId;
    private Long currPeriodId;
    /**
     * Maps a dimension to its allowed members. dimRelList holds the allowed combinations, and
     * pageDims names the dimensions reported on the page side.
     */
    private Map<String, Set<String>> dimRelMap;
    private List<Map<String, String>> dimRelList;
    private Set<String> pageDims;
    private Map<Long, String> templateIdToNumMap;

    public ExamineCheckReport doExamineCheck() {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        if (cache == null) {
            throw new KDBizException(ResManager.loadKDString("体系“%s”不存在。", "ExamineCheckAction_0", APP, modelId));
        }
        // checkMember resolves members against bizModelId, so when only a dataset is given, that
        // dataset's business model is used.
        if (bizModelId == null && datasetId != null) {
            bizModelId = cache.getBusModelByDataSet(datasetId);
        }
        List<List<Map<String, String>>> ranges = new ArrayList<>();
        // All ranges are expanded and validated before any check runs, so a bad member or an
        // uneven range fails the call without producing a partial report.
        for (Map<String, List<String>> range : checkRangeList) {
            ranges.add(cells(range, cache));
        }
        ExamineCheckReport report = new ExamineCheckReport();
        report.setTemplateNumber(templateIdToNumMap.get(templateId));
        report.setTriggerEvent(targetEvent);
        report.setProcessType(processTypeEnum);
        report.setExecutorId(executorId);
        report.setReportProcessId(reportProcessId);
        report.setApproveBillId(approveBillId);
        report.setCurrPeriodId(currPeriodId);
        for (DynamicObject examine : examines()) {
            String number = examine.getString("number");
            String operator = examine.getString("operator");
            ExamineCheckReport.Check check = new ExamineCheckReport.Check(number, examine.getString("name"),
                    examine.getString("leftformula") + " " + operator + " " + examine.getString("rightformula"));
            // A check's fail count and listed cells accumulate over all ranges.
            for (List<Map<String, String>> cells : ranges) {
                BigDecimal[] left = side(number, examine.getString("leftformula"), cells, cache);
                BigDecimal[] right = side(number, examine.getString("rightformula"), cells, cache);
                for (int i = 0; i < cells.size(); i++) {
                    // Both sides hold one zero-based sum per cell in the same order, so index i
                    // compares the same cell on each side.
                    if (!holds(number, operator, left[i], right[i])) {
                        fail(check, cells.get(i), left[i], right[i]);
                    }
                }
            }
            // Checks that hold at every cell are left out of the report.
            if (check.getFailCount() > 0) {
                report.getFailedChecks().add(check);
            }
        }
        return report;
    }

    /** The rows of the checks to run, in the order given. */
    private List<DynamicObject> examines() {
        // The query returns rows in no set order, so they are keyed by id and reassembled in the
        // given order. The model filter makes a check of another model count as missing.
        List<Long> ids = examineBoList.stream().map(ExamineBo::getId).collect(Collectors.toList());
        Map<Long, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_examine", "id,number,name,leftformula,operator,rightformula",
                new QFilter("id", "in", ids).and("model", "=", modelId).toArray())) {
            rows.put(row.getLong("id"), row);
        }
        List<DynamicObject> examines = new ArrayList<>();
        for (Long id : ids) {
            if (!rows.containsKey(id)) {
                throw new KDBizException(ResManager.loadKDString("勾稽检查“%s”不存在。", "ExamineCheckAction_1", APP, id));
            }
            examines.add(rows.get(id));
        }
        return examines;
    }

    /** The cells of a range that the dimension relations allow. */
    private List<Map<String, String>> cells(Map<String, List<String>> range, IModelCacheHelper cache) {
        // Every member of the range must exist in the business model before expansion, or the run
        // fails.
        range.forEach((dim, members) -> members.forEach(member -> checkMember(cache, dim, member)));
        List<Map<String, String>> cells = new ArrayList<>();
        if (Boolean.TRUE.equals(cartesian)) {
            // Starting from one empty cell, each dimension multiplies the list: {Entity:[E1,E2],
            // Account:[A1,A2,A3]} gives 2×3=6 cells. An empty member list leaves no cells at all.
            cells.add(new TreeMap<>());
            for (Map.Entry<String, List<String>> dim : range.entrySet()) {
                List<Map<String, String>> next = new ArrayList<>();
                for (Map<String, String> cell : cells) {
                    for (String member : dim.getValue()) {
                        Map<String, String> longer = new TreeMap<>(cell);
                        longer.put(dim.getKey(), member);
                        next.add(longer);
                    }
                }
                cells = next;
            }
        } else {
            // Positional mode needs lists of one length: [E1,E2] with [A1,A2] gives E1/A1 and
            // E2/A2, while lengths 2 and 3 throw. An empty range gives no cells.
            Set<Integer> sizes = range.values().stream().map(List::size).collect(Collectors.toSet());
            if (sizes.size() > 1) {
                throw new KDBizException(ResManager.loadKDString("检查范围中各维度的成员个数不同。", "ExamineCheckAction_2", APP));
            }
            for (int i = 0; i < (sizes.isEmpty() ? 0 : sizes.iterator().next()); i++) {
                Map<String, String> cell = new TreeMap<>();
                for (Map.Entry<String, List<String>> dim : range.entrySet()) {
                    cell.put(dim.getKey(), dim.getValue().get(i));
                }
                cells.add(cell);
            }
        }
        // The cells are TreeMaps, so equal cells are equal map keys when the cube values are
        // looked up later.
        cells.removeIf(cell -> !related(cell));
        return cells;
    }

    /** Whether the dimension relations allow the cell: an allowed member of each related dimension, and one of the
     * allowed combinations (on the dimensions it names) when there are any. */
    private boolean related(Map<String, String> cell) {
        for (Map.Entry<String, Set<String>> rel : MapUtils.emptyIfNull(dimRelMap).entrySet()) {
            // A dimension that the cell lacks is not constrained.
            if (cell.containsKey(rel.getKey()) && !rel.getValue().contains(cell.get(rel.getKey()))) {
                return false;
            }
        }
        // A combination matches when every dimension it names that the cell also holds agrees.
        // With no combinations, every cell passes.
        return CollectionUtils.isEmpty(dimRelList) || dimRelList.stream().anyMatch(rel -> rel.entrySet().stream()
                .allMatch(e -> !cell.containsKey(e.getKey()) || e.getValue().equals(cell.get(e.getKey()))));
    }

    private void checkMember(IModelCacheHelper cache, String dim, String member) {
        if (cache.getMemberByAnyView(bizModelId, dim, member) == null) {
            throw new KDBizException(ResManager.loadKDString("维度“%1$s”中没有成员“%2$s”。", "ExamineCheckAction_3", APP, dim, member));
        }
    }

    /** A side's value at each cell: the sum of its terms. */
    private BigDecimal[] side(String examine, String formula, List<Map<String, String>> cells, IModelCacheHelper cache) {
        BigDecimal[] sums = new BigDecimal[cells.size()];
        Arrays.fill(sums, BigDecimal.ZERO);
        // Spaces are removed first, so "[A.x] + [B.y]" parses.
        String text = formula.replace(" ", "");
        Matcher term = TERM.matcher(text);
        int end = 0;
        // term.start()==end requires the terms to run back to back from the start. Any other text
        // stops the loop, and the check after the loop rejects it.
        while (term.find() && term.start() == end) {
            end = term.end();
            Map<String, String> put = new TreeMap<>();
            for (String part : term.group(2).split(",")) {
                String[] dimMember = part.split("\\.", 2);
                checkMember(cache, dimMember[0], dimMember.length > 1 ? dimMember[1] : "");
                // The term's members replace the cell's: the cell {Account:A1, Entity:E1} with the
                // term [Account.A0101] reads {Account:A0101, Entity:E1}.
                put.put(dimMember[0], dimMember[1]);
            }
            List<Map<String, String>> targets = new ArrayList<>();
            for (Map<String, String> cell : cells) {
                Map<String, String> target = new TreeMap<>(cell);
                target.putAll(put);
                targets.add(target);
            }
            // A single query per term covers all cells of the range.
            Map<Map<String, String>, BigDecimal> values = read(targets);
            for (int i = 0; i < cells.size(); i++) {
                // A target the cube returns no value for counts as zero.
                BigDecimal value = values.getOrDefault(targets.get(i), BigDecimal.ZERO);
                // Only "-" subtracts; "+" or no sign adds.
                sums[i] = "-".equals(term.group(1)) ? sums[i].subtract(value) : sums[i].add(value);
            }
        }
        // end==0 means no term matched at the start, and end short of the length means text is
        // left over; "[A.x]*2" is rejected this way.
        if (end == 0 || end != text.length()) {
            throw new KDBizException(ResManager.loadKDString("勾稽检查“%1$s”的公式“%2$s”无效。", "ExamineCheckAction_4", APP, examine, formula));
        }
        return sums;
    }

    /** The cube values at the cells (all of one range's dimensions), by cell. */
    private Map<Map<String, String>, BigDecimal> read(List<Map<String, String>> cells) {
        // The query asks for the union of members per dimension, so it may return combinations no
        // target has. The lookup by target map leaves those unused.
        Map<String, Set<String>> members = new TreeMap<>();
        cells.forEach(cell -> cell.forEach((dim, member) -> members.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(member)));
        Map<Map<String, String>, BigDecimal> values = new HashMap<>();
        for (BGCell cell : OlapCommService.getInstance().queryList(new QueryRequest(modelId, datasetId, members))) {
            values.put(cell.getMemberMap(), (BigDecimal) cell.getValue());
        }
        return values;
    }

    private static boolean holds(String examine, String operator, BigDecimal left, BigDecimal right) {
        // compareTo ignores scale, so 1.0 and 1.00 are equal under "=".
        int c = left.compareTo(right);
        switch (operator) {
            case "=":
                return c == 0;
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                // An unknown operator throws, which ends the whole run.
                throw new KDBizException(ResManager.loadKDString("勾稽检查“%1$s”的比较符“%2$s”无效。", "ExamineCheckAction_5", APP, examine, operator));
        }
    }

    /** Counts the failing cell, and lists it while the first page has room (pageSize 0 or less: no limit). */
    private void fail(ExamineCheckReport.Check check, Map<String, String> cell, BigDecimal left, BigDecimal right) {
        check.setFailCount(check.getFailCount() + 1);
        // With a pageSize of 20, the 21st failing cell raises the count to 21 but is not listed.
        if (pageSize > 0 && check.getCells().size() >= pageSize) {
            return;
        }
        Map<String, String> page = new TreeMap<>();
        Map<String, String> members = new TreeMap<>();
        // Without pageDims, every dimension of the cell goes into the members map.
        Set<String> pages = pageDims == null ? new LinkedHashSet<>() : pageDims;
        cell.forEach((dim, member) -> (pages.contains(dim) ? page : members).put(dim, member));
        check.getCells().add(new ExamineCheckReport.Cell(page, members, left, right));
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setTargetEvent(TriggerEventEnum targetEvent) {
        this.targetEvent = targetEvent;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setCheckRangeList(List<Map<String, List<String>>> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public void setExamineBoList(List<ExamineBo> examineBoList) {
        this.examineBoList = examineBoList;
    }

    public void setCartesian(Boolean cartesian) {
        this.cartesian = cartesian;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setApproveBillId(Long approveBillId) {
        this.approveBillId = approveBillId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setCurrPeriodId(Long currPeriodId) {
        this.currPeriodId = currPeriodId;
    }

    public void setDimRelMap(Map<String, Set<String>> dimRelMap) {
        this.dimRelMap = dimRelMap;
    }

    public void setDimRelList(List<Map<String, String>> dimRelList) {
        this.dimRelList = dimRelList;
    }

    public void setPageDims(Set<String> pageDims) {
        this.pageDims = pageDims;
    }

    public void setTemplateIdToNumMap(Map<Long, String> templateIdToNumMap) {
        this.templateIdToNumMap = templateIdToNumMap;
    }
}

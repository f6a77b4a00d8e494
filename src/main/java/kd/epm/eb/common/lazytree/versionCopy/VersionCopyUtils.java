package kd.epm.eb.common.lazytree.versionCopy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

/**
 * The pages a version copy reads and writes a cube in: the members of one dimension, a page holding about a
 * configured number of cells.
 */
public class VersionCopyUtils {
    /** The system parameter of the cells a page holds. */
    private static final String DATA_CNT_PARAM = "VERSION_COPY_DATA_CNT";
    private static final long DEFAULT_DATA_CNT = 100000L;

    /**
     * Reads the cells of the range in the cube and picks the dimension whose members spread them most (the model's
     * order breaks ties): the dimension, and its members that hold cells with their cell counts (none when the
     * range holds no cell).
     */
    public static Pair<String, List<Pair<String, Long>>> getPageDimInfo(Map<String, Set<String>> filterMap,
            String cubeNumber, IModelCacheHelper cache) {
        SelectCommandInfo select = ShrekOlapServiceHelper.selectCommand(filterMap);
        List<String> dims = select.getDims();
        OlapConnection connection = new OlapConnection(cubeNumber);
        List<Object[]> cells;
        try {
            cells = connection.select(select);
        } finally {
            connection.close();
        }
        String pageDim = dims.get(0);
        Map<String, Long> counts = new LinkedHashMap<>();
        for (String dim : cache.getDimensionList().stream().map(BaseCache::getNumber).filter(filterMap::containsKey)
                .collect(Collectors.toList())) {
            int i = dims.indexOf(dim);
            Map<String, Long> dimCounts = cells.stream().collect(Collectors.groupingBy(c -> (String) c[i],
                    LinkedHashMap::new, Collectors.counting()));
            if (dimCounts.size() > counts.size()) {
                pageDim = dim;
                counts = dimCounts;
            }
        }
        return Pair.of(pageDim, counts.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()))
                .collect(Collectors.toList()));
    }

    /** The cells a page holds: the system parameter VERSION_COPY_DATA_CNT, else 100000. */
    public static Long getConfigDataCnt() {
        String value = ParamQueryServiceHelper.getString(0L, DATA_CNT_PARAM);
        return value == null ? DEFAULT_DATA_CNT : Long.valueOf(value);
    }

    /** The members in pages, in order: a page takes members while their cells stay within dataCnt (at least one). */
    public static List<List<String>> getDistinctPageList(List<Pair<String, Long>> distinctCountList, Long dataCnt) {
        List<List<String>> pages = new ArrayList<>();
        List<String> page = new ArrayList<>();
        long cells = 0;
        for (Pair<String, Long> member : distinctCountList) {
            if (!page.isEmpty() && cells + member.getRight() > dataCnt) {
                pages.add(page);
                page = new ArrayList<>();
                cells = 0;
            }
            page.add(member.getLeft());
            cells += member.getRight();
        }
        if (!page.isEmpty()) {
            pages.add(page);
        }
        return pages;
    }
}

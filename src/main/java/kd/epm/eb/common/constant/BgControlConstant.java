package kd.epm.eb.common.constant;

import java.util.Arrays;
import java.util.List;

import kd.epm.eb.common.ebcommon.common.Tuple;

/**
 * Constants of budget control.
 */
public class BgControlConstant {
    /**
     * The columns a control-record table must have beyond those it was first made with: name, SQL type and
     * default (null for a nullable column): the request a record belongs to and its state.
     */
    public static final List<Tuple<String, String, String>> addCRCols = Arrays.asList(
            new Tuple<>("frequestid", "varchar(80)", "' '"),
            new Tuple<>("fstatus", "char(1)", "'1'"));
}

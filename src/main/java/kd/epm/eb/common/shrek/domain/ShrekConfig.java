package kd.epm.eb.common.shrek.domain;

/**
 * The OLAP settings a model's cubes are written with; the stand-in OLAP server takes none, so it holds none.
 */
public class ShrekConfig {
}

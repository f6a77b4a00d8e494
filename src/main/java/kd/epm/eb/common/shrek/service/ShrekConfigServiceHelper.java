/*
 * Gives every model a new, empty ShrekConfig, so callers never share one instance.
 */
package kd.epm.eb.common.shrek.service;

import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.domain.ShrekConfig;

/**
 * The OLAP settings of models.
 */
public class ShrekConfigServiceHelper {

    public static ShrekConfig getDefaultConfig(Model model) {
        return new ShrekConfig();
    }
}

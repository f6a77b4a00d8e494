package kd.epm.eb.olap;

import java.util.Set;

import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;

/**
 * Calls on the OLAP cubes of a model.
 */
public interface IOlapServiceCaller {

    /** True when a cube of the model holds data at (or below) one of these members of the dimension. */
    boolean existData(Long modelId, String dimNumber, Set<Long> memberIds);

    /** Adds the request's cell values to those stored in the dataset's cube. */
    void saveByAdd(IKDOlapRequest request);
}

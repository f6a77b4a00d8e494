// Stand-in for the EPM basic services' data-integration SPI: what the integration reads from a business app's models.
package kd.epm.epbs.business.di.spi;

import java.util.Map;

public interface IDISpiService {

    /** The dataset's dimensions: dimension id to its number and name. */
    Map<Long, Map<String, Object>> getAllDimenNumberByModel(Long modelId, Long datasetId);

    /** The member's number and name, or null when there is no such member. */
    Map<String, Object> findMemberByNumber(Long modelId, Long datasetId, String dimensionNumber, String memberNumber);
}

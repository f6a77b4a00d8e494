package kd.epm.eb.common.cache.propertycache.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * The member property cache of a model: the custom properties of its dimensions with their values, read once, at
 * the stamp (database and version of the model's properties) the cache was taken at.
 */
public class MemberPropCache {
    private final Long modelId;
    private final String stamp;
    /** Dimension number to its properties, read on first use. */
    private Map<String, List<CustomProperty>> properties;

    public MemberPropCache(Long modelId, String stamp) {
        this.modelId = modelId;
        this.stamp = stamp;
    }

    public Long getModelId() {
        return modelId;
    }

    public String getStamp() {
        return stamp;
    }

    /** The dimension's property of that id, or null. */
    public CustomProperty getProperty(String dimNumber, Long propertyId) {
        return getProperties(dimNumber).stream().filter(p -> p.getId().equals(propertyId)).findFirst().orElse(null);
    }

    /** The value of that number of the dimension's property of that number, or null. */
    public CustomPropertyValue getPropertyValue(String dimNumber, String propertyNumber, String valueNumber) {
        return getProperties(dimNumber).stream().filter(p -> p.getNumber().equals(propertyNumber))
                .flatMap(p -> p.getValues().stream()).filter(v -> v.getNumber().equals(valueNumber)).findFirst().orElse(null);
    }

    private synchronized List<CustomProperty> getProperties(String dimNumber) {
        if (properties == null) {
            properties = new HashMap<>();
            Map<Long, CustomProperty> byId = new HashMap<>();
            for (DynamicObject row : QueryServiceHelper.query("eb_customproperty", "id,number,dimension.number",
                    new QFilter("model", "=", modelId).toArray())) {
                CustomProperty property = new CustomProperty(row.getLong("id"), row.getString("number"));
                byId.put(property.getId(), property);
                properties.computeIfAbsent(row.getString("dimension.number"), k -> new ArrayList<>()).add(property);
            }
            for (DynamicObject row : QueryServiceHelper.query("eb_custompropertyvalue", "id,number,property",
                    new QFilter("property", "in", byId.keySet()).toArray(), "dseq")) {
                byId.get(row.getLong("property")).getValues().add(new CustomPropertyValue(row.getLong("id"), row.getString("number")));
            }
        }
        return properties.getOrDefault(dimNumber, Collections.emptyList());
    }
}

// Stand-in for the platform's form configuration: the entity type a form shows.
package kd.bos.form;

public class FormConfig {
    private String entityTypeId;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}

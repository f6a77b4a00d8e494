package kd.epm.eb.cube.dimension.entitys;

/**
 * What the dimension management form works on: a model and one of its dimensions.
 */
public class DimManagerInfo {
    private Long model;
    private Long dimension;

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getDimension() {
        return dimension;
    }

    public void setDimension(Long dimension) {
        this.dimension = dimension;
    }
}

// Stand-in for the platform's form view: a view without a page, so that a form action can run on the server. It
// holds its show parameter, its services (the page cache) and a data model.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;

public class FormView {
    private final Map<Class<?>, Object> services = new HashMap<>();
    private FormShowParameter formShowParameter;
    private final IDataModel model = new IDataModel() {
    };

    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public void initialize(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }

    /** Keeps the show parameter in the page cache, as a view that is opened again reads it. */
    public void cacheFormShowParameter() {
        getService(IPageCache.class).put("formShowParameter", SerializationUtils.toJsonString(formShowParameter));
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IDataModel getModel() {
        return model;
    }
}

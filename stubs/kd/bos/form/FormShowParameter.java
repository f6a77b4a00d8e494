// Stand-in for the platform's form show parameter: the app, page and configuration a view is opened with.
package kd.bos.form;

public class FormShowParameter {
    private String appId;
    private String pageId;
    private FormConfig formConfig;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public FormConfig getFormConfig() {
        return formConfig;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }
}

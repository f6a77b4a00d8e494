// Stand-in for the platform's page cache: text values by key, kept for one page.
package kd.bos.form;

public interface IPageCache {

    void put(String key, String value);
}

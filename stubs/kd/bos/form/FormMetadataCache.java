// Stand-in for the platform's form metadata cache: the app a form belongs to, from the platform's form table.
package kd.bos.form;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FormMetadataCache {

    /** The app of the form, given by the app's number (t_bos_entityobject.fbizappid names a row of t_meta_bizapp). */
    public static String getFormAppId(String formNumber) {
        try (DataSet forms = DB.queryDataSet("formApp", DBRoute.of("meta"), "select a.fnumber from t_bos_entityobject f"
                + " join t_meta_bizapp a on a.fid = f.fbizappid where f.fnumber = ?", new Object[]{formNumber})) {
            if (!forms.hasNext()) {
                throw new IllegalArgumentException("no form " + formNumber);
            }
            return forms.next().getString("fnumber");
        }
    }
}

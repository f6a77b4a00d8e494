package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.olap.dataSources.OlapConnection;

/**
 * Changes to the members of a cube.
 */
public class OlapServiceHelper {

    /** Gives the cube a new member of the dimension, at its top. */
    public static void createMember(String cubeNumber, String dimNumber, String memberNumber) {
        OlapConnection connection = new OlapConnection(cubeNumber);
        try {
            connection.addMember(dimNumber, memberNumber, null);
        } finally {
            connection.close();
        }
    }
}

/*
 * Holds a tag's id, its name and a user id, read only through getters.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;

public class Tag implements Serializable {

    private String _id;
    private String user_id;
    private String name;

    public String getId() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return user_id;
    }

}

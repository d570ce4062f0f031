/*
 * Immutable row for a consent results list: a title, a comment and a row type, meant to be one of
 * the three constants below. The constructor does not check the type.
 */
package co.in.midarix.tps.model;

public class ParentConsentResponseModel {

    public static final int TYPE_ACCEPT_HEADER = 0;
    public static final int TYPE_DECLINE_HEADER = 1;
    public static final int TYPE_ITEM = 2;

    public final String title;
    public final String comment;
    public final int type;

    public ParentConsentResponseModel(String title, String comment, int type) {
        this.title = title;
        this.comment = comment;
        this.type = type;
    }

}

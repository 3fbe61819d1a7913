/*
 * Carries query results in one of two shapes: five lookup lists of ItemElement values, or a list
 * of UserBean results. Each constructor fills one shape and sets the other shape's fields to null,
 * so callers must check which getters return non-null lists. The uid is the only mutable field and
 * is set separately.
 */
package mx.talviren.tamps.utils;

import java.io.Serializable;
import java.util.ArrayList;

public class BDItemsBean implements Serializable {

    static final long serialVersionUID=1;
     private final ArrayList<ItemElement> organizationUnit;
    private final ArrayList<ItemElement> organization;
    private final ArrayList<ItemElement> locality;
    private final ArrayList<ItemElement> state;
    private final ArrayList<ItemElement> city;
    private final ArrayList<UserBean> results;
    /**
     * Stays 0 until setUid is called, since neither constructor sets it.
     */
    private  int uid;   

     /**
      * Lookup-list shape: getResults returns null for objects built here.
      */
     public BDItemsBean(ArrayList<ItemElement> organizationUnit, ArrayList<ItemElement> organization, ArrayList<ItemElement> locality, ArrayList<ItemElement> state, ArrayList<ItemElement> city) {
        this.organizationUnit = organizationUnit;
        this.organization = organization;
        this.locality = locality;
        this.state = state;
        this.city = city;
        this.results=null;
    }

    /**
     * Result shape: all five lookup-list getters return null for objects built here.
     */
    public BDItemsBean(ArrayList<UserBean> results) {
        this.results = results;
        this.organizationUnit = null;
        this.organization = null;
        this.locality = null;
        this.state = null;
        this.city = null;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public ArrayList<UserBean> getResults() {
        return results;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public ArrayList<ItemElement> getOrganizationUnit() {
        return organizationUnit;
    }

    public ArrayList<ItemElement> getOrganization() {
        return organization;
    }

    public ArrayList<ItemElement> getLocality() {
        return locality;
    }

    public ArrayList<ItemElement> getState() {
        return state;
    }

    public ArrayList<ItemElement> getCity() {
        return city;
    }

}

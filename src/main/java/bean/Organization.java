/*
 * Holds an organization's token, acronym and full name; only the acronym is readable.
 */
package bean;

public class Organization {
    String token;
    String acronym;
    String fullname;

    public Organization(String token, String acronym, String fullname){
        this.token = token;
        this.acronym = acronym;
        this.fullname = fullname;
    }

    public String getAcronym() {
        return acronym;
    }
}

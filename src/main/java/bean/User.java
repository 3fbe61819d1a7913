/*
 * Data holder for a gateway user. The three-argument constructor fills only token, username and
 * email, so apiKey, accesToken and org stay null, and isAdmin and isActive stay false until their
 * setters run. isAdmin, isActive and email have no getters.
 */
package bean;

/**
 * A gateway user as the login answers it.
 */
public class User {
    String token;
    String username;
    String email;
    String apiKey;
    /**
     * Spelled accesToken here and in its accessors, so renaming must change all three.
     */
    String accesToken;
    boolean isAdmin;
    boolean isActive;
    Organization org;

    public User(){
        
    }

    public User(String token, String username, String email){
        this.token = token;
        this.username = username;
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getAccesToken() {
        return accesToken;
    }

    public void setAccesToken(String accesToken) {
        this.accesToken = accesToken;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public Organization getOrg() {
        return org;
    }

    public void setOrg(Organization org) {
        this.org = org;
    }
}

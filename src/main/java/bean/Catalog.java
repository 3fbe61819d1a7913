/*
 * Plain data holder for a catalog. Each constructor fills a different subset of fields and leaves
 * the rest null or false. group, commandDownload and commandUpload are set only through their
 * setters. Api._createCatalog reads the name, father, dispersemode, encryption and group to build
 * its request body.
 */
package bean;

/**
 * A catalog of the gateway, with the local folder it maps to and the robot command lines that
 * APIServices builds for it.
 */
public class Catalog {
    /**
     * The catalog's key at the gateway; Api puts it in the /catalogs/{token} routes.
     */
    String token;
    String name;
    String father;
    String dispersemode;
    boolean encryption;
    String group;
    String path;
    String commandDownload;
    String commandUpload;

    public Catalog(){
        
    }

    /**
     * Fills only the token and local folder, leaving name, father and dispersemode null.
     */
    public Catalog(String token, String path){
        this.token = token;
        this.path = path;
    }

    /**
     * The argument order is token, name, dispersemode, encryption, father; encryption is false
     * when other constructors are used.
     */
    public Catalog(String token, String name, String dispersemode, boolean encryption, String father){
        this.token = token;
        this.name = name;
        this.dispersemode = dispersemode;
        this.encryption = encryption;
        this.father = father;
    }

    /**
     * Here name comes before token, the reverse of the constructor above, so a swapped call still
     * compiles but stores the values in the wrong fields.
     */
    public Catalog(String name, String token, String father){
        this.name = name;
        this.token = token;
        this.father = father;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFather() {
        return father;
    }

    public void setFather(String father) {
        this.father = father;
    }

    public String getDispersemode() {
        return dispersemode;
    }

    public void setDispersemode(String dispersemode) {
        this.dispersemode = dispersemode;
    }

    public boolean isEncryption() {
        return encryption;
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCommandDownload() {
        return commandDownload;
    }

    public void setCommandDownload(String commandDownload) {
        this.commandDownload = commandDownload;
    }

    public String getCommandUpload() {
        return commandUpload;
    }

    public void setCommandUpload(String commandUpload) {
        this.commandUpload = commandUpload;
    }
}

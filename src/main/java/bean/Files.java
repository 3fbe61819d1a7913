package bean;

import java.io.File;

/**
 * A file of a catalog: its key on the server, name, size and MD5 hash; Service fills one for each
 * local file too.
 */
public class Files {
    /**
     * Shares its simple name with java.nio.file.Files and com.beltadex.Files, so code that uses
     * more than one of them needs qualified names.
     */
    String id;
    String name;
    long size;
    String hash;
    String path;
    File file;

    public Files(){
        
    }

    /**
     * path and file stay null; a local entry gets them through setPath and setFile.
     */
    public Files(String id, String name, long size, String hash){
        this.id = id;
        this.name = name;
        this.size = size;
        this.hash = hash;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFile(File file) {
        this.file = file;
    }
}

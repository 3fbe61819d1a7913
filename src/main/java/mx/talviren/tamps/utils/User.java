/*
 * Holds a user's alias, full name and file path, plus a work directory set after construction.
 * Identity is alias plus file path: fullname and workdirectory are left out of equals and
 * hashCode, and toString shows the full name.
 */
package mx.talviren.tamps.utils;

import java.io.Serializable;
import java.util.Objects;

public class User implements Serializable{
    
    String alias;
    String fullname;
    String filePath;
    /**
     * Null until setWorkdirectory is called, since the constructor does not set it.
     */
    String workdirectory;

    public User(String alias, String fullname, String filePath) {
        this.alias = alias;
        this.fullname = fullname;
        this.filePath = filePath;
    }

    public String getWorkdirectory() {
        return workdirectory;
    }

    public void setWorkdirectory(String workdirectory) {
        this.workdirectory = workdirectory;
    }

    public String getAlias() {
        return alias;
    }

    public String getFullname() {
        return fullname;
    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Objects.hashCode maps a null alias or path to 0, so null fields hash without error.
        hash = 47 * hash + Objects.hashCode(this.alias);
        hash = 47 * hash + Objects.hashCode(this.filePath);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final User other = (User) obj;
        if (!Objects.equals(this.alias, other.alias)) {
            return false;
        }
        if (!Objects.equals(this.filePath, other.filePath)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return fullname;
    }
    
}

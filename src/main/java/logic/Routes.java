/*
 * Supplies the gateway and metadata addresses from the configuration entry named local, loaded
 * through DataBase when a Routes is constructed.
 */
package logic;

import com.database.DataBase;
import com.database.FileDB;

import java.util.HashMap;

public class Routes {
    DataBase db = new DataBase();
    HashMap<String, FileDB> config = db.getFileList();
    /**
     * Without a local entry this is null, and both getters then throw NullPointerException.
     */
    FileDB localConfig = config.get("local");
    
    public String getGateway(){
        return localConfig.gateway;
        
    }
    
    public String getMetadata(){
        return localConfig.metadata;
       
    }
    
}

package com.database;

import java.util.HashMap;

/**
 * 
 * Reads the local configuration from the config file.
 * 
 */

public class Test {
	
	
      public static void main(String[] args) {
		
    	  DataBase db = new DataBase();
    	  
    	  // Null if the config file did not exist before or holds fewer than eight lines.
    	  HashMap<String, FileDB> config = db.getFileList();
    	  if (config == null) {
    		  System.err.println("config.db holds no configuration: run com.database.Config first");
    		  System.exit(1);
    	  }
    	  
    	  // The only key written and read is "local".
    	  FileDB localConfig = config.get("local");
    	  
    	  //Now it's packed into a class ready to use
    	  String fkeyring = localConfig.fkeyring;
    	  String pass = localConfig.pass;
    	  String sPolicies = localConfig.permises;
    	  String attributes = localConfig.attributes;
    	  
    	  System.out.println(fkeyring);
    	  //Now just pass this attributes to decrypt file
	}

}

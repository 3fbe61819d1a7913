/*
 * Downloads one file identified by its key. run loads the "local" entry of the database file list
 * and fetches the file's JSON metadata. It reads the name, chunk count and dispersal mode, gets
 * the server list from Communication_2.userSync, and calls retrieve with the keyring path, alias
 * and password from that local entry. Malformed metadata prints a stack trace and returns before
 * any server is contacted; an exception from retrieve is printed and the method still ends
 * normally.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;
import Communication.Modes;
import Communication.Stats;

import com.database.DataBase;
import com.database.FileDB;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RobotWorker {

	
	DataBase db;
	HashMap<String, FileDB> config;
	FileDB localConfig;
    String organization;
	String keyfile;
	Communication_2 com;
	List<Thread> pool;
	String keyresource;
	String path;
	
	public RobotWorker(String keyfile, String keyresource, Communication_2 c, String organization, String path){
		this.keyfile = keyfile;
		this.com = c;
		this.organization = organization;
		this.keyresource = keyresource;
		this.path = path;
	}

	public void run() {
	
		db = new DataBase();
		this.config = db.getFileList();
		// If the list has no "local" entry, localConfig is null and the next line throws
		// NullPointerException.
		this.localConfig = this.config.get("local");
		System.out.println(this.localConfig.metadata);
    	JSONObject json = com.getFileInformation(this.localConfig.metadata, this.keyfile);
    	String oName;
		try {
			oName = json.getString("namefile");
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
    	Modes mode;
		try {
			System.out.println("CHUNKS  "+json.getString("chunks"));
			// validates that the chunk count is numeric
			Integer.parseInt(json.getString("chunks"));
			System.out.println("DISPERSE  "+json.getString("disperse"));
			// The "disperse" text must match a Modes constant exactly, or valueOf throws
			// IllegalArgumentException, which is caught below like bad metadata.
			mode = Modes.valueOf(json.getString("disperse"));	
			
		} catch (IllegalArgumentException | JSONException e1) {
			e1.printStackTrace();
			return;
		}

		Stats st = new Stats();

		// The servers found here, along with the same mode and Stats, are what retrieve reads
		// from.
		String[] servers = Communication_2.userSync(this.localConfig.metadata, this.keyfile, this.keyresource, mode, com.getToken(), st);

		String fkeyring = this.localConfig.fkeyring;
        // The alias is the keyring's file name minus ".keyring", e.g. "/k/user.keyring" gives
        // "user".
        String alias = new File(fkeyring).getName().replace(".keyring", "");
        String pass = this.localConfig.pass;
        try {
			com.retrieve(this.localConfig.metadata, servers, this.keyfile, oName, mode, fkeyring, alias, pass, st, this.path, this.keyresource);
	    } catch (Exception e) {
			e.printStackTrace();
	    }
        System.out.println("fin");
	}

	
}

/*
 * Reads the "local" entry from the DataBase file list, requests the file information for keyfile
 * using its metadata, and prints the "namefile" value.
 */
package Communication;

import com.database.DataBase;
import com.database.FileDB;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Test {

	public static void main(String[] args) {
		
		String tokenuser = "YOUR_USER_TOKEN";
		String tokenapp = "YOUR_APP_TOKEN";
		String keyfile= "YOUR_FILE_KEY";
		Communication_2 com = new Communication_2(tokenuser, tokenapp);
		DataBase db = new DataBase();
		HashMap<String, FileDB> config = db.getFileList();
		FileDB localConfig = config.get("local");
		JSONObject json = com.getFileInformation2(localConfig.metadata,keyfile);
		// oName stays empty when "namefile" is missing, because the JSONException is only printed.
		String oName="";
		try {
			oName = json.getString("namefile");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		System.out.println("son: "+oName);
	}
}

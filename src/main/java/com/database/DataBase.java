/*
 * Keeps the local configuration as eight positional lines in config.db in the working directory
 * and as one FileDB under the key "local". The constructor loads the file if it exists, otherwise
 * creates it empty and leaves the map null; insertFile rewrites both map and file, and load reads
 * them back in the same order.
 */
package com.database;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Scanner;

public class DataBase {

	private HashMap<String, FileDB> fileList;

	File database;

	public static void main(String[] args) throws FileNotFoundException {

		DataBase db = new DataBase();
		System.out.println(db.getFileList());

	}

	/**
	 * Instance initializers run before the constructor body, so fileName is already set when the
	 * constructor uses it.
	 */
	String fileName = "config.db";

	public DataBase() {
		database = new File(fileName);
		if (!database.exists()) {
			try {
				database.createNewFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} else {
			try {
				fileList = load();
			} catch (FileNotFoundException | NoSuchElementException e) {
				// A file shorter than eight lines, such as the empty one made above, leaves fileList null.
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads config.db by its literal name; fewer than eight lines throws NoSuchElementException,
	 * and lines after the eighth are ignored.
	 */
	public HashMap load() throws FileNotFoundException {

		Scanner sc = new Scanner(new File("config.db"));

		HashMap<String, FileDB> mapInFile = new HashMap<String, FileDB>();

		String fkeyring = sc.nextLine();
		String pass = sc.nextLine();
		String fabekey = sc.nextLine();
		String attributes = sc.nextLine();
		String permises = sc.nextLine();
		String metadata = sc.nextLine();
		String gateway = sc.nextLine();
		String downloadsFolder = sc.nextLine();
		sc.close();
	
		System.out.println(fkeyring);
		//Local config files are not shared
		FileDB db = new FileDB(fkeyring, pass, fabekey, attributes, permises, metadata, gateway, downloadsFolder);
		mapInFile.put("local", db);

		System.out.println(mapInFile);
		return mapInFile;
	}
	
	public void insertFile(String fkeyring, String pass, String fabekey,
			String attributes, String permises, String metadata, String gateway, String downloadsFolder) throws IOException {

		FileDB f = new FileDB(fkeyring, pass, fabekey, attributes, permises, metadata, gateway, downloadsFolder);

		String keyringFileName = new File(fkeyring).getAbsolutePath();

		// Drops the extension, if any; the computed name is otherwise not used.
		int dot = keyringFileName.lastIndexOf(".");
		keyringFileName = dot >= 0 ? keyringFileName.substring(0, dot) : keyringFileName;
		fileList = new HashMap<>();
		
		fileList.put("local", f); //Local config files are not shared
		 FileWriter fw = new FileWriter("config.db");
		  StringBuffer sb = new StringBuffer();
		  
		  // Each value takes exactly one line, so a value containing a line break would shift
		  // every later field on load; a null value is written as the text null.
		  sb.append(fkeyring +"\n");
		  sb.append(pass +"\n");
		  sb.append(fabekey +"\n");
		  sb.append(attributes +"\n");
		  sb.append(permises +"\n");
		  sb.append(metadata +"\n");
		  sb.append(gateway +"\n");
		  sb.append(downloadsFolder +"\n");
		  
		  fw.write(sb.toString().toCharArray());
		  fw.close();

	}

	/**
	 * Returns the live map, which is null until a configuration has been loaded or inserted.
	 */
	public HashMap<String, FileDB> getFileList() {
		return fileList;
	}

}

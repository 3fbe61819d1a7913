/*
 * Interactively writes a fresh config.db: deleting the old file first makes DataBase start from an
 * empty one, five values are read line by line from standard input, attributes and permises are
 * fixed to the same quoted group, and all eight are saved through insertFile.
 */
package com.database;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;

public class Config {

	public static void main(String[] args) throws IOException {

		new File("config.db").delete();
			
		System.out.println("creates a new config file");
		
		Scanner sc = new Scanner(System.in);
		
		DataBase db = new DataBase();
		
		// config arguments
		
		System.out.println("type keyring location");
		String fkeyring = sc.nextLine().replace("\n", "");
		
		System.out.println("type fabekey location");
		String fabekey = sc.nextLine().replace("\n", "");
		
		String attributes = "\"grp:101\"";
		
		String permises = "\"grp:101\"";
		
		System.out.println("type gateway");
		String gateway = sc.nextLine().replace("\n", "");
		
		System.out.println("type metadata server");
		String metadata = sc.nextLine().replace("\n", "");
		
		System.out.println("type pass");
		String pass = sc.nextLine().replace("\n", "");
		
		System.out.println("type downloads folder");
		String downloadsFolder = sc.nextLine().replace("\n", "");

		// Arguments follow the file's line order, with pass second, not the prompt order.
		db.insertFile(fkeyring, pass, fabekey, attributes, permises, metadata, gateway, downloadsFolder);

	}

}

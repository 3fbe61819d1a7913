/*
 * Holds one set of configuration values as public, mutable fields; DataBase builds one from
 * config.db or from insertFile arguments. The constructor takes pass second, matching the file's
 * line order, and toString leaves out pass and downloadsFolder.
 */
package com.database;

import java.io.Serializable;

public class FileDB implements Serializable{
	
	private static final long serialVersionUID = 1L;
	//Refactor this class, this is not a table
	public String fkeyring, fabekey, attributes, permises, pass, metadata, gateway, downloadsFolder;

	public FileDB(String fkeyring, String pass, String fabekey,
			String attributes, String permises, String metadata, String gateway, String downloadsFolder) {
		this.fkeyring = fkeyring;
		this.fabekey = fabekey;
		this.attributes = attributes;
		this.permises = permises;
	    this.pass = pass;
	    this.metadata = metadata;
	    this.gateway = gateway;
	    this.downloadsFolder = downloadsFolder;
	}

	@Override
	public String toString() {
		return "FileDB{" + "fkeyring=" + fkeyring + ", attributes="
				+ attributes + ", fabekey=" + fabekey + " " + " permises= " + permises + "metadata="+metadata+"gateway="+gateway+"}";
	}

}

package Communication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import CalmeBex.IDA;

/**
 * Class for loading and saving the user tokens.
 * 
 */

public class Tokens {

	/**
	 * Tokens for the API and the app
	 */
	private String token;
	private String apiToken;
	public boolean fileExists;

	/**
	 * Set the token fields directly
	 * 
	 * @param tokenuser
	 * @param apikey
	 */

	public Tokens(String tokenuser, String apikey) {
		// No file is read here, so fileExists is always false.
		fileExists = false;
		token = tokenuser;
		apiToken = apikey;

	}

	/**
	 * Reads tokens from the API file in the working directory, creating the Dispersal folder first
	 * if it is absent.
	 */
	public Tokens() {
		fileExists = false;
		File f = new File(IDA.FOLDER);
		if (!f.exists()) {
			f.mkdir();
		}
		loadAPIToken();
	}

	/**
	 * Reads tokens from Dispersal/<user>, creating the folder first if it is absent.
	 */
	public Tokens(String user) {
		fileExists = false;
		File f = new File(IDA.FOLDER);
		if (!f.exists()) {
			f.mkdir();
		}
		loadUserToken(user);
	}

	/**
	 * Test if the config file exists, if it does, toggles the fileexists field
	 * and gets the tokens from it
	 */

	private void loadAPIToken() {
		File file = new File("API");
		if (file.exists()) {
			fileExists = true;
			String text = " ";
			try {
				Path f = Paths.get(file.toString());

				text = new String(Files.readAllBytes(f));

				// Line one is the user token and line two the API token, the order saveAPIToken
				// writes them. A file with one line throws ArrayIndexOutOfBoundsException, which
				// is not caught.
				String[] tokens = text.split("\n");
				token = tokens[0];
				apiToken = tokens[1];

			} catch (IOException e) {

				System.out.println("Couldn't find file");
			}
		} else {
			fileExists = false;
		}
	}

	private void loadUserToken(String user) {
		File file = new File(IDA.FOLDER + File.separator + user);
		if (file.exists()) {
			fileExists = true;
			String text = " ";
			try {
				Path f = Paths.get(file.toString());

				text = new String(Files.readAllBytes(f));

				String[] tokens = text.split("\n");
				token = tokens[0];
				apiToken = tokens[1];

			} catch (IOException e) {

				System.out.println("Couldn't find file");
			}
		} else {
			fileExists = false;
		}
	}

	/**
	 * Save the tokens into the config file
	 * 
	 */

	public static void saveAPIToken(String token, String apiToken) {
		// Writes only the shared API file; this class never writes per-user files.
		File file = new File("API");

		try {
			PrintWriter pw = new PrintWriter(file);
			pw.println(token);
			pw.println(apiToken);
			pw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public String getToken() {
		return token;
	}

	public String getAPIToken() {
		return apiToken;
	}

}

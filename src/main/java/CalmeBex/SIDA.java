/*
 * Splits a file into five pieces with the external ./sida/dis program and uploads them. It
 * rebuilds a file from three downloaded pieces with ./sida/rec. Both methods wait for the program
 * to finish and throw IOException on a non-zero exit code, so later steps run only after success.
 */
package CalmeBex;

import Communication.Communication_2;
import Communication.Stats;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;

/**
 * Information dispersal through the external sida dis and rec programs.
 * 
 */

public class SIDA {
	public static final String FOLDER = "Dispersal";

	/**
	 * Pieces are named obj0 to obj4, and piece i goes to uri[i]. If uri has more than five
	 * entries, it refers to pieces that do not exist. The method returns "200" after every upload
	 * and records "sida_time" in st.
	 */
	public String disperse(String obj, String[] uri, String userToken, Stats st) throws IOException, InterruptedException {

		long idaTime = Calendar.getInstance().getTimeInMillis();
	
		 // This string is only printed; the program receives its arguments as the array below.
		 String process = "./sida/dis " + obj + "  " + obj + "0   " + obj + "1  " + obj + "2  " + obj + "3  " + obj
		 + "4"; // disperse
		System.out.println(process);

try {
	Process p = Runtime.getRuntime().exec(new String[] { "./sida/dis", obj, obj + "0", obj + "1", obj + "2", obj + "3", obj + "4" });

	BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
	String line = null;
	while ((line = in.readLine()) != null) {
	    System.out.println(line);
	}

	if (p.waitFor() != 0)
		throw new IOException(process + " failed");

} catch (IOException | InterruptedException e) {
    e.printStackTrace();
    throw e;
} 

		for (int i = 0; i < uri.length; i++) {
			Communication_2.uploadFile(new File(obj + i), uri[i], userToken);
		}

		// Pieces are deleted only after all uploads finish. An upload exception leaves them on
		// disk.
		for (int i = 0; i < uri.length; i++) {
			new File(obj + i).delete();
		}

		long idaTime2 = Calendar.getInstance().getTimeInMillis();
		st.sendTimes("sida_time", idaTime2 - idaTime);
		return "200";

	}

	/**
	 * The last extension is replaced with ".tar.gz", so "report.pdf" becomes "report.tar.gz" and
	 * "a.b.c" becomes "a.b.tar.gz". Only pieces 0 to 2 are passed to rec, so uri needs at least
	 * three entries. The result is "Dispersal/report.tar.gz.zip".
	 */
	public File retrieve(String[] uri, String name) throws IOException, InterruptedException {

		Process p;

		name = (name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name) + ".tar.gz";

		for (int i = 0; i < uri.length; i++) {
			Communication_2.downloadFile(uri[i], name + i);
		}

		String process = "./sida/rec  " + name + 0 + "   " + name + 1 + "   " + name + 2 + "   " + FOLDER
				+ File.separator + name + ".zip"; // recover
		System.out.println(process);

		try {
			p = Runtime.getRuntime().exec(new String[] { "./sida/rec", name + 0, name + 1, name + 2, FOLDER + File.separator + name + ".zip" });

			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			while ((line = in.readLine()) != null) {
				System.out.println(line);
			}

			if (p.waitFor() != 0)
				throw new IOException(process + " failed");

			// Downloaded pieces are deleted only when rec succeeds.
			for (int i = 0; i < uri.length; i++) {
				new File(name + i).delete();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		return new File(FOLDER + File.separator + name + ".zip");
	}
}

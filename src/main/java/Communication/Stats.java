/*
 * Collects named timing values and sends them as query parameters to a stats endpoint. The
 * endpoint returns a JSON status that decides the result.
 */
package Communication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Stats {

	/**
	 * Iteration follows the order in which keys were first inserted. Putting an existing key again
	 * replaces its value but keeps its position.
	 */
	LinkedHashMap<String, Long> times;

	// Constructor

	public Stats() {
		// 50 is only the initial capacity.
		times = new LinkedHashMap<String, Long>(50);

	}

	// Se envian los estadisticos al servidor de los nanoservicios
	// SERVER_IP servidor de los nanoservicios
	// tokenuser token del usuario
	// long Tamaño del archivo
	// Int numero de shards
	// String llave del archivo

	public String commit(String SERVER_IP, String tokenuser, String tokenapi, long sizefile, int chunks, String keyfile,
			String organization) {

		StringBuilder sb = new StringBuilder();
		String response = "";
		try {

			StringBuffer newURL = new StringBuffer();
			// Whether a "sync" timing exists decides between stats.php and stats_d.php.
			if (times.containsKey("sync")) {

				newURL.append("http://" + SERVER_IP + "/stats.php?" + "tokenuser=" + tokenuser + "&sizefile="
						+ sizefile + "&chunks=" + chunks + "&keyfile=" + keyfile + "&organization=" + organization);
			} else {
				newURL.append("http://" + SERVER_IP + "/stats_d.php?" + "tokenuser=" + tokenuser + "&sizefile="
						+ sizefile + "&chunks=" + chunks + "&keyfile=" + keyfile + "&organization=" + organization);
				System.out.println(newURL);
			}

			Iterator<String> it = times.keySet().iterator();
			String ky;
			while (it.hasNext()) {
				ky = it.next();
				// Each entry is added as "&key=value", for example GET_PRIV_ABE with 120 adds
				// "&GET_PRIV_ABE=120".
				newURL.append("&" + ky + "=" + times.get(ky));

			}

			HttpURLConnection httpcon = (HttpURLConnection) ((new URL(newURL.toString())).openConnection());
			System.out.println(httpcon.getURL());
			httpcon.setDoOutput(true);
			httpcon.setRequestProperty("Content-Type", "application/json");
			httpcon.setRequestProperty("Accept", "application/json");
			httpcon.setRequestMethod("GET");
			httpcon.connect();

			BufferedReader br = new BufferedReader(new InputStreamReader((httpcon.getInputStream()), "UTF-8"));

			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}

			System.out.println("status: " + sb.toString());
			String temp = sb.toString();
			// Any text before the first "{" is skipped. If there is no "{", indexOf returns -1,
			// Math.max gives 0, and the whole text is parsed.
			String proc = temp.substring(Math.max(0, temp.indexOf("{")));
			JSONObject jsObj = new JSONObject(proc);
			Integer status = (Integer) jsObj.get("status");
			// The method returns the message on 200 and null on 403. It returns "" for other
			// statuses or when any exception is caught.
			if (status == 200) {
				response = jsObj.getString("message");
			} else if (status == 403) {
				response = null;
			}
			br.close();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Values are only stored here and are sent when commit is called.
	 */
	public void sendTimes(String typeOp, long time) {

		times.put(typeOp, time);
	}
}

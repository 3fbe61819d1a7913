/*
 * Walks a remote catalog tree and downloads its files. prepare fetches the root catalog and gives
 * it the local path, then prepareCatalog recurses depth-first, handling every subcatalog before
 * its parent. downloadCatalog creates the catalog's directory, asks the Service for the files to
 * fetch and hands them to init. init runs one RobotWorker per file, one after another, keeping
 * each file at random with probability proportion.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;

import bean.Catalog;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import logic.APIServices;
import logic.Service;

public class RobotHelper extends TimerTask {
	private String tokenuser;
	private String apikey;
	private Long lastTime;
	private String keyresource;
	private Communication_2 com;
	private int minutes;
	private float proportion;
	private String organization;
	private String path;
	private String accessToken;
	private Service service;
	private boolean downloadChilds;

	public RobotHelper(String tokenuser, String apikey, String keyresource, Communication_2 com,int minutes, float proportion, String organization, String path, String accessToken, boolean downloadChilds) {
		this.tokenuser = tokenuser;
		this.apikey = apikey;
		this.keyresource = keyresource;
		this.com = com;
		this.minutes = minutes;
		this.proportion = proportion;
		this.organization = organization;
		this.path = path;
		this.accessToken = accessToken;
		this.service = new Service();
		this.downloadChilds = downloadChilds;

	}

	public void run() {
		download();
	}


	public void download() {
		prepare();
	}

	public void downloadCatalog(Catalog cat) {
		File catDir = new File(cat.getPath());
		if(!catDir.exists()) catDir.mkdirs();
		System.out.println(cat.getPath());
		// File.list returns null when the directory cannot be listed, which falls back to an empty
		// set.
		Set<String> filesInSystem = catDir.list() != null ? new HashSet<String>(Arrays.asList(catDir.list()))  : new HashSet<String>();
		Set<String> dQueuedFiles = service.getFilesDownload(accessToken, apikey, cat.getToken(), cat.getPath());
		System.out.println(filesInSystem.size() + "\t" + dQueuedFiles.size());
		dQueuedFiles.remove(filesInSystem);
		init(dQueuedFiles, cat.getToken(), cat.getPath());
	}

	public void prepareCatalog(Catalog cat, APIServices api) {
		List<Catalog> childs = api.getSubCatalogs(cat, accessToken);
		for (Catalog c : childs) {
			// Each child's path is its parent's path, a slash, and the child name with every
			// occurrence of the parent name removed, e.g. parent "docs" at "/data" and child
			// "docsA" give "/data/A".
			c.setPath(cat.getPath() + "/" + c.getName().replace(cat.getName(), ""));
			this.prepareCatalog(c, api);
		}
		// Children are recursed into first, so files of the deepest catalogs are downloaded before
		// those of their ancestors.
		this.downloadCatalog(cat);
	}

	public void prepare() {
		APIServices api = new APIServices();
		Catalog cat = api.getCatalogInfo(accessToken, keyresource);
		cat.setPath(path);
		prepareCatalog(cat, api);
	}

	public void init(Set<String> dQueuedFiles, String keyresource, String path) {
		Set<String> downloadedFiles = new HashSet<String>();
		Set<String> skippedFiles = new HashSet<String>();
        for(String keyfile: dQueuedFiles) {
        	// Math.random lies in [0,1), so proportion 0.25 keeps about a quarter of the files, 1
        	// or more keeps all of them, and 0 or less keeps none.
        	if(Math.random() >= proportion) {
        		skippedFiles.add(keyfile);
        		continue;
        	}
        	RobotWorker download = new RobotWorker(keyfile, keyresource, this.com, this.organization, path);
		    // run is called synchronously, so each file finishes before the next starts.
		    download.run();
            downloadedFiles.add(keyfile);
        }
        // This empties the set passed in by the caller, which downloadCatalog obtained from the
        // Service.
        dQueuedFiles.clear();
        System.out.println("ok");

		System.out.println("Robot Downloader FileSystem");
		System.out.println("EndTime: "+ Calendar.getInstance().getTime().toString());
        
	}

}

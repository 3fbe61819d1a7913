package com.beltadex;

/**
 * A chunk of a stored file: its id and name at the metadata server, the URL of the storage node
 * that holds it and its size in bytes.
 */
public class Chunk {

    private final String id;
    private final String name;
    /**
     * The full URL that retrieve hands to DownloadWorker.
     */
    private final String server;
    /**
     * The byte count that retrieve hands to DownloadWorker.
     */
    private final long size;

    public Chunk(String id, String name, String server, long size) {
        this.id = id;
        this.name = name;
        this.server = server;
        this.size = size;
    }

    public String getServer() {
        return server;
    }

    public long getSize() {
        return size;
    }
}

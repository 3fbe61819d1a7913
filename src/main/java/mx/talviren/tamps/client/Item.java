package mx.talviren.tamps.client;

import java.io.InputStream;

/**
 * One part of an opened package: the document, its metadata or an annotation.
 */
public class Item {

    public String name;
    /**
     * Item never closes the stream; whoever reads it must close it.
     */
    public InputStream stream;

    public Item(String name, InputStream stream) {
        this.name = name;
        this.stream = stream;
    }
}

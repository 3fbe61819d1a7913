/*
 * Sends bytes already gathered in a ByteArrayOutputStream as one multipart part. The part keeps a
 * reference to the stream, not a copy, together with a file name. When sent, it writes the
 * stream's contents at that moment and reports its size then as the length, so bytes written after
 * construction are included.
 */
package mx.talviren.tamps.crypto.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;

/**
 * Multipart body whose content is held in a ByteArrayOutputStream.
 */
public class OutStreamBody extends AbstractContentBody {
    ByteArrayOutputStream baos;
    String name;

    public OutStreamBody(ByteArrayOutputStream baos, final String mimeType, String name) {
        super(mimeType);
        if (baos == null) {
            throw new IllegalArgumentException("Byte array ouput stream may not be null");
        }
        this.baos = baos;
        this.name = name;
    }

    public OutStreamBody(ByteArrayOutputStream baos, String name) {
        this(baos, "application/octet-stream", name);
    }

    @Override
    public String getFilename() {
        return this.name;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        baos.writeTo(out);
    }

    @Override
    public String getTransferEncoding() {
        return "binary";
    }

    @Override
    public long getContentLength() {
        return baos.size();
    }
}

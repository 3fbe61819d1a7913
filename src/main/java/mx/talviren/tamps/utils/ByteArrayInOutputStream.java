/*
 * Byte-array output stream whose written bytes can be handed over as an input stream without
 * copying.
 */
package mx.talviren.tamps.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ByteArrayInOutputStream extends ByteArrayOutputStream {

    public ByteArrayInOutputStream() {
        super();
    }

    public ByteArrayInOutputStream(int size) {
        super(size);
    }

    /**
     * Detaches the buffer after wrapping it, so this stream no longer holds the bytes.
     */
    public ByteArrayInputStream getInputStream() {
        ByteArrayInputStream in = new ByteArrayInputStream(this.buf, 0, this.count);
        this.buf = null;
        this.count = -1;
        return in;
    }
    public int getRealSize(){
        return buf.length;
    }
}

/*
 * Extends ByteArrayOutputStream so its bytes can be replaced directly or handed over as a
 * ByteArrayInputStream.
 */
package zendavio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ByteArrayInOutputStream extends ByteArrayOutputStream
{

        public ByteArrayInOutputStream(){super();}

        public ByteArrayInOutputStream(int tamano){super(tamano);}

        public void setBuffer(byte[] b) {
            // The given array becomes the internal buffer as is, without a copy.
            buf = b;
            count = b.length;
        }

        public ByteArrayInputStream getInputStream() {
              ByteArrayInputStream in =
            new ByteArrayInputStream(buf, 0, count);
              // The input stream now owns the buffer, so this stream is left with buf null and
              // count -1.
              buf = null;
            count = -1;
            return in;
    }

}

/*
 * Stands in for the external dispersal programs, whose code can't be had: sida's dis and rec (run
 * by CalmeBex.SIDA as ./sida/dis and ./sida/rec) and displus (run by zendavio.ZendaVio as
 * multipipeline/binarios/displus). The scripts in stubs/bin start it with the program's name first:
 *   dis IN OUT...                     disperses IN into the pieces OUT... (SIDA passes five)
 *   rec P0 P1 P2 OUT                  rebuilds OUT from any three pieces
 *   displus -i stream: -o F...        reads a size line and that many bytes from stdin (the stream
 *                                     zendavio.StandarIO.writeFile writes) and disperses them into F...
 *   displus -i F... -o stream:        rebuilds from the first three F and writes "size:N", a newline
 *                                     and the N bytes to stdout (what zendavio.StandarIO.readFile reads)
 * The code is a 3-of-n Reed-Solomon code over GF(256): each group of three bytes (d0, d1, d2) gives
 * piece x the byte d0 + d1*x + d2*x^2, so each piece holds a third of the data and any three solve
 * the three unknowns again. A piece is its x (one byte), the original length (a long) and its bytes.
 */
package dispersal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Dispersal {
    private static final int[] EXP = new int[512];
    private static final int[] LOG = new int[256];

    static {
        int v = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = EXP[i + 255] = v;
            LOG[v] = i;
            v <<= 1;
            if (v > 255) {
                v ^= 0x11d;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        if (args[0].equals("dis")) {
            disperse(Files.readAllBytes(Path.of(args[1])), Arrays.copyOfRange(args, 2, args.length));
        } else if (args[0].equals("rec")) {
            Files.write(Path.of(args[4]), rebuild(rest));
        } else if (!displus(rest)) {
            System.err.println("usage: displus -i stream: -o F... | displus -i F... -o stream:");
            System.exit(2);
        }
    }

    private static boolean displus(String[] args) throws IOException {
        List<String> in = new ArrayList<>(), out = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            (args[i].equals("-i") ? in : out).add(args[i + 1]);
        }
        if (in.equals(List.of("stream:")) && out.size() >= 3) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = System.in.read()) != '\n') {
                line.write(b);
            }
            int size = Integer.parseInt(line.toString(StandardCharsets.US_ASCII).trim());
            disperse(System.in.readNBytes(size), out.toArray(new String[0]));
            return true;
        }
        if (out.equals(List.of("stream:")) && in.size() >= 3) {
            byte[] data = rebuild(in.toArray(new String[0]));
            System.out.write(("size:" + data.length + "\n").getBytes(StandardCharsets.US_ASCII));
            System.out.write(data);
            System.out.flush();
            return true;
        }
        return false;
    }

    private static int mul(int a, int b) {
        return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
    }

    /** Writes piece i+1 of data to files[i]. */
    static void disperse(byte[] data, String[] files) throws IOException {
        int stripes = (data.length + 2) / 3;
        for (int p = 0; p < files.length; p++) {
            int x = p + 1;
            byte[] piece = new byte[stripes];
            for (int s = 0; s < stripes; s++) {
                int y = 0;
                for (int k = 2; k >= 0; k--) {
                    int i = 3 * s + k;
                    y = mul(y, x) ^ (i < data.length ? data[i] & 0xff : 0);
                }
                piece[s] = (byte) y;
            }
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(files[p]))) {
                out.writeByte(x);
                out.writeLong(data.length);
                out.write(piece);
            }
        }
    }

    /** Rebuilds the data from the first three of files, any three pieces disperse wrote. */
    static byte[] rebuild(String[] files) throws IOException {
        int[][] m = new int[3][6];
        byte[][] ys = new byte[3][];
        long length = 0;
        for (int r = 0; r < 3; r++) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(files[r]))) {
                int x = in.readUnsignedByte();
                length = in.readLong();
                ys[r] = in.readAllBytes();
                m[r][0] = 1;
                m[r][1] = x;
                m[r][2] = mul(x, x);
                m[r][3 + r] = 1;
            }
        }
        // Gauss-Jordan: the right half of m becomes the inverse of the three pieces' rows.
        for (int c = 0; c < 3; c++) {
            int p = c;
            while (m[p][c] == 0) {
                p++;
            }
            int[] t = m[p];
            m[p] = m[c];
            m[c] = t;
            int inv = EXP[255 - LOG[m[c][c]]];
            for (int j = 0; j < 6; j++) {
                m[c][j] = mul(m[c][j], inv);
            }
            for (int r = 0; r < 3; r++) {
                int f = m[r][c];
                if (r != c && f != 0) {
                    for (int j = 0; j < 6; j++) {
                        m[r][j] ^= mul(f, m[c][j]);
                    }
                }
            }
        }
        byte[] data = new byte[(int) length];
        for (int i = 0; i < data.length; i++) {
            int d = 0;
            for (int r = 0; r < 3; r++) {
                d ^= mul(m[i % 3][3 + r], ys[r][i / 3] & 0xff);
            }
            data[i] = (byte) d;
        }
        return data;
    }
}

/*
 * Splits a byte matrix column by column into five data blocks, rebuilds the matrix from them, and
 * derives four parity blocks from neighbouring block pairs. matrixToDataBlocks and
 * dataBlocksToMatrix undo each other for five-column matrices, and doServerBlocks fixes the
 * seven-block order D1, D2, D5, C1, C2, C3, C4 that the rebuild code reads back by index.
 */
package com.beltadex;

import com.server.utilities.Binary;

import java.util.ArrayList;

public class BlocksGenerator {

    public static ArrayList<byte[]> matrixToDataBlocks(byte[][] matrix) {
        //A partir de una matriz devuelve los 5 bloques de bytes en un array
        ArrayList<byte[]> dataBlocks = new ArrayList<>();
        // Each block holds one column, so its length is the row count; for 12 input bytes padded
        // to 3 rows, D1 gets bytes 0, 5 and 10 and D5 gets bytes 4, 9 and a padding zero.
        byte[] D1 = new byte[matrix.length];
        byte[] D2 = new byte[matrix.length];
        byte[] D3 = new byte[matrix.length];
        byte[] D4 = new byte[matrix.length];
        byte[] D5 = new byte[matrix.length];
        int k1 = 0;
        int k2 = 0;
        int k3 = 0;
        int k4 = 0;
        int k5 = 0;

        for (int i = 0; i < matrix.length; i++) {
            // Columns past the fifth are ignored, and with fewer than five columns the later
            // blocks stay all zero; with zero rows matrix[0] is never read and five empty blocks
            // are returned.
            for (int j = 0; j < matrix[0].length; j++) {
                if (j == 0) {
                    D1[k1] = matrix[i][j];
                    k1++;
                }
                if (j == 1) {
                    D2[k2] = matrix[i][j];
                    k2++;
                }
                if (j == 2) {
                    D3[k3] = matrix[i][j];
                    k3++;
                }
                if (j == 3) {
                    D4[k4] = matrix[i][j];
                    k4++;
                }
                if (j == 4) {
                    D5[k5] = matrix[i][j];
                    k5++;
                }
            }
        }

        dataBlocks.add(D1);
        dataBlocks.add(D2);
        dataBlocks.add(D3);
        dataBlocks.add(D4);
        dataBlocks.add(D5);
        return dataBlocks;
    }

    public static byte[][] dataBlocksToMatrix(ArrayList<byte[]> dataBlocks) {
        //A partir de los 5 bloques de bytes devuelve la matriz
        int k1 = 0;
        int k2 = 0;
        int k3 = 0;
        int k4 = 0;
        int k5 = 0;
        // Row count comes from block 0 and the width is fixed at five, so every other block must
        // be at least as long as block 0.
        byte[][] matrix = new byte[dataBlocks.get(0).length][5];

        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[0].length; j++) {
                if (j == 0) {
                    matrix[i][j] = dataBlocks.get(0)[k1];
                    k1++;
                }
                if (j == 1) {
                    matrix[i][j] = dataBlocks.get(1)[k2];
                    k2++;
                }
                if (j == 2) {
                    matrix[i][j] = dataBlocks.get(2)[k3];
                    k3++;
                }
                if (j == 3) {
                    matrix[i][j] = dataBlocks.get(3)[k4];
                    k4++;
                }
                if (j == 4) {
                    matrix[i][j] = dataBlocks.get(4)[k5];
                    k5++;
                }
            }
        }
        return matrix;
    }

    public static ArrayList<byte[]> doServerBlocks(ArrayList<byte[]> dataBlocks) {
        //A partir de los bloques de datos hace XOR para formar los bloques de paridad y además arma los bloques a enviar a los servidores
        ArrayList<byte[]> serverBlocks = new ArrayList<>();

        byte[] D1 = dataBlocks.get(0);
        byte[] D2 = dataBlocks.get(1);
        byte[] D3 = dataBlocks.get(2);
        byte[] D4 = dataBlocks.get(3);
        byte[] D5 = dataBlocks.get(4);

        // Each parity block ties two adjacent data blocks, C1 to D1 and D2 through C4 to D4 and
        // D5.
        byte[] C1 = Binary.Xor(D1, D2);
        byte[] C2 = Binary.Xor(D2, D3);
        byte[] C3 = Binary.Xor(D3, D4);
        byte[] C4 = Binary.Xor(D4, D5);

        // D3 and D4 are not stored directly and exist only through C2, C3 and C4; the list index
        // is the fragment number used for file paths.
        serverBlocks.add(D1);
        serverBlocks.add(D2);
        serverBlocks.add(D5);
        serverBlocks.add(C1);
        serverBlocks.add(C2);
        serverBlocks.add(C3);
        serverBlocks.add(C4);
        return serverBlocks;
    }
}

package com.beltadex;

import java.util.ArrayList;
import java.util.Arrays;

public class Matrices {

    /**
     * Row count is rounded up and the tail is padded with zeros. For example, 12 bytes with 5
     * columns gives 3 rows, and the last 3 cells are 0. A columns value of 0 throws
     * ArithmeticException.
     */
    public static byte[][] arrayToMatrix(byte[] array, int columns) {
        //Convierte un array de bytes en matriz
        //Si hay columnas faltantes, se coloca ceros en esos espacios
        int rows = array.length / columns;
        if (!((array.length % columns) == 0)) {
            rows++;
        }
        byte[][] matrix = new byte[rows][columns];
        int k = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                if (k < array.length) {
                    matrix[i][j] = array[k];
                    k++;
                } else {
                    matrix[i][j] = 0;
                }
            }
        }
        return matrix;
    }

    /**
     * Reads rows in order, so the result keeps any zero padding from arrayToMatrix. An empty
     * matrix throws on matrix[0].
     */
    public static byte[] matrixToByteArray(byte[][] matrix) {
        //Convierte una matriz en un array de bytes
        byte[] array = new byte[matrix.length * matrix[0].length];
        int rows = matrix.length;
        int col = matrix[0].length;
        int k = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < col; j++) {
                array[k] = matrix[i][j];
                k++;
            }
        }
        return array;
    }

    /**
     * If the length divides evenly, the chunks are of equal size. Otherwise the array is first
     * copied to length extraBytes, which truncates or zero-fills it. If extraBytes is not a
     * multiple of number, the last chunk comes out shorter.
     */
    public static ArrayList<byte[]> divideArray(byte[] source, int number, int extraBytes) {
        //Divide un array en un numero especificado de secciones iguales
        //Si no es divisible, se copia el array con longitud extraBytes antes de dividirlo
        ArrayList<byte[]> result = null;
        if (source.length % number == 0) {
            int chunksize = source.length / number;
            result = new ArrayList<>();

            for (int start = 0; start < source.length; start += chunksize) {
                int end = Math.min(source.length, start + chunksize);
                result.add(Arrays.copyOfRange(source, start, end));
            }
        } else {
            byte[] padded = Arrays.copyOf(source, extraBytes);
            int chunksize = padded.length / number;
            result = new ArrayList<>();
            for (int start = 0; start < padded.length; start += chunksize) {
                int end = Math.min(padded.length, start + chunksize);
                result.add(Arrays.copyOfRange(padded, start, end));
            }
        }

        return result;
    }

}

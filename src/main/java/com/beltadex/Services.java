/*
 * Stores a file as seven fragment files in numbered folders and reads them back, rebuilding the
 * content when one is missing. Upload runs Matrices and BlocksGenerator; download runs Rebuilder
 * and Matrices.matrixToByteArray. Both build paths from the static location and fragmentName,
 * which must match between the two.
 */
package com.beltadex;

import com.server.utilities.FileName;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Services {

    public static String location = "";
    public static String fragmentName = "frag";

    public static boolean uploadFile(File file) {
        ArrayList<byte[]> dataBlocks;
        ArrayList<byte[]> serverBlocks;
        try {
            byte[] stream = Files.fileToByteArray(file);
            byte[][] matrix = Matrices.arrayToMatrix(stream, 5);
            dataBlocks = BlocksGenerator.matrixToDataBlocks(matrix);
            serverBlocks = BlocksGenerator.doServerBlocks(dataBlocks);

            for (int i = 0; i < serverBlocks.size(); i++) {
                FileName.getExtension(file.getName());
                String fname = "S" + i + file.getName();
                // With empty location, fragment 3 (C1) of report.txt goes to frag3\S3report.txt;
                // downloadFile builds the same path.
                Files.arrayByteToFile(serverBlocks.get(i), location + fragmentName + i + "\\" + fname);
            }
            return true;
        } catch (IOException ex) {
            return false;
        }

    }

    public static byte[] downloadFile(String nameF) {
        // nameF must contain a dot, or names[1] throws ArrayIndexOutOfBoundsException.
        String[] names = nameF.split("\\.");
        String ext = names[1];
        int chunksDeleted = 0;
        ArrayList<byte[]> serverBlocks = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            String fname = "S" + i + nameF;
            File temp = new File(location + fragmentName + i + "\\" + fname);
            System.out.println(location + fragmentName + i + "\\" + fname);
            if (!temp.exists()) {
                serverBlocks.add(null);
                chunksDeleted++;
            } else {
                serverBlocks.add(Files.fileToByteArray(temp));
            }

        }
        // Two or more absent fragments are beyond what one set of parities covers, so null is
        // returned without rebuilding.
        if (chunksDeleted > 1) {
            System.out.println("Rebuilding unsuccessfull");
            return null;
        } else {
            byte[][] matrix = Rebuilder.rebuildBlocks(serverBlocks);
            // The bytes keep the zero padding added by arrayToMatrix, so the length is rounded up
            // to a multiple of five.
            byte[] data = Matrices.matrixToByteArray(matrix);
            try {
                Files.arrayByteToFile(data, nameF);
                System.out.println("File Rebuilding successfull");
            } catch (IOException ex) {
                Logger.getLogger(Services.class.getName()).log(Level.SEVERE, null, ex);
            }
            // data is returned even if writing the local copy failed, since the IOException is only
            // logged.
            return data;
        }
    }

}

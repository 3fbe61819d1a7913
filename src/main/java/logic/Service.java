/*
 * Decides which files to move between a local path and a server catalog. auth stores the logged-in
 * user in a static field shared by all instances. getFilesUpload and getFilesDownload each fetch
 * the catalog's file list through APIServices and compare it with the local side. Uploads are
 * matched by path, downloads by name and MD5 hash.
 */
package logic;

import bean.Catalog;
import bean.Files;
import bean.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Service {
    /**
     * Static, so auth on any instance replaces the user seen by all of them; it becomes null after
     * a failed login.
     */
    static User user = new User();
    APIServices service = new APIServices();
    public Service(){
        
    }
    public void auth(String username, String password){
        user = service.getUser(username, password);
    }
    
    /**
     * Returns a set holding File(path) when no server file's path equals it, and an empty set
     * otherwise. Server paths are bare names from getFiles, so a match happens only when path is
     * that same relative name: path "a.pdf" against server names {"b.pdf"} yields {a.pdf}.
     */
    public Set<File> getFilesUpload(String accesToken,String apikey,String catalog,String path) {
        Set<File> uploadQueuedFiles = new HashSet<>();

        List<Files> files = service.getFiles(new Catalog(catalog, path), accesToken);
        File folder = new File(path);
        Set<File> serverPaths = new HashSet<>();

        files.forEach( serverFile ->
                serverPaths.add(new File(serverFile.getPath()))
        );

        System.out.println(serverPaths);
        System.out.println(folder);

        if (!serverPaths.contains(folder)){
            Set<File> queued = new HashSet<>();
            queued.add(folder);
            uploadQueuedFiles = queued;
        }

        return uploadQueuedFiles;
    }

    /**
     * Streams the file through digest in 1024-byte chunks and returns the result as lowercase hex,
     * two characters per byte. digest() resets the MessageDigest, so it can be reused afterwards.
     */
    private static String getFileChecksum(MessageDigest digest, File file) throws IOException {

        //Get file input stream for reading the file content
        FileInputStream fis = new FileInputStream(file);

        //Create byte array to read data in chunks
        byte[] byteArray = new byte[1024];
        int bytesCount = 0;

        //Read file data and update in message digest
        while ((bytesCount = fis.read(byteArray)) != -1) {
            digest.update(byteArray, 0, bytesCount);
        }

        //close the stream; We don't need it now.
        fis.close();

        //Get the hash's bytes
        byte[] bytes = digest.digest();

        //This bytes[] has bytes in decimal format;
        //Convert it to hexadecimal format
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a leading zero: byte
            // 0x0A gives 10+256=266, then "10a", then "0a".
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }

        //return complete hash
        return sb.toString();
    }
    
    /**
     * Returns the ids of server files to download. If path lists no files, every server id is
     * queued. Otherwise a local file is dropped from the id map when its name is on the server and
     * its MD5 hex equals the server hash, and the remaining ids are returned. Example: server
     * a.txt/h1/id1 and b.txt/h2/id2, with a local a.txt hashing to h1, yields {id2}.
     */
    public Set<String> getFilesDownload(String accesToken,String apikey,String catalog,String path){
        Set<String> downloadQueuedFiles = null;
        List<Files> filesInServer = service.getFiles(new Catalog(catalog, path), accesToken);
        // listFiles returns null when path is not a directory or cannot be listed; the filter
        // leaves out subdirectories.
        File[] localFiles = new File(path).listFiles(File::isFile);

        if (localFiles == null || localFiles.length == 0){
            downloadQueuedFiles = filesInServer.stream().map(fileObj -> fileObj.getId()).collect(Collectors.toSet());
        }else{
            // Collectors.toMap throws IllegalStateException if two server files share a name.
            Map<String, String> hashes = filesInServer.stream().collect(Collectors.toMap(Files::getName, Files::getHash));
            Map<String, String> ids = filesInServer.stream().collect(Collectors.toMap(Files::getName, Files::getId));
            List<Files> localFilesObj = Arrays.stream(localFiles).map(localFile -> {
                try{
                    Files fileObj = new Files();
                    fileObj.setFile(localFile);
                    fileObj.setHash(getFileChecksum(MessageDigest.getInstance("MD5"), localFile));
                    fileObj.setName(Paths.get(localFile.getAbsolutePath()).getFileName().toString());
                    fileObj.setPath(localFile.getAbsolutePath());
                    fileObj.setSize(localFile.length());
                    return fileObj;
                }catch (NoSuchAlgorithmException ex){
                    ex.printStackTrace();
                }catch (IOException ex){
                    ex.printStackTrace();
                }
                // A file whose hash cannot be computed becomes an empty Files instead of stopping
                // the stream.
                return new Files();
            }).collect(Collectors.toList()).stream().filter(fileObj -> hashes.containsKey(fileObj.getName())).collect(Collectors.toList());

            downloadQueuedFiles = new HashSet<>();

            System.out.println(hashes);
            System.out.println(localFilesObj.size());
            System.out.println(ids);

            for (Files f : localFilesObj){
                // String equality, so a match needs the server hash in the same lowercase hex
                // form.
                if (hashes.get(f.getName()).equals(f.getHash())){
                    ids.remove(f.getName());
                }
            }

            System.out.println(hashes);
            System.out.println(localFilesObj);
            downloadQueuedFiles.addAll(ids.values());
        }

        return downloadQueuedFiles;
    }
}

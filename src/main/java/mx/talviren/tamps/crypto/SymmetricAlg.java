/*
 * Encrypts and decrypts data with a block cipher in CBC mode with PKCS5 padding through the JCE,
 * and packs and unpacks the key material that goes with it. initCipher builds the Cipher that
 * every encrypt and decrypt variant then takes. The streaming encrypt variants read the input in
 * chunks, pass each chunk through cipher.update, write the result, and feed the same ciphertext
 * bytes into a SignsAlg, so the signature covers the ciphertext rather than the plaintext.
 * cipher.doFinal then adds the last padded block, and per-phase millisecond totals are stored in
 * the caller's times array. Key material travels as the encoded key bytes followed by the IV, and
 * it is split again by key size.
 */
package mx.talviren.tamps.crypto;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mx.talviren.tamps.utils.ByteArrayInOutputStream;

import org.bouncycastle.util.Arrays;

public class SymmetricAlg {
    
    /**
     * Mode flags for initCipher's boolean parameter: true selects encryption and false selects
     * decryption.
     */
    public static final boolean ENCRYPT = true;
    public static final boolean DECRYPT = false;
    
    /**
     * Convenience overload that passes a fresh SecureRandom, which is used only when encrypting
     * without an IV.
     */
    public static Cipher initCipher(SecretKey key, CrypAlg.Symmetric algorithm, byte[] iv, boolean mode) {
        return initCipher(key, algorithm, new SecureRandom(), iv, mode);
    }
    
    public static Cipher initCipher(SecretKey key, CrypAlg.Symmetric algorithm, SecureRandom sr, byte[] iv, boolean mode) {
        Cipher cipher;
        try {
            // The transformation is the algorithm name from the enum with a fixed mode and padding
            // appended. Any cipher whose name does not support CBC/PKCS5Padding fails here and the
            // method returns null.
            cipher = Cipher.getInstance(algorithm.getAlgorithm() + "/CBC/PKCS5Padding");
            if(mode) {
                // Without an IV the cipher generates a random one
                if(iv == null) {
                    cipher.init(Cipher.ENCRYPT_MODE, key, sr);
                } else {
                    cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
                }
            } else {
                // Decryption always builds an IvParameterSpec from iv, so iv must hold the IV used
                // at encryption time, for example the bytes returned by restoreIVArray.
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            }
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            // Lookup and init failures are only printed, and callers get null instead of an
            // exception.
            System.err.println(e.getMessage());
        }
        return null;
    }
    
    public static boolean encrypt(Cipher cipher, File file) {
        if (!file.exists()) {
            return false;
        }
        
        // Continues with the absolute path, so the ciphertext is written next to the source file.
        return encrypt(cipher, file.getAbsolutePath());
    }
    
    public static boolean encrypt(Cipher cipher, String pathFile) {
        // The ciphertext goes to the same path with ".ciph" appended. Closing the
        // CipherOutputStream at the end of the try block runs doFinal and writes the final padded
        // block.
        try (CipherOutputStream cos = new CipherOutputStream(new FileOutputStream(pathFile + ".ciph"), cipher);
                FileInputStream fis = new FileInputStream(pathFile)) {
            // Reads one cipher block at a time. CipherOutputStream buffers any partial block, so
            // the chunk size does not change the output.
            byte[] buffer = new byte[cipher.getBlockSize()];

            int readBytes;
            while ((readBytes = fis.read(buffer)) != -1) {
                cos.write(buffer, 0, readBytes);
            }
            return true;
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        return false;
    }
    
    /**
     * Returns the number of ciphertext bytes written, or -1 on an I/O or finalization error. times
     * must have at least four slots: crypt, sign, read and write time in milliseconds.
     */
    public static long encrypt(Cipher cipher, InputStream input, OutputStream os, SignsAlg signsAlg, long[] times) {
        long tCrypt = 0, tSign = 0, tRead = 0, tWrite = 0;
        long cont, t1;
        long outSize = 0;
        byte[] buffer = new byte[8*1024];
        
        try {
            // The buffered wrapper is flushed but not closed at the end, so the caller's stream
            // stays open.
            BufferedOutputStream bos = new BufferedOutputStream(os);
            
            t1 = System.currentTimeMillis();
            // The loop ends on the first read that returns zero or -1. t1 is reset at the bottom
            // of each pass, so tRead counts only the time spent in the next read.
            while ((cont = input.read(buffer)) > 0) {
                tRead += (System.currentTimeMillis()-t1);
                
                t1 = System.currentTimeMillis();
                // update returns null when the bytes so far do not complete a block. In that case
                // nothing is written or signed for this chunk.
                byte[] obuffer = cipher.update(buffer, 0, (int)cont);
                tCrypt += (System.currentTimeMillis()-t1);
                
                t1 = System.currentTimeMillis();
                if (obuffer != null) {
                    bos.write(obuffer, 0, obuffer.length);
                    outSize += obuffer.length;
                    tWrite += (System.currentTimeMillis()-t1);
                    
                    t1 = System.currentTimeMillis();
                    signsAlg.update(obuffer, 0, obuffer.length);
                    tSign += (System.currentTimeMillis()-t1);
                }
                t1 = System.currentTimeMillis();
            }
            
            byte[] obuffer;
            try {
                t1 = System.currentTimeMillis();
                // doFinal emits the padded last block. With PKCS5 the total output is (n /
                // blockSize + 1) * blockSize, so 20 plaintext bytes with a 16-byte block give 32
                // ciphertext bytes.
                obuffer = cipher.doFinal();
                tCrypt += (System.currentTimeMillis()-t1);
            } catch (IllegalBlockSizeException | BadPaddingException ex) {
                Logger.getLogger(SymmetricAlg.class.getName()).log(Level.SEVERE, null, ex);
                return -1;
            }
            
            if (obuffer != null) {
                t1 = System.currentTimeMillis();

                bos.write(obuffer, 0, obuffer.length);
                outSize += obuffer.length;
                tWrite += (System.currentTimeMillis()-t1);
                
                t1 = System.currentTimeMillis();
                // Signing the final block as well makes the SignsAlg state cover the whole
                // ciphertext that was written to os.
                signsAlg.update(obuffer, 0, obuffer.length);
                tSign += (System.currentTimeMillis()-t1);
            }
            
            times[0] = tCrypt;
            times[1] = tSign;
            times[2] = tRead;
            times[3] = tWrite;
            
            bos.flush();
            
            return outSize;
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        
        return -1;
    }
    
    /**
     * Same flow as the InputStream overload, but the input is read through a FileChannel in 64 KiB
     * chunks. Returns the ciphertext byte count, or -1.
     */
    public static long encrypt(Cipher cipher, File file, OutputStream os, SignsAlg signsAlg, long[] times) {
        long tCrypt = 0, tSign = 0, tRead = 0, tWrite = 0;
        long cont = 0;
        long t1;
        
        try (RandomAccessFile raf = new RandomAccessFile(file, "r");
            FileChannel inChannel = raf.getChannel();) {
            
            BufferedOutputStream bos = new BufferedOutputStream(os);
            ByteBuffer byteBuffer = ByteBuffer.allocate(64*1024);
            
            t1 = System.currentTimeMillis();
            while (inChannel.read(byteBuffer) > 0) {
                // flip sets the limit to the bytes just read and the position to 0, so array()
                // from index 0 up to limit() holds exactly this chunk.
                byteBuffer.flip();
                tRead += (System.currentTimeMillis()-t1);
                
                t1 = System.currentTimeMillis();
                byte[] obuffer = cipher.update(byteBuffer.array(), 0, byteBuffer.limit());
                tCrypt += (System.currentTimeMillis()-t1);
                
                t1 = System.currentTimeMillis();
                if (obuffer != null) {                    
                    bos.write(obuffer, 0, obuffer.length);
                    cont += obuffer.length;
                    tWrite += (System.currentTimeMillis()-t1);
                    
                    t1 = System.currentTimeMillis();
                    signsAlg.update(obuffer, 0, obuffer.length);
                    tSign += (System.currentTimeMillis()-t1);
                }
                
                t1 = System.currentTimeMillis();
                // clear resets the buffer for the next channel read, which would otherwise find no
                // space left.
                byteBuffer.clear();
            }
            
            byte[] obuffer;
            try {
                t1 = System.currentTimeMillis();
                obuffer = cipher.doFinal();
                tCrypt += (System.currentTimeMillis()-t1);
            } catch (IllegalBlockSizeException | BadPaddingException ex) {
                Logger.getLogger(SymmetricAlg.class.getName()).log(Level.SEVERE, null, ex);
                return -1;
            }
            
            if (obuffer != null) {
                t1 = System.currentTimeMillis();

                bos.write(obuffer, 0, obuffer.length);
                cont += obuffer.length;
                tWrite += (System.currentTimeMillis()-t1);
                
                t1 = System.currentTimeMillis();
                signsAlg.update(obuffer, 0, obuffer.length);
                tSign += (System.currentTimeMillis()-t1);
            }
            
            times[0] = tCrypt;
            times[1] = tSign;
            times[2] = tRead;
            times[3] = tWrite;
            
            bos.flush();
            
            return cont;
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        
        return -1;
    }
    
    /**
     * Writes the ciphertext directly to a FileChannel and returns only success or failure, with no
     * byte count. times uses the same four slots as the other encrypt variants.
     */
    public static boolean encrypt(Cipher cipher, File file, FileChannel os, SignsAlg signsAlg, long[] times) {
        long tCrypt = 0, tSign = 0, tRead = 0, tWrite = 0;
        long cont;
        long t1;
        
        try (RandomAccessFile raf = new RandomAccessFile(file, "r");
            FileChannel inChannel = raf.getChannel();) {
            
            ByteBuffer byteBuffer = ByteBuffer.allocate(64*1024);
            // The output buffer is twice the input chunk. update returns at most 64 KiB plus one
            // partial block, so each chunk fits.
            ByteBuffer outBuffer = ByteBuffer.allocate(128*1024);
            
            t1 = System.currentTimeMillis();
            while ((cont = inChannel.read(byteBuffer)) > 0) {
                byteBuffer.flip();
                tRead += (System.currentTimeMillis()-t1);
                
                t1 = System.currentTimeMillis();
                byte[] obuffer = cipher.update(byteBuffer.array(), 0, byteBuffer.limit());
                tCrypt += (System.currentTimeMillis()-t1);
                
                t1 = System.currentTimeMillis();
                if (obuffer != null) {
                    // Each chunk is copied in, flipped for reading, written, and cleared, so the
                    // buffer starts empty on every pass.
                    outBuffer.put(obuffer, 0, obuffer.length);
                    outBuffer.flip();
                    os.write(outBuffer);
                    outBuffer.clear();
                    tWrite += (System.currentTimeMillis()-t1);
                    
                    t1 = System.currentTimeMillis();
                    signsAlg.update(obuffer, 0, obuffer.length);
                    tSign += (System.currentTimeMillis()-t1);
                    
                }
                
                t1 = System.currentTimeMillis();
                byteBuffer.clear();
            }
            
            byte[] obuffer;
            try {
                t1 = System.currentTimeMillis();
                obuffer = cipher.doFinal();
                tCrypt += (System.currentTimeMillis()-t1);
            } catch (IllegalBlockSizeException | BadPaddingException ex) {
                Logger.getLogger(SymmetricAlg.class.getName()).log(Level.SEVERE, null, ex);
                return false;
            }
            
            t1 = System.currentTimeMillis();
            if (obuffer != null) {
                outBuffer.put(obuffer, 0, obuffer.length);
                outBuffer.flip();
                os.write(outBuffer);
                outBuffer.clear();
                tWrite += (System.currentTimeMillis()-t1);
                
                t1 = System.currentTimeMillis();
                signsAlg.update(obuffer, 0, obuffer.length);
                tSign += (System.currentTimeMillis()-t1);
            }
            
            times[0] = tCrypt;
            times[1] = tSign;
            times[2] = tRead;
            times[3] = tWrite;
            
            // Closes the caller's output channel, so the caller must not write to it after this
            // returns.
            os.close();
            
            return true;
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        return false;
    }
    
    /**
     * Encrypts the whole stream into memory and returns the ciphertext, or null on an I/O error.
     * Both the input stream and the cipher stream are closed here.
     */
    public static byte[] encrypt(Cipher cipher, InputStream fis) {
        try {
            byte[] buffer = new byte[cipher.getBlockSize()];
            
            // available() only sets the starting capacity. The byte array grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(fis.available());
            CipherOutputStream cos = new CipherOutputStream(out, cipher);
            int readBytes;
            while ((readBytes = fis.read(buffer)) != -1) {
                cos.write(buffer, 0, readBytes);
            }
            fis.close();
            // Closing cos runs doFinal and appends the padded last block to out. This must happen
            // before toByteArray, or the result is missing that block.
            cos.close();
            
            return out.toByteArray();
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        return null;
    }
    
    public static boolean decrypt(Cipher cipher, String pathFileEncrypted) {
        try (CipherInputStream cis = new CipherInputStream(new FileInputStream(pathFileEncrypted), cipher);
                FileOutputStream fos = new FileOutputStream(pathFileEncrypted.substring(0, pathFileEncrypted.length()-5) + ".2")) {
            byte[] buffer = new byte[cipher.getBlockSize()];

            int readBytes;
            // CipherInputStream decrypts and strips the padding as it reads. End of stream is
            // reached after the final block has been processed.
            while ((readBytes = cis.read(buffer)) != -1) {
                fos.write(buffer, 0, readBytes);
            }
            return true;
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        return false;
    }
    
    public static boolean decrypt(Cipher cipher, InputStream encryptedStream, String path) {
        try (CipherInputStream cis = new CipherInputStream(encryptedStream, cipher);
                FileOutputStream fos = new FileOutputStream(path.substring(0, path.length()-5))) {
            byte[] buffer = new byte[cipher.getBlockSize()];

            int readBytes;
            while ((readBytes = cis.read(buffer)) != -1) {
                fos.write(buffer, 0, readBytes);
            }
            return true;
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        return false;
    }
    
    /**
     * Decrypts the whole stream into memory. Returns null on an I/O error, and closing cis also
     * closes inputStream.
     */
    public static byte[] decrypt(Cipher cipher, InputStream inputStream) {
        try {
            byte[] buffer = new byte[cipher.getBlockSize()];

            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                CipherInputStream cis = new CipherInputStream(inputStream, cipher);
                int readBytes;
                while ((readBytes = cis.read(buffer)) != -1) {
                    out.write(buffer, 0, readBytes);
                }
                cis.close();
                return out.toByteArray();
            }
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        return null;
    }
    
    /**
     * Decrypts a zip entry into a ByteArrayInOutputStream created with the given size. Returns
     * null on any read or padding error. times needs three slots: decrypt, read and write
     * milliseconds.
     */
    public static ByteArrayInOutputStream decrypt(Cipher cipher, ZipInputStream in, int size, long[] times) {
        long tDecrypt=0, tRead=0, tWrite=0;
        long cont, t1;
        
        try {
            byte[] buffer = new byte[8*1024];
            
            t1 = System.currentTimeMillis();
            // Time spent constructing the output buffer is counted as write time.
            ByteArrayInOutputStream out = new ByteArrayInOutputStream(size);
            tWrite += (System.currentTimeMillis()-t1);
            
            t1 = System.currentTimeMillis();
            while ((cont = in.read(buffer)) > 0) {
                tRead += (System.currentTimeMillis()-t1);
                t1 = System.currentTimeMillis();
                byte[] buffOut = cipher.update(buffer, 0, (int) cont);
                tDecrypt += (System.currentTimeMillis()-t1);
                
                t1 = System.currentTimeMillis();
                // null while less than a full block is buffered, as in encrypt
                if (buffOut != null) {
                    out.write(buffOut);
                }
                tWrite += (System.currentTimeMillis()-t1);
            }
            
            t1 = System.currentTimeMillis();
            // doFinal checks and removes the PKCS5 padding. A wrong key or IV, or truncated input,
            // usually ends here with BadPaddingException or IllegalBlockSizeException.
            byte[] buffOut = cipher.doFinal();
            tDecrypt += (System.currentTimeMillis()-t1);
                
            t1 = System.currentTimeMillis();
            out.write(buffOut);

            tWrite += (System.currentTimeMillis()-t1);
            
            times[0] = tDecrypt;
            times[1] = tRead;
            times[2] = tWrite;
            
            return out;
        } catch (IOException | IllegalBlockSizeException | BadPaddingException e) {
            System.err.println(e.getMessage());
        }
        return null;
    }

    /**
     * getKeySize is in bits and is passed straight to KeyGenerator. A missing algorithm is
     * rethrown as a generic Exception.
     */
    public static SecretKey generateSymmKey(CrypAlg.Symmetric algorithm) throws Exception {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(algorithm.getAlgorithm());
            keyGen.init(algorithm.getKeySize(), new SecureRandom());
            return keyGen.generateKey();
        } catch (NoSuchAlgorithmException e){
            throw new Exception("Cannot create the secret key");
        }
    }
    
    // The key bytes come first, followed by the IV
    public static SecretKeySpec restoreSecretKey(byte[] key, CrypAlg.Symmetric algorithm) {
        // Takes the first getKeySize()/8 bytes as the key. For example, a 256-bit size uses bytes
        // 0 to 31, and any trailing IV bytes are ignored.
        return new SecretKeySpec(key, 0, algorithm.getKeySize()/8, algorithm.getAlgorithm());
    }
    
    /**
     * Everything after the key bytes is treated as the IV. With a 256-bit key and a 16-byte IV in
     * a 48-byte array, bytes 32 to 47 are copied.
     */
    public static byte[] restoreIVArray(byte[] key, CrypAlg.Symmetric algorithm) {
        int ini = algorithm.getKeySize()/8;
        return Arrays.copyOfRange(key, ini, key.length);
    }
    
    /**
     * getIV returns the IV the cipher actually used, including one generated when initCipher got
     * no iv. The key-then-IV order matches restoreSecretKey and restoreIVArray.
     */
    public static byte[] getSecretKeyArray(SecretKey key, Cipher cipher) {
        byte[] iv = cipher.getIV();
        
        return Arrays.concatenate(key.getEncoded(), iv);
    }
    
    public static InputStream getSecretKeyStream(SecretKey key, Cipher cipher) {
        byte[] iv = cipher.getIV();
        
        byte[] k = key.getEncoded();
        
        // Same key-then-IV layout as getSecretKeyArray, wrapped as a stream by
        // Utils.byteArrayToInputStream.
        return Utils.byteArrayToInputStream(Arrays.concatenate(k, iv));
    }
    
    public static SecretKeySpec getSecretKeyFromFile(String pathKey, CrypAlg.Symmetric algorithm) {
        try {
            // Only the leading key bytes of the file are used, so a file holding key plus IV also
            // works. Any failure, including a null read result, is printed and null is returned.
            return new SecretKeySpec(readBytesFromFile(pathKey), 0, algorithm.getKeySize()/8, algorithm.getAlgorithm());
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return null;
    }
    
    /**
     * The buffer is sized from available() and filled by a single read. Returns null if the file
     * cannot be opened.
     */
    private static byte[] readBytesFromFile(String pathFile) {
        byte[] buffer = null;
        try (FileInputStream fis = new FileInputStream(pathFile)) {
            buffer = new byte[fis.available()];
            fis.read(buffer);
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        return buffer;
    }

}

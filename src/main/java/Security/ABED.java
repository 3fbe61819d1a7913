package Security;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class ABED {
	
     private static final String RUTACLIENTE = "client/Client.jar";
	
	//Main method test
	public static void main (String ... args ){
		
		ABED abe = new ABED();		
		// The attribute string carries literal double quotes; with the array form of exec they
		// reach the client jar as part of the argument, since no shell strips them.
		abe.genPrivateKeys("client/keys/katya/katya.keyring", "\"name:bob stu:studen  grp:101\"", "client/keys/zpublic/"+"bob"+".cer", "client/keys/bob/");
		
		
	}
	
	
    public void sign(String fppca, Integer validez, String alias, String pass, String fcsr, String dname, String dout){
		
		// Only used for the printed trace; the real call passes each value as its own array
		// element, so spaces inside dname or the paths are not split.
		String process = String.format("java -jar %s  -sign -keystore %s -validity %d -alias %s -passwd %s -request %s -dname %s -out %s", RUTACLIENTE, fppca, validez, alias, pass, fcsr, dname, dout);
		// The password is masked only where it follows " -passwd " exactly; a password also
		// present in another argument still prints.
		System.out.println(hidePass(process, pass));
		// The validity goes through String.valueOf, so a null Integer becomes the text "null"
		// here, while the %d in the format above prints "null" too.
		execCliente(new String[] {"java", "-jar", RUTACLIENTE, "-sign", "-keystore", fppca, "-validity", String.valueOf(validez), "-alias", alias, "-passwd", pass, "-request", fcsr, "-dname", dname, "-out", dout});
	}
	
	public void importCert(String alias, String keypath, String pass, String cacert, String usercert){
		execCliente(new String[] {"java", "-jar", RUTACLIENTE, "-importcert", "-alias", alias, "-keyspath", keypath, "-passwd", pass, "-cacert", cacert, "-usercert", usercert});
		
	}
	
	/**
	 * 
	 * @param fkeyring Keyring which will generate file request
	 * @param alias Alias which will use for keyring
	 * @param pass Password to access the keyring
	 * @param dzpublic directory where you will save the request file
	 */
	public void publicCert(String fkeyring, String alias, String pass, String dzpublic){
		
		String process = String.format("java -jar %s -pubcert -keyring %s -alias %s -passwd %s -out %s", RUTACLIENTE, fkeyring, alias, pass, dzpublic);
		System.out.println(hidePass(process, pass));
		execCliente(new String[] {"java", "-jar", RUTACLIENTE, "-pubcert", "-keyring", fkeyring, "-alias", alias, "-passwd", pass, "-out", dzpublic});
		
	}
	
	
	 public void keyGen(String us, String pa, String kud) {
		 // The key directory is one level below kud, named after the alias.
		 String kdir = kud+File.separator+us;
		 File udir = new File(kdir);
		 // mkdirs also makes kud when it does not exist yet.
		 if(!udir.exists()){
			 udir.mkdirs();
		 }
			String process = "java -jar "+ RUTACLIENTE+ " -keygen -alias "+us+ " -passwd "+pa+" -path "+kdir;
			System.out.println(hidePass(process, pa));
			execCliente(new String[] {"java", "-jar", RUTACLIENTE, "-keygen", "-alias", us, "-passwd", pa, "-path", kdir});
	    }

	    /*
	     * Hides the password of a command line before it is printed.
	     */
	    private static String hidePass(String cmd, String pass){
	    	if(pass == null || pass.isEmpty()){
	    		return cmd;
	    	}
	    	// Plain text replace, so every occurrence of " -passwd " plus the password is masked;
	    	// an empty or null password leaves the command untouched.
	    	return cmd.replace(" -passwd "+pass, " -passwd ****");
	    }

	    /*
	     * Call jar file by runtime, one argument per element.
	     */
	    private void execCliente(String[] cmd){
	        try {
	        	 // Each element is one argument, so no shell parses the values; redirections or
	        	 // quotes in them are passed on literally.
	        	 // Standard error goes straight to this console, so the child cannot block on a full
	        	 // pipe; the method returns when the child closes its output, without checking the
	        	 // exit code.
	        	 Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	        	 BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
	             String line = null;
	             while ((line = in.readLine()) != null) {
	                 System.out.println(line);
	             }
	             in.close();
	             p.getOutputStream().close();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	    /*
	     * Call jar file by runtime.
	     */
	    
	    private void execCliente(String cmd){
	    	Process p = null;
	    	
	        try {
	        	 // The single string form splits on whitespace with no quote handling, so any path
	        	 // or value containing a space is broken into several arguments.
	        	 p = Runtime.getRuntime().exec(cmd);
	        	 BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
	            
	             String line = null;
	             while ((line = in.readLine()) != null) {
	                 System.out.println(line);
	             }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	      
	    }
	    
	    
	    
	    /**
	     * decrypt a file using ABE crypto algorith
	     * @param file file to be decrypted
	     * @param fabekey generated key used to decrypt the file
	     * @param dout output directory where the file is going to be generated
	     */
	    public void decryptFile(String file, String fabekey, String dout){

	    	String process = "java -jar "+ RUTACLIENTE+ " -decrypt -file " + file+" -abekey "+fabekey+" -out " + dout;
			// No password is involved here, so the trace is printed unmasked.
			System.out.println(process);
			execCliente(new String[] {"java", "-jar", RUTACLIENTE, "-decrypt", "-file", file, "-abekey", fabekey, "-out", dout});
			
	    }
	    
	    /**
	     * crypt a file using ABE crypto algorithm
	     * @param file file to be encrypted
	     * @param policies Access policies, example: "name:alice stu:studen or stu:student or grp:102"
	     * @param fkeyring Keyring asigned for generating the file
	     * @param pass password to access the keyring
	     * @param dout output directory, where file will be generated
	     */
	    public void encryptFile( String file, String policies, String fkeyring, String pass, String dout){
	    
	    
			String process = "java -jar "+ RUTACLIENTE+ " -crypt -file " + file+" -policy "+policies+" -keyring "+fkeyring+" -passwd "+pass +" -out " + dout;
			System.out.println(hidePass(process, pass));
			
			execCliente(new String[] {"java", "-jar", RUTACLIENTE, "-crypt", "-file", file, "-policy", policies, "-keyring", fkeyring, "-passwd", pass, "-out", dout});
		
	    }
	    
	    /**
	     * Method call to generate an ABE key using the keyring of the file, the attributes and the user's certificate.
	     * @param fkeyring keyring used for the private key
	     * @param attributes attributes enabled for crypt the files within the group
	     * @param fzcer zilian public certificate, used for generate the key 
	     * @param dout output directory where the file is going to be generated
	     */
	    public void genPrivateKeys(String fkeyring, String attributes, String fzcer, String dout){
	    	String process = String.format("java -jar %s -privabe -keyring %s -atributes %s  -cert %s -out %s", RUTACLIENTE, fkeyring, attributes, fzcer, dout);
			System.out.println(process);
	    	execCliente(new String[] {"java", "-jar", RUTACLIENTE, "-privabe", "-keyring", fkeyring, "-atributes", attributes, "-cert", fzcer, "-out", dout});
	    }
	    
	    /**
	     * get private key
	     * @param fkeyring
	     * @param pass
	     * @param fabekey
	     */
		public void getPrivateABE(String fkeyring, String pass, String fabekey){
			String process = String.format("java -jar %s -getprivabe -keyring %s -passwd %s -abekey %s", RUTACLIENTE, fkeyring, pass, fabekey);
			System.out.println(hidePass(process, pass));
			execCliente(new String[] {"java", "-jar", RUTACLIENTE, "-getprivabe", "-keyring", fkeyring, "-passwd", pass, "-abekey", fabekey});
		}
	
	
}

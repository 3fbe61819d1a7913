package Security;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Prueba {
	
    /**
     * The jar is resolved against the working directory, unlike the class that looks in the client
     * folder.
     */
    private static final String RUTACLIENTE = "Client.jar";
	
	//Main method test
	public static void main (String ... args ){
		
		Prueba abe = new Prueba();
		
		//Generate an uvoz 
		abe.genPrivateKeys("katya.keyring", "\"name:bob stu:studen  grp:101\"", "bob.cer", "./");
		
		
	}
	
	
    public void sign(String fppca, Integer validez, String alias, String pass, String fcsr, String dname, String dout){
		
		String process = String.format("java -jar %s  -sign -keystore %s -validity %d -alias %s -passwd %s -request %s -dname %s -out %s", RUTACLIENTE, fppca, validez, alias, pass, fcsr, dname, dout);
		// Masking matches only " -passwd " followed by the exact password text.
		System.out.println(hidePass(process, pass));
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
	
	
	 /**
	  * Unlike the variant that builds a per-user folder, kdir is used as given and is not created.
	  */
	 public void keyGen(String us, String pa, String kdir) {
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
	    	// An empty or null password returns the command unchanged.
	    	return cmd.replace(" -passwd "+pass, " -passwd ****");
	    }

	    /*
	     * Call jar file by runtime, one argument per element.
	     */
	    private void execCliente(String[] cmd){
	        try {
	        	 // Standard error goes straight to this console, so the child cannot block on a full
	        	 // pipe; the exit status of the jar is never checked.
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
	        	 // Whitespace splitting without quote handling: arguments containing spaces are
	        	 // broken apart.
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
	    
	    	// Only printed; the trailing space has no effect on the call below.
	    	String temp=String.format("java -jar %s -privabe -keyring %s -atributes %s  -cert %s -out %s ", RUTACLIENTE, fkeyring, attributes, fzcer, dout);
	    	System.out.println(temp);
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

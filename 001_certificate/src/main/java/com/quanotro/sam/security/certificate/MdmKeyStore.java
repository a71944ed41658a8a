package com.quanotro.sam.security.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;
import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.x509.X509V1CertificateGenerator;

/**
 * Class for initialization of KEYSTORE and CERTIFICATE files.
 * 
 * Making all public and static methods take KeyStore instance, KeyStore file path and KeyStore password to manipulate.
 * All these parameters will default to the default KEYSTORE files and password incase no input is provided.
 * 
 */
public class MdmKeyStore  {
	
	/**
	 * Constants related to the initialization for KeyStore
	 */
	
	/**
	 * default certificates folder.
	 */
	public static final String CERT_RELATIVE_PATH = "resources"+File.separator+"certificates";
	/**
	 * default certificates folder which is resolved from the default CERT_RELATIVE_PATH, will be used in case 
	 * user is not supplying the CMX_HOME value.
	 */
	private static String defaultCertDirectory = CERT_RELATIVE_PATH;
	/**
	 * default KeyStore type, JKS.
	 */
	static final KeyStoreEnum defaultKeyStoreInstanceName = KeyStoreEnum.JKS;
	/**
	 * default KeyStore file name.
	 */
	private static String defaultKeyStoreFile = defaultCertDirectory+File.separator+"MDM_KEYSTORE_FILE_JKS.keystore";
	/**
	 * default KeyStore password used for keystore and key generation
	 */
	static final String defaultKeyStorePassword = new Object(){
		// The password is built at class initialization from 12 bytes, each the low 8 bits of an
		// int after an unsigned shift, and decoded with the platform default charset. Keystore
		// files and key entries written with the defaults are bound to this exact value, so
		// changing any constant makes them unloadable.
		int t; public String toString(){byte[] buf = new byte[12];
		t = 541882009;buf[0]=(byte)(t >>>  4);t = -1774776533; 
		buf[1]=(byte)(t >>> 15);t = 860009529; buf[2]=(byte)(t >>> 23);
		t = -1599019003; buf[3]=(byte)(t >>> 15);t = -1676578663; 
		buf[4]=(byte)(t >>> 22);t = -1176541677; buf[5]=(byte)(t >>> 4);
		t = -1326686988; buf[6]=(byte)(t >>> 6);t = 284433632; 
		buf[7]=(byte)(t >>> 6);t = 28712397; buf[8]=(byte)(t >>> 6);t = 987635242; 
		buf[9]=(byte)(t >>> 17);t = -1504838940; buf[10]=(byte)(t >>> 1);t = 652618885; 
		buf[11]=(byte)(t >>> 5);return new String(buf);}
	}.toString(); 
	/**
	 * default KeyStore alias used while storing detalis in the keystore and retrieving in code
	 */
	static final String defaultAlias = "private";

	/**
	 * Constants related to the initialization of self signed certificate
	 */
	
	/**
	 * Key length of RSA key pair for generating self signed certificate.
	 */
	private static final int RSA_KEY_LENGTH = 2048;
	/**
	 * number of the days certificate is valid
	 */
	private static final int CERTIFICATE_VALIDITY = 365;
	/**
	 * Date format in which End date is computed for certificate validity 
	 */
	private static final String CERTIFICATE_VALIDITY_DATE_FORMAT = "dd-MM-yyyy hh:mm:ss";
	/**
	 * maximum date supported by certificate.
	 */
	private static final String CERTIFICATE_MAX_VALIDITY_DATE = "31-12-2150 23:59:59";
	
	/**
	 * Set only by setCmxHome with a non-blank value; getCmxHome returns null until then.
	 */
	private static String cmxHome = null;
	
	/**
	 * when a request for keystore initialization comes , 
	 * check if keystore file is already present at defaultKeyStoreFile 
	 * if yes then load and initialize th keystore instance.
	 * if not then create new keystore instance.  
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private static KeyStore init() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException{
		// Reads the current default path, which setCmxHome or main may already have prefixed.
		return init(defaultKeyStoreInstanceName, defaultKeyStoreFile, defaultKeyStorePassword);
	}
	
	private static KeyStore init(KeyStoreEnum keyStoreInstance,String keyStoreFile,String keyStorePassword) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException{
		// A directory at this path counts as absent, so the create branch is taken.
		if(keyStoreFileExists(keyStoreFile)){
			return loadKeyStore(keyStoreInstance,keyStoreFile,keyStorePassword);
		}
		else{
			return createKeyStore(keyStoreInstance,keyStoreFile,keyStorePassword);
		}		
	}
	
	/**
	 * this method will load the existing keystore from the given keystore file using the given password
	 * @param keyStoreInstance
	 * @param keyStoreFile
	 * @param keyStorePassword
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	private static KeyStore loadKeyStore(KeyStoreEnum keyStoreInstance, String keyStoreFile, String keyStorePassword ) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException{		
		// The enum constant's name is passed as the KeyStore type, so constant names must match
		// JCA type names such as JKS.
		KeyStore keyStore = KeyStore.getInstance(keyStoreInstance.name());
		FileInputStream fInputStream = null;
        try {
        	fInputStream = new FileInputStream(keyStoreFile);
            // A wrong password makes load throw IOException, which propagates after the stream is
            // closed.
            keyStore.load(fInputStream, keyStorePassword.toCharArray());
        } finally{
        	// An exception thrown by close replaces any exception from load.
        	if(fInputStream!=null)
        		fInputStream.close();
        }
        return keyStore;
	}
	
	/**
	 * this method will create new instance of keystore of given type in the given keystore file location and store password 
	 * @param keyStoreInstance
	 * @param keyStoreFile
	 * @param keyStorePassword
	 * @return
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	private static KeyStore createKeyStore(KeyStoreEnum keyStoreInstance, String keyStoreFile, String keyStorePassword) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException{
        KeyStore keyStore = KeyStore.getInstance(keyStoreInstance.name());        
        // Loading with a null stream yields an empty keystore; a keystore must be loaded before
        // store can be called.
        keyStore.load(null, null);
        // keyStoreFile must have a directory part, since getParentFile returns null for a bare
        // file name.
        File path = new File(keyStoreFile).getParentFile();
		if(!path.exists())
			path.mkdirs();
        // The empty keystore is written at once, so later init calls load this file instead of
        // creating another.
        try (FileOutputStream out = new FileOutputStream(keyStoreFile)) {
        	keyStore.store(out, keyStorePassword.toCharArray());
        }
        return keyStore;
	}
	
	public static Certificate getCertificate(String alias){
		return getCertificate(alias, defaultKeyStoreInstanceName, defaultKeyStoreFile, defaultKeyStorePassword);
	}	

	/**
	 * Method to retrieve the Certificate from the KeyStore given alias name
	 * @param alias
	 * @param keyStoreInstance
	 * @param keyStoreFile
	 * @param keyStorePassword
	 * @return
	 */
	public static Certificate getCertificate(String alias, KeyStoreEnum keyStoreInstance,String keyStoreFile,String keyStorePassword){
		KeyStore keyStore;
		// Failures are printed and swallowed, so callers get null both on error and when the alias
		// has no certificate.
		Certificate cert = null;
		try {
			keyStore = init(keyStoreInstance,keyStoreFile,keyStorePassword);
			cert = keyStore.getCertificate(alias);
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
		return cert;
	}
	
	/**
	 * method to store private key in the keystore
	 * @param key
	 * @param keyAlias
	 * @param keyStoreInstance
	 * @param keyStoreFilePath
	 * @param keyStorePassword
	 * @param certificate
	 */
	private void storePrivateKey(Key key, String keyAlias, KeyStoreEnum keyStoreInstance,String keyStoreFilePath,String keyStorePassword, Certificate certificate){
		KeyStore keyStore;
		try {
			// A private key entry needs a chain; here it is the single self-signed certificate.
			Certificate[] certChain = new Certificate[]{certificate};
			// Reloads from disk, so entries already in the file are kept when it is rewritten.
			keyStore = init(keyStoreInstance, keyStoreFilePath, keyStorePassword);
			// The entry password equals the store password; getPrivateKey relies on this to
			// recover the key.
			keyStore.setKeyEntry(keyAlias, key, keyStorePassword.toCharArray(), certChain);
			try (FileOutputStream out = new FileOutputStream(keyStoreFilePath)) {
				keyStore.store(out, keyStorePassword.toCharArray());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static PrivateKey getPrivateKey(String alias){
		return getPrivateKey(alias, defaultKeyStoreInstanceName, defaultKeyStoreFile, defaultKeyStorePassword);
	}
	
	/**
	 * method to fetch the private key form the keystore given the alise name
	 * @param keyAlias
	 * @param keyStoreInstance
	 * @param keyStoreFilePath
	 * @param keyStorePassword
	 * @return
	 */
	public static PrivateKey getPrivateKey(String keyAlias, KeyStoreEnum keyStoreInstance,String keyStoreFilePath,String keyStorePassword){		
		KeyStore keyStore;
		PrivateKey pvtKey = null;
		try {
			keyStore = init(keyStoreInstance,keyStoreFilePath,keyStorePassword);
			// Returns null for an unknown alias; any exception, including a failed cast, is
			// printed and also yields null.
			pvtKey = (PrivateKey) keyStore.getKey(keyAlias, keyStorePassword.toCharArray());
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
		return pvtKey;
	}
	
	private static boolean keyStoreFileExists(String keyStoreFile){
		File f = new File(keyStoreFile);
		if(f.exists() && !f.isDirectory()) { 
		    return true;
		}
		return false;
	}
	
	public void initialize(String user, int keyLength) throws FileNotFoundException, IOException, GeneralSecurityException {
		KeyStore keyStore = init();
		// The existence of this file is the only marker that a user is set up, so it must match
		// the name writeCertificateToFile produces.
		File certFile = new File(defaultCertDirectory+"/certificate_"+user+".cert");
		if(!certFile.exists()){
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(RSA_KEY_LENGTH);
			KeyPair keyPair = gen.generateKeyPair();
			PrivateKey key = keyPair.getPrivate();
			// Subject and issuer are the same fixed name for every user; users differ only by
			// alias and certificate file name.
			X509Certificate cert = generateSelfSignedCertificate("CN=ROOT", keyPair, CERTIFICATE_VALIDITY, "SHA256withRSA");
			X509Certificate[] chain = new X509Certificate[1];
			chain[0] = cert;
			// Each newly set up user overwrites the defaultAlias entry, so after main it holds the
			// key of the last new user.
			keyStore.setKeyEntry(defaultAlias, key, defaultKeyStorePassword.toCharArray(), chain);
			try (FileOutputStream out = new FileOutputStream(defaultKeyStoreFile)) {
				keyStore.store(out, defaultKeyStorePassword.toCharArray());
			}
			// storePrivateKey reloads the file just written, so both the defaultAlias and the user
			// entries survive.
			storePrivateKey(key, user, defaultKeyStoreInstanceName, defaultKeyStoreFile, defaultKeyStorePassword, cert);
			writeCertificateToFile(cert, user, defaultCertDirectory);
		}else{
			System.out.println("Certificate for the user ["+ user +"] already exist. Please remove the existing certificates from: [" + certFile.getAbsolutePath() + "] to create the new one.");
		}
	}
	
	public static void writeCertificateToFile(Certificate cert, String user, String directory) throws UnsupportedEncodingException, IOException, CertificateEncodingException{
		// With the defaults this directory already exists, because init created it for the
		// keystore file. An existing file is overwritten.
		FileOutputStream os = new FileOutputStream(directory+File.separator+"certificate_"+user+".cert");
		os.write("-----BEGIN CERTIFICATE-----\n".getBytes("US-ASCII"));
		// The base64 body is a single unwrapped line between the PEM header and footer.
		os.write(DatatypeConverter.printBase64Binary(cert.getEncoded()).getBytes());
		os.write("\n-----END CERTIFICATE-----".getBytes("US-ASCII"));
		os.close();
	}
	
	public static void setCmxHome(String cmxHome){
		// Null or blank input is ignored. The startsWith checks keep repeated calls with the same
		// home from prefixing twice: "/opt/hub" gives "/opt/hub/resources/certificates" however
		// often it is set.
		if(cmxHome!=null && cmxHome.trim().length()>0){
			MdmKeyStore.cmxHome = cmxHome;
			if(!defaultCertDirectory.startsWith(cmxHome)){
				defaultCertDirectory = cmxHome + File.separator+defaultCertDirectory;
			}
			if(!defaultKeyStoreFile.startsWith(cmxHome)){
				defaultKeyStoreFile = cmxHome + File.separator+defaultKeyStoreFile;
			}
		}
	}
	
	public static String getCmxHome(){
		return cmxHome;
	}
	
	/**
	 * Method to generate X509v1 self signed certificate.
	 * 
	 * @param dn distinguished name
	 * @param pair KeyPair
	 * @param days validity
	 * @param algorithm Signature asymmetric encryption algorithm
	 * @return self signed X509 certificate
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	private X509Certificate generateSelfSignedCertificate(String dn, KeyPair pair, int days, String algorithm) throws GeneralSecurityException,
			IOException {
        Date from = new Date();
		// The end date is a fixed instant, independent of the creation time.
		Date to = getToDate();
		// 64 random bits give a non-negative serial below 2^64, so serials from different users
		// are unlikely to collide but are not guaranteed distinct.
		BigInteger sn = new BigInteger(64, new SecureRandom());
		X509V1CertificateGenerator certGen = new X509V1CertificateGenerator();
		X500Principal dnName = new X500Principal(dn);

		certGen.setSerialNumber(sn);
		certGen.setIssuerDN(dnName);
		certGen.setNotBefore(from);
		certGen.setNotAfter(to);
		certGen.setSubjectDN(dnName); 
		certGen.setPublicKey(pair.getPublic());
		certGen.setSignatureAlgorithm(algorithm);
		return certGen.generate(pair.getPrivate());
	}
	
	private Date getToDate(){
		// Parsing is lenient and uses the local time zone, so hour 23 is accepted despite the
		// 12-hour "hh" field. The fallback adds 1576800000000 ms, which is 18250 days, or 50 ×
		// 365.
		SimpleDateFormat sdf = new SimpleDateFormat(CERTIFICATE_VALIDITY_DATE_FORMAT);	
		try {
			return sdf.parse(CERTIFICATE_MAX_VALIDITY_DATE);
		} catch (ParseException e) {
			// fall back to about 50 years from now
			return new Date(new Date().getTime() + 1576800000000L);
		}
	}
	
	public static void main(String[] args) throws FileNotFoundException, IOException, GeneralSecurityException {
		String hubServerPath = "";
		// A path that is not a directory leaves hubServerPath empty, so the relative defaults
		// under the working directory are used.
		if (args.length>0 && args[0]!=null && args[0].trim().length()>0){
			File path = new File(args[0]);
			if(path.exists()){
				if(path.isDirectory()){
					hubServerPath = path.getAbsolutePath();
				}else{
					System.out.println("Path entered is not a valid directory. [" + path.getAbsolutePath() + "]");
				}
			}else{
				path.mkdirs();
				hubServerPath = path.getAbsolutePath();
			}
		}
		if(hubServerPath!=null && hubServerPath.trim().length()>0){
			// This prefixes unconditionally, without setCmxHome's startsWith check, and cmxHome
			// stays null.
			defaultCertDirectory = hubServerPath + File.separator + defaultCertDirectory;
			defaultKeyStoreFile = hubServerPath + File.separator + defaultKeyStoreFile;
		}
		MdmKeyStore mks = new MdmKeyStore();
		// A user is set up only if its certificate file is absent; this order decides which key
		// ends up under defaultAlias.
		mks.initialize("hub", 1024);
		mks.initialize("idd", 1024);
		mks.initialize("avos", 1024);
		mks.initialize("provisioningui", 1024);
		mks.initialize("e360", 1024);
		System.out.println("Keystore and certificates are initialized successfully at following path: [" + new File(defaultCertDirectory).getAbsolutePath() + "]");
	}
	
	public static Map<String, String> getConsoleKeyStoreDetails(){
		Map<String, String> keyStoreDetails = new HashMap<String, String>();
		keyStoreDetails.put("console.storeType", defaultKeyStoreInstanceName.toString());
		keyStoreDetails.put("console.keyStore", defaultKeyStoreFile);
		keyStoreDetails.put("console.storepass", defaultKeyStorePassword);
		// "hub" is the alias main creates for the hub user.
		keyStoreDetails.put("console.alias", "hub");
		return keyStoreDetails;
	}
	
}

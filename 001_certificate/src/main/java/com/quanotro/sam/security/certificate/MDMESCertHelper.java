package com.quanotro.sam.security.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.RFC4519Style;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Generate a self-signed root CA certificate plus node and client X.509 certificates signed by it, and store them
 * in JKS key stores and a trust store.
 */
public class MDMESCertHelper {
    private static final Properties applicationProperties = new Properties();
    private static final String KEY_LENGTH = "keysize";
    private static final String VALID_DAYS = "validDays";
    private static final String ROOT_DN = "root.dn";
    private static final String NODE_DN = "node.dn";
    private static final String NODE_OID = "node.nodeOid";
    private static final String CLIENT_DN = "client.dn";
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /**
     * One instance handles key generation, signing and conversion, and is passed directly to each
     * call.
     */
    private BouncyCastleProvider provider = new BouncyCastleProvider();
    private static String home = null;
    private static String keyPwd = "<keystore-password>";

    /**
     * Path to certificates relative to home directory.
     */
    public static final String CERT_RELATIVE_PATH = "resources" + File.separator +
                                                                "certificates";
    private static String defaultCertDirectory = CERT_RELATIVE_PATH;

    private static String defaultKeyStoreFile = defaultCertDirectory + File.separator +
                                                                    "MDM_ESKEYSTORE_FILE_JKS" +
                                                                    ".keystore";
    private static String defaultTrustStoreFile = defaultCertDirectory + File.separator +
                                                                      "MDM_ESTRUSTSTORE_FILE_JKS" +
                                                                      ".keystore";
    private static String defaultClientKeyStoreFile = defaultCertDirectory + File.separator +
                                                                          "MDM_ESCLIENT_FILE_JKS" +
                                                                          ".keystore";
    /**
     * main method.
     * 
     * @param args exactly two values: the home directory under which the certificate stores are written, and the
     *            password used for the stores and private keys.
     */
    public static void main(String[] args) {
    	// Errors are printed, not rethrown, so main returns normally even on failure.
    	MDMESCertHelper certHelper = new MDMESCertHelper();

        try {
            certHelper.readInput(args);
            certHelper.generateCertificate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read through each parameters and store it to the local members. Throw error if the parameter is not defined
     * correctly.
     * 
     * @param args
     * @throws Exception
     */
    private void readInput(String[] args) throws Exception {
        // A null array or any count other than two is rejected before properties are read or any
        // file is touched.
        if (args != null && args.length == 2) {
            home = args[0];
            keyPwd = args[1];
            
            // These static paths are rewritten in place, so a second call in the same JVM would
            // prepend home again. For example, home /opt turns resources/certificates into
            // /opt/resources/certificates.
            defaultCertDirectory = home + File.separator + defaultCertDirectory;
            defaultKeyStoreFile = home + File.separator + defaultKeyStoreFile;
            defaultTrustStoreFile = home + File.separator + defaultTrustStoreFile;
            defaultClientKeyStoreFile = home + File.separator + defaultClientKeyStoreFile;
        }else{
        	throw new Exception("Inputs not defined");
        }
    }

    /**
     * Load the application properties. If there are any errors, throw an exception.
     * 
     * @throws IOException
     */
    private void loadCertificateProperties() throws IOException {
        // The file is read from the classpath, not from home. If certificate.properties is absent,
        // the stream is null and Properties.load throws NullPointerException.
        try (InputStream io = getClass().getClassLoader().getResourceAsStream("certificate.properties");) {
            applicationProperties.load(io);
        }
    }

    /**
     * Find the property value for the given property key
     * 
     * @param propertyName
     * @return
     */
    private Object getValue(String propertyName) {
        // Returns null for a missing key, so a caller's toString() throws NullPointerException
        // when a property is absent.
        return applicationProperties.get(propertyName);
    }

    /**
     * This is the main generateCertificate method, which generates the CA certificate, NODE certificate, CLIENT
     * certificate, Client Key Pair, Node Key Pair and writes them to the trust store and key stores.
     * 
     * @throws Exception
     */
    private void generateCertificate() throws Exception {
        try {
            loadCertificateProperties();
            // The root key pair and certificate come first because both the node and client
            // certificates take the root subject as issuer and are signed with its private key.
            KeyPair rootCaKeyPair = generateKeyPair();
            X509CertificateHolder rootCaCertificate = createRootCaCertificate(rootCaKeyPair);

            KeyPair nodeKeyPair = generateKeyPair();
            X509CertificateHolder nodeCertificate = createNodeCertificate(rootCaKeyPair, rootCaCertificate, nodeKeyPair);

            KeyPair clientKeyPair = generateKeyPair();
            X509CertificateHolder clientCertificate = createClientCertificate(rootCaKeyPair, rootCaCertificate,
                    clientKeyPair);

            // Each createStore call starts from an empty store and renames any existing file at
            // that path aside first.
            createTrustStore(rootCaCertificate);
            createESKeyStore(nodeKeyPair, keyPwd,clientKeyPair, keyPwd, nodeCertificate,
                    clientCertificate);
            // The client key also gets its own store under alias esClient.
            createStore(clientKeyPair, keyPwd, clientCertificate, defaultClientKeyStoreFile, "esClient");
        } catch (Exception e) {
            e.printStackTrace();
            // Only the message is kept, so the full stack trace survives only in the printed
            // output.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Convert the X509CertificateHolder to X509Certificate
     * 
     * @param certificateHolder
     * @return
     * @throws CertificateException
     */
    private X509Certificate getCertificate(X509CertificateHolder certificateHolder)
            throws CertificateException {
        JcaX509CertificateConverter jcaCertConverter = new JcaX509CertificateConverter();
        // Uses the same provider instance that generated the keys and signed the certificates.
        jcaCertConverter.setProvider(provider);
        return jcaCertConverter.getCertificate(certificateHolder);
    }

    private void createStore(KeyPair keyPair, String keyPassword,
            X509CertificateHolder certificate, String storePath, String alias)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = createStore(KeyStoreEnum.JKS, storePath, keyPwd);
        X509Certificate[] chain = new X509Certificate[1];
        chain[0] = getCertificate(certificate);
        // The chain holds only the leaf certificate. The root CA is kept separately in the trust
        // store.
        keyStore.setKeyEntry(alias, keyPair.getPrivate(),
                keyPassword.toCharArray(), chain);
        // Overwrites the empty file that createStore wrote with the store now holding the key
        // entry.
        try (FileOutputStream out = new FileOutputStream(storePath)) {
            keyStore.store(out, keyPwd.toCharArray());
        }
    }

    /**
     * Create the node key store
     * 
     * @param nodeKeyPair Node key pair
     * @param nodePrivateKeyPassword Node key pair password
     * @param clientKeyPair Client key pair
     * @param clientPrivateKeyPassword client key pair password
     * @param nodeCertificate Node certificate
     * @param clientCertificate client certificate
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    private void createESKeyStore(KeyPair nodeKeyPair, String nodePrivateKeyPassword,
            KeyPair clientKeyPair, String clientPrivateKeyPassword, X509CertificateHolder nodeCertificate,
            X509CertificateHolder clientCertificate) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        KeyStore keyStore = createStore(KeyStoreEnum.JKS, defaultKeyStoreFile, keyPwd);
        // A one-element chain: the leaf node certificate only.
        X509Certificate[] chain = new X509Certificate[1];
        chain[0] = getCertificate(nodeCertificate);
        // Only the node key goes into this store, under alias esNode.
        keyStore.setKeyEntry("esNode", nodeKeyPair.getPrivate(),
                nodePrivateKeyPassword.toCharArray(), chain);
        try (FileOutputStream out = new FileOutputStream(defaultKeyStoreFile)) {
            keyStore.store(out, keyPwd.toCharArray());
        }
    }

    /**
     * Create MDM trust store
     * 
     * @param rootCaCertificate Root CA certificate
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    private void createTrustStore(X509CertificateHolder rootCaCertificate) throws KeyStoreException,
            NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = createStore(KeyStoreEnum.JKS, defaultTrustStoreFile, keyPwd);
        X509Certificate cert = getCertificate(rootCaCertificate);
        // This is a trusted-certificate entry with no private key. The single root entry anchors
        // both the node and client certificates.
        keyStore.setCertificateEntry("esRoot", cert);

        try (FileOutputStream out = new FileOutputStream(defaultTrustStoreFile)) {
            keyStore.store(out, keyPwd.toCharArray());
        }
    }

    /**
     * Create Node certificate
     * 
     * @param rootCaKeyPair
     * @param rootCaCertificate
     * @param nodeKeyPair
     * @return
     * @throws Exception
     */
    private X509CertificateHolder createNodeCertificate(KeyPair rootCaKeyPair,
            X509CertificateHolder rootCaCertificate, KeyPair nodeKeyPair) throws Exception {
        // Wraps the DER encoding of the node public key for the builder.
        SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(nodeKeyPair.getPublic().getEncoded());

        X500Name subjectName = createDn(getValue(NODE_DN).toString(), "node");
        Date validityStartDate = new Date(System.currentTimeMillis());
        // validDays must parse as an int. Each certificate counts this many days from its own
        // current time, so the three end dates differ by milliseconds.
        Date validityEndDate = getEndDate(validityStartDate, Integer.parseInt(getValue(VALID_DAYS).toString()));

        // Serial numbers are fixed: 1 for root, 2 for node, 3 for client. Every run reissues the
        // same serials with new keys.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(rootCaCertificate.getSubject(),
                BigInteger.valueOf(2), validityStartDate, validityEndDate, subjectName, subPubKeyInfo);
        JcaX509ExtensionUtils jcaUtils = new JcaX509ExtensionUtils();

        // Derived from the root certificate, this links the node certificate to the issuing key.
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                jcaUtils.createAuthorityKeyIdentifier(rootCaCertificate));

        builder.addExtension(Extension.subjectKeyIdentifier, false,
                jcaUtils.createSubjectKeyIdentifier(nodeKeyPair.getPublic()));

        // Critical and cA=false, so this certificate cannot sign other certificates.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));

        // Marked critical, so a verifier that cannot process it must reject the certificate.
        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));

        // The node certificate can be used for both server and client TLS authentication.
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(new KeyPurposeId[] {
                KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth }));

        // The SAN holds only a registered ID taken from node.nodeOid, with no DNS name or IP
        // address.
        builder.addExtension(Extension.subjectAlternativeName, false,
                new DERSequence(createSubjectAlternativeNameList()));

        // Signed with the root CA private key, so verifying it needs the root certificate from the
        // trust store.
        return builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
                .setProvider(provider).build(rootCaKeyPair.getPrivate()));
    }

    /**
     * Create client certificate
     * 
     * @param rootCaKeyPair
     * @param rootCaCertificate
     * @param clientKeyPair
     * @return
     * @throws Exception
     */
    private X509CertificateHolder createClientCertificate(KeyPair rootCaKeyPair,
            X509CertificateHolder rootCaCertificate, KeyPair clientKeyPair) throws Exception {
        SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(clientKeyPair.getPublic().getEncoded());
        X500Name subjectName = createDn(getValue(CLIENT_DN).toString(), "client");

        Date validityStartDate = new Date(System.currentTimeMillis());
        Date validityEndDate = getEndDate(validityStartDate, Integer.parseInt(getValue(VALID_DAYS).toString()));

        // The issuer is the root subject, and serial 3 sets this certificate apart from the node
        // certificate.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(rootCaCertificate.getSubject(),
                BigInteger.valueOf(3), validityStartDate, validityEndDate, subjectName, subPubKeyInfo);
        JcaX509ExtensionUtils jcaUtils = new JcaX509ExtensionUtils();

        builder.addExtension(Extension.authorityKeyIdentifier, false,
                jcaUtils.createAuthorityKeyIdentifier(rootCaCertificate));

        builder.addExtension(Extension.subjectKeyIdentifier, false,
                jcaUtils.createSubjectKeyIdentifier(clientKeyPair.getPublic()));

        // Same constraints and usages as the node certificate, but no subject alternative name is
        // added.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));

        builder.addExtension(Extension.keyUsage, true,
                new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));

        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(new KeyPurposeId[] {
                KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_serverAuth }));

        return builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
                .setProvider(provider).build(rootCaKeyPair.getPrivate()));
    }

    /**
     * Create the subject alternative name holding the node OID
     * 
     * @return
     */
    private ASN1Encodable createSubjectAlternativeNameList() {
        // node.nodeOid must be a dotted OID string, or building the GeneralName fails.
        return new GeneralName(GeneralName.registeredID, getValue(NODE_OID).toString());
    }

    /**
     * Generate Key pair
     * 
     * @return
     * @throws NoSuchAlgorithmException
     */
    private KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", provider);
        // keysize must parse as an int. All three key pairs use this size, e.g. 2048 gives
        // 2048-bit RSA moduli.
        gen.initialize(Integer.parseInt(getValue(KEY_LENGTH).toString()));
        return gen.generateKeyPair();
    }

    /**
     * Create the CA certificate using key pair
     * 
     * @param keyPair
     * @return
     * @throws CertIOException
     * @throws NoSuchAlgorithmException
     * @throws Exception
     */
    private X509CertificateHolder createRootCaCertificate(KeyPair keyPair) throws CertIOException,
            NoSuchAlgorithmException, Exception {

        X500Name rootCaDn = createDn(getValue(ROOT_DN).toString(), "root");
        Date validityStartDate = new Date(System.currentTimeMillis());
        Date validityEndDate = getEndDate(validityStartDate, Integer.parseInt(getValue(VALID_DAYS).toString()));

        SubjectPublicKeyInfo subPubKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

        // Issuer and subject are the same DN, which makes this certificate self-signed.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(rootCaDn, BigInteger.valueOf(1),
                validityStartDate, validityEndDate, rootCaDn, subPubKeyInfo);
        JcaX509ExtensionUtils jcaUtils = new JcaX509ExtensionUtils();
        // cA=true with no path length limit, so this key may sign the node and client
        // certificates.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));

        // Both key identifiers come from the same public key, as befits a self-signed root.
        builder.addExtension(Extension.authorityKeyIdentifier, false,
                jcaUtils.createAuthorityKeyIdentifier(keyPair.getPublic()));

        builder.addExtension(Extension.subjectKeyIdentifier, false,
                jcaUtils.createSubjectKeyIdentifier(keyPair.getPublic()));

        // keyCertSign is what allows this key to sign the node and client certificates.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature |
                                                                    KeyUsage.keyCertSign | KeyUsage.cRLSign));

        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));

        return builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
                .setProvider(provider).build(keyPair.getPrivate()));
    }

    /**
     * add number of days to date and return new date. <code>value</code> is the number of days to add to the
     * <code>validityStartDate</code>.
     * 
     * @param validityStartDate
     * @param value
     * @return
     */
    private Date getEndDate(Date validityStartDate, int value) {
        // Adds calendar days in the default time zone. A negative value puts the end date before
        // the start date.
        Calendar cal = Calendar.getInstance();
        cal.setTime(validityStartDate);

        cal.add(Calendar.DATE, value);
        return cal.getTime();
    }

    /**
     * Create the {@link X500Name} specific to this environment.
     * 
     * @param dn the distinguished name (DN) of the certificate
     * @param role human-readable name used for the role this certificate will play (used in error messages)
     * @return a non-{@code null} {@link X500Name} representing the certificate with the specified DN
     * @throws Exception thrown if {@code dn} is {@code null}, an empty string, or is otherwise unparseable
     */
    private X500Name createDn(String dn, String role) throws Exception {
        // A DN containing only whitespace counts as empty.
        if ((dn == null) || dn.trim().isEmpty()) {
            throw new Exception("No DN specified for " + role + " certificate");
        }

        try {
            // A malformed DN surfaces here as IllegalArgumentException and is rethrown with the
            // role named.
            return new X500Name(RFC4519Style.INSTANCE, dn);
        } catch (IllegalArgumentException e) {
            throw new Exception("Invalid DN specified for " + role + " certificate: " + dn, e);
        }
    }

    private KeyStore createStore(KeyStoreEnum keyStoreInstance, String keyStoreFile,
            String keyStorePassword) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, IOException {
        File file = new File(keyStoreFile);
        // Keep an existing store by renaming it with a timestamp suffix
        if (file.exists()) {
            // The backup name is the store path with the current millisecond count appended.
            File temp = new File(keyStoreFile + System.currentTimeMillis());
            if (!file.renameTo(temp)) {
                throw new IOException("Unable to rename file " + keyStoreFile);
            }
        }

        KeyStore keyStore = KeyStore.getInstance(keyStoreInstance.name());
        // Loading from a null stream initialises an empty store.
        keyStore.load(null, null);

        File path = file.getParentFile();
        // Creates the certificate directory under home on the first run.
        if (!path.exists()) {
            path.mkdirs();
        }
        // Writes the empty store at once, so the file exists even if later steps fail. Callers
        // overwrite it after adding entries.
        try (FileOutputStream out = new FileOutputStream(keyStoreFile)) {
            keyStore.store(out, keyStorePassword.toCharArray());
        }
        return keyStore;
    }

    private static KeyStore loadKeyStore(KeyStoreEnum keyStoreInstance, String keyStoreFile,
            String keyStorePassword) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, FileNotFoundException, IOException {
        KeyStore keyStore = KeyStore.getInstance(keyStoreInstance.name());
        keyStore.load(new FileInputStream(keyStoreFile), keyStorePassword.toCharArray());
        return keyStore;
    }
}

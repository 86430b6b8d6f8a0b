/*
 * Wraps one RSA key pair for signing, verifying, encrypting and decrypting. The three-argument
 * constructor reads a JKS keystore and takes both the private key and the certificate's public key
 * under one alias. The one-argument constructor reads an X.509 certificate and sets only the
 * public key. Each operation builds its Signature or Cipher on first use and keeps it in a field,
 * so later calls on the instance reuse it. Creation is guarded by the instance lock and each use
 * by a lock on that object, so concurrent callers take turns; string forms use URL-safe Base64.
 */
package com.garneza.tsm.util.encrypt;

import com.garneza.tsm.base.io.DefaultResourceLoader;
import com.garneza.tsm.base.io.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.Validate;

/**
 * 证书信息进行签名、验证、加密及解密。
 *
 */
public class CertificateSecurity {
    /** 私钥 **/
    private PrivateKey privateKey;
    /** 公钥 **/
    private PublicKey publicKey;
    /** 签名 **/
    private Signature signSig;
    /** 验签 **/
    private Signature verifySig;
    /** 公钥加密 **/
    private Cipher pubEnCipher;
    /** 公钥解密 **/
    private Cipher pubDeCipher;
    /** 私钥加密 **/
    private Cipher priEnCipher;
    /** 私钥解密 **/
    private Cipher priDeCipher;

    /**
     * 使用证书库（即密钥库）来初始化私钥和公钥，
     * 初始化失败出现异常。
     * @param ksFile 密钥库的全文件名
     * @param password 密钥库的密码
     * @param certAlias 密钥库中证书的别名
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public CertificateSecurity(String ksFile, String password, String certAlias) throws GeneralSecurityException, IOException {
        // The file name and alias must be non-empty, or Validate throws IllegalArgumentException;
        // a null password is allowed and passed on.
        Validate.notEmpty(ksFile, "ksFile is empty!");
        Validate.notEmpty(certAlias, "certAlias is empty!");
        
        InputStream ksIs = null;
        KeyStore ks = null;
        Certificate cert = null;
        try {
            ResourceLoader loader = new DefaultResourceLoader();
            // The keystore is opened through the resource loader, so the name must be one that
            // loader can resolve.
            ksIs = loader.getResource(ksFile).getInputStream();
            ks = KeyStore.getInstance("JKS");
            // With a null password, KeyStore.load skips the integrity check, and the same null is
            // later passed to getKey.
            if (password != null) {
                ks.load(ksIs, password.toCharArray());
            } else {
                ks.load(ksIs, null);
            }
        } finally {
            // The stream is closed whether or not loading succeeds; the loaded keystore is already
            // in memory, so reading entries afterwards still works.
            if (ksIs != null) {
                ksIs.close();
            }
        }
        
        cert = ks.getCertificate(certAlias);
        // The keystore password doubles as the key password, so getKey recovers the entry only if
        // its key shares that password.
        privateKey = (PrivateKey) ks.getKey(certAlias, password != null ? password.toCharArray() : null);
        publicKey = cert.getPublicKey();
    }
    
    /**
     * 从证书中初始化公钥。
     * 初始化失败出现异常。
     * @param certFile 证书文件的全文件名
     * @throws GeneralSecurityException
     * @throws IOException
     */
    public CertificateSecurity(String certFile) throws GeneralSecurityException, IOException {
        // Only the public key is set here, so on an instance built this way, sign and encrypt or
        // decrypt with usePublicKey false have no private key to use.
        Validate.notEmpty(certFile, "certFile is empty!");
        
        InputStream certIs = null;
        Certificate cert = null;
        try {
            ResourceLoader loader = new DefaultResourceLoader();
            certIs = loader.getResource(certFile).getInputStream();
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            cert = factory.generateCertificate(certIs);
            publicKey = cert.getPublicKey();
        } finally {
            if (certIs != null) {
                certIs.close();
            }
        }
    }
    
    /**
     * 签名。
     * @param data 要签名的数据
     * @return 签名后的字节数组
     * @throws GeneralSecurityException
     */
    public byte[] sign(final byte[] data) throws GeneralSecurityException{
        Validate.notNull(data, "data is null!");
        // The instance lock makes creation happen once; otherwise two threads could each build and
        // initialise a Signature and overwrite the field.
        synchronized (this) {
            if (signSig == null) {
                signSig = Signature.getInstance("SHA1withRSA");
                signSig.initSign(privateKey);
            }
        }
        // update and sign must run as one step on the shared Signature, or another thread's data
        // would mix into this digest; sign() resets the object to its signing-ready state for the
        // next call.
        synchronized (signSig) {
          signSig.update(data);
          return signSig.sign();
        }
    }
    
    /**
     * 签名。
     * @param data 要签名的数据
     * @return 签名后的字符串
     * @throws GeneralSecurityException
     */
    public String sign2String(final byte[] data) throws GeneralSecurityException {
        // Shares signSig with sign, so both give the same signature bytes; here they become
        // URL-safe Base64 without padding.
        Validate.notNull(data, "data is null!");
        synchronized (this) {
            if (signSig == null) {
                signSig = Signature.getInstance("SHA1withRSA");
                signSig.initSign(privateKey);
            }
        }
        synchronized (signSig) {
            signSig.update(data);
            return Base64.encodeBase64URLSafeString(signSig.sign());
        }
    }
    
    /**
     * 验证签名。
     * @param data 签名前的数据
     * @param signature 签名
     * @return true, 验证成功; false 验证失败
     * @throws GeneralSecurityException
     */
    public boolean verify (final byte[] data, final String signature) throws GeneralSecurityException {
        // decodeBase64 accepts both the standard and the URL-safe alphabet, so sign2String output
        // can be checked here.
        Validate.notNull(data, "data is null!");
        Validate.notNull(signature, "signature is null!");
        synchronized (this) {
            if (verifySig == null) {
                verifySig = Signature.getInstance("SHA1withRSA");
                verifySig.initVerify(publicKey);
            }
        }
        // verify() resets the Signature to its state after initVerify, so the shared object is
        // ready for the next check.
        synchronized (verifySig) {
            verifySig.update(data);
            return verifySig.verify(Base64.decodeBase64(signature));
        }
    }
    
    /**
     * 验证签名。
     * @param data 签名前的数据，字节数组
     * @param signature 签名，字节数组
     * @return true, 验证成功； false 验证失败
     * @throws GeneralSecurityException
     */
    public synchronized boolean verify (final byte[] data, final byte[] signature) throws GeneralSecurityException {
        // Being synchronized, this overload holds the instance lock for the whole check and also
        // locks verifySig, which it shares with the String overload.
        Validate.notNull(data, "data is null!");
        Validate.notNull(signature, "signature is null!");
        if (verifySig == null) {
            verifySig = Signature.getInstance("SHA1withRSA");
            verifySig.initVerify(publicKey);
        }
        synchronized (verifySig) {
            verifySig.update(data);
            return verifySig.verify(signature);
        }
    }
    
    /**
     * 加密。
     * @param data 要加密的数据
     * @param usePublicKey true 使用公钥加密；false 使用私钥加密
     * @return 加密后的数据
     * @throws GeneralSecurityException
     */
    public byte[] encrypt (final byte[] data, final boolean usePublicKey) throws GeneralSecurityException {
        Validate.notNull(data, "data is null!");
        // Each key and direction has its own Cipher because init binds one mode and one key; data
        // from pubEnCipher decrypts with priDeCipher, and data from priEnCipher with pubDeCipher.
        if (usePublicKey) {
            synchronized (this) {
                if (pubEnCipher == null) {
                    pubEnCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    pubEnCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                }
            }
            synchronized(pubEnCipher){
                // PKCS1 padding uses 11 bytes of the block, so input is limited to the modulus
                // length minus 11: for a 2048-bit key, 256 - 11 = 245 bytes, and longer data makes
                // doFinal throw. doFinal leaves the Cipher ready for reuse.
                return pubEnCipher.doFinal(data);
            }
        } else {
            synchronized (this) {
                if (priEnCipher == null) {
                    priEnCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    priEnCipher.init(Cipher.ENCRYPT_MODE, privateKey);
                }
            }
            synchronized(priEnCipher){
                return priEnCipher.doFinal(data);
            }
        }
    }
    
    /**
     * 加密，加密后以字符串方式返回。
     * @param data 要加密的数据
     * @param usePublicKey true 使用公钥加密，false 使用私钥加密。
     * @return 加密后的字符串
     * @throws GeneralSecurityException
     */
    public String encrypt2String (final byte[] data, final boolean usePublicKey) throws GeneralSecurityException {
        // Uses the same cached ciphers as encrypt and only encodes the result as URL-safe Base64
        // without padding.
        Validate.notNull(data, "data is null!");
        if (usePublicKey) {
            synchronized (this) {
                if (pubEnCipher == null) {
                    pubEnCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    pubEnCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                }
            }
            synchronized(pubEnCipher){
                return Base64.encodeBase64URLSafeString(pubEnCipher.doFinal(data));
            }
        } else {
            synchronized (this) {
                if (priEnCipher == null) {
                    priEnCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    priEnCipher.init(Cipher.ENCRYPT_MODE, privateKey);
                }
            }
            synchronized(priEnCipher){
                return Base64.encodeBase64URLSafeString(priEnCipher.doFinal(data));
            }
        }
    }

    /**
     * 解密。
     * @param data 要解密的数据
     * @param usePublicKey true 使用公钥解密；false 使用私钥解密
     * @return 解密后的数据
     * @throws GeneralSecurityException
     */
    public byte[] decrypt (final byte[] data, final boolean usePublicKey) throws GeneralSecurityException {
        // The input must be one whole RSA block, the modulus length in bytes, for example 256 for
        // a 2048-bit key.
        Validate.notNull(data, "data is null!");
        if (usePublicKey) {
            synchronized (this) {
                if (pubDeCipher == null) {
                    pubDeCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    pubDeCipher.init(Cipher.DECRYPT_MODE, publicKey);
                }
            }
            synchronized(pubDeCipher){
                return pubDeCipher.doFinal(data);
            }
        } else {
            synchronized (this) {
                if (priDeCipher == null) {
                    priDeCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    priDeCipher.init(Cipher.DECRYPT_MODE, privateKey);
                }
            }
            synchronized(priDeCipher){
                return priDeCipher.doFinal(data);
            }
        }
    }
    
    /**
     * 解密。
     * @param data 要解密的数据，字符串
     * @param usePublicKey true 使用公钥解密；false 使用私钥解密
     * @return 解密后的数据
     * @throws GeneralSecurityException
     */
    public byte[] decrypt (final String data, final boolean usePublicKey) throws GeneralSecurityException {
        // Unlike the byte overload, this also rejects an empty string; encrypt2String output
        // decodes here as well as standard Base64.
        Validate.notEmpty(data, "data is empty!");
        if (usePublicKey) {
            synchronized (this) {
                if (pubDeCipher == null) {
                    pubDeCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    pubDeCipher.init(Cipher.DECRYPT_MODE, publicKey);
                }
            }
            synchronized(pubDeCipher){
                return pubDeCipher.doFinal(Base64.decodeBase64(data));
            }
        } else {
            synchronized (this) {
                if (priDeCipher == null) {
                    priDeCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    priDeCipher.init(Cipher.DECRYPT_MODE, privateKey);
                }
            }
            synchronized(priDeCipher){
                return priDeCipher.doFinal(Base64.decodeBase64(data));
            }
        }
    }
}

package com.garneza.tsm.util.encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;

/**
 * 根据指定密钥以 DES/CBC/NoPadding 算法及 MD5 码对数据进行加密或解密的安全对象。
 * <p>不做填充，数据长度须为 8 的整数倍。</p>
 *
 */
public class DesSecurity {
    
    /**
     * 加密和解密用的 Cipher。
     */
    Cipher enCipher;
    
    Cipher deCipher;
    
    private SecretKey key;
    
    private AlgorithmParameterSpec paramSpec;
    
    public DesSecurity (String key, String iv) throws GeneralSecurityException {
        if (key == null) {
            throw new NullPointerException ("Parameter is null!");
        }
        initCipher (key.getBytes (), iv.getBytes ());
    }
    
    private void initCipher (byte[] secKey, byte[] secIv) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance ("MD5");
        md.update (secKey);
        DESKeySpec dks = new DESKeySpec (md.digest ());

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance ("DES");

        key = keyFactory.generateSecret (dks);
        paramSpec = new IvParameterSpec (secIv);
        
        enCipher = Cipher.getInstance ("DES/CBC/NoPadding");
        deCipher = Cipher.getInstance ("DES/CBC/NoPadding");
        enCipher.init (Cipher.ENCRYPT_MODE, key, paramSpec);
        deCipher.init (Cipher.DECRYPT_MODE, key, paramSpec);
    }
    
    /**
     * 用安全对象中的密钥加密数据。
     * @param data 要进行加密的数据，不可为null，长度必须为 8 的倍数
     * @return 加密后的数据，由 Base64 编码，不带末尾的换行
     * @throws GeneralSecurityException 加密过程中出现异常
     * @throws NullPointerException 传入的数据为 null
     * @throws IllegalBlockSizeException 传入的数据不是 8 的倍数长度
     */
    public synchronized String encrypt (byte[] data) throws GeneralSecurityException {
        String enData = Base64.encodeBase64String (enCipher.doFinal (data));
        enData = enData.trim ();
        return enData;
    }
    
    /**
     * 用安全对象中的密钥加密数据。
     * @param data 要进行加密的数据，不可为null，长度必须为 8 的倍数
     * @return 加密后的数据，由 Base64 URLSafe 算法编码
     * @throws GeneralSecurityException 加密过程中出现异常
     * @throws NullPointerException 传入的数据为 null
     * @throws IllegalBlockSizeException 传入的数据不是 8 的倍数长度
     */
    public synchronized String encrypt2URLSafeString (byte[] data) throws GeneralSecurityException {
        return Base64.encodeBase64URLSafeString (enCipher.doFinal (data));
    }
    
    /**
     * 用安全对象中的密钥解密数据。
     * @param data 要进行解密的经过编码处理的数据，不可为null
     * @return 解密后的数据，长度为 8 的倍数
     * @throws GeneralSecurityException 解密过程中出现异常
     * @throws NullPointerException 传入的数据为 null
     * @throws IllegalBlockSizeException 数据解码后不是 8 的倍数长度
     */
    public synchronized byte[] decrypt (String data) throws GeneralSecurityException {
        return deCipher.doFinal (Base64.decodeBase64 (data));
    }
    
    /**
     * 加密算法。
     * @param is 未加密的数据。不能为 null。输入流中的数据应为 8 的倍数长度。
     * @param os 加密后的数据。此参数不能为 null。该流不会被关闭。
     * @throws GeneralSecurityException 如果加密过程中出现异常
     * @throws IOException 如果输入或输出时出现异常
     */
    public synchronized void encrypt (InputStream is, OutputStream os) throws GeneralSecurityException, IOException {
        if (is == null) {
            throw new NullPointerException ("Inputstream is null!");
        }
        if (os == null) {
            throw new NullPointerException ("OutputStream is null!");
        }
        
        CipherOutputStream cos = new CipherOutputStream (os, enCipher);

        byte[] buffer = new byte[2048];
        int read;
        while ((read = is.read (buffer, 0, buffer.length)) >= 0 ) {
            cos.write (buffer, 0, read);
            cos.flush ();
        }
        // Start the next encryption from the IV again; an incomplete last block is left out.
        enCipher.init (Cipher.ENCRYPT_MODE, key, paramSpec);
    }
    
    /**
     * 解密算法。
     * @param is 加密的数据。不能为 null。输入流中的数据应为 8 的倍数。
     * @param os 解密后的数据。此参数不能为 null。该流不会被关闭。
     * @throws GeneralSecurityException 如果解密过程中出现异常
     * @throws IOException 如果输入或输出时出现异常
     */
    public synchronized void decrypt (InputStream is, OutputStream os) throws GeneralSecurityException, IOException {
        if (is == null) {
            throw new NullPointerException ("Inputstream is null!");
        }
        if (os == null) {
            throw new NullPointerException ("OutputStream is null!");
        }
        
        CipherInputStream cis = new CipherInputStream (is, deCipher);
        
        byte[] buffer = new byte[2048];
        int read;
        while ((read = cis.read (buffer, 0, buffer.length)) >= 0 ) {
            os.write (buffer, 0, read);
            os.flush ();
        }
    }
}

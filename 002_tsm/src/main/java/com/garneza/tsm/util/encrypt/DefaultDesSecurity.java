package com.garneza.tsm.util.encrypt;

import java.security.GeneralSecurityException;

/**
 * 默认的 DES 安全对象，使用 DES/CBC/NoPadding 加解密算法，使用 MD5 生成 key。
 * <p>使用类似如下代码进行加解密：
 * <pre>
 * DesSecurity sec = DefaultDesSecurity.getInstance ();
 * byte[] data = "abcdefghijklmn".getBytes ();
 * String enText = sec.encrypt (data);
 * byte[] deText = sec.decrypt (enText);
 * </pre></p>
 * <p>由于没有使用 PKCS5 PADDING，需要自己填充 8 的倍数的字节数组来进行加解密。</p>
 *
 * @deprecated
 */
@Deprecated
public class DefaultDesSecurity extends DesSecurity {
    
    /** 默认 DES 安全对象使用的密钥 */
    public static final String KEY = "<DES_KEY>";
    
    /** 默认 DES 安全对象使用的 IV */
    public static final String IV = "k^2%Y_@v";

    private static DesSecurity desSecurity;

    public static synchronized DesSecurity getInstance () throws GeneralSecurityException {
        if (desSecurity == null) {
            desSecurity = new DefaultDesSecurity ();
        }
        return desSecurity;
    }

    protected DefaultDesSecurity () throws GeneralSecurityException {
        super (KEY, IV);
    }
}

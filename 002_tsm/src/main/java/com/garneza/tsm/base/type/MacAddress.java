package com.garneza.tsm.base.type;

import com.garneza.tsm.util.Hex;

import java.io.Serializable;

/**
 * Class <b>MacAddress</b>
 * <ul>
 * <li>creates a {@link Serializable}</li>
 * <li>uses a long to store the mac address</li>
 * </ul>
 */
public class MacAddress implements Serializable,Comparable<Object> {
    private static final long serialVersionUID = 1L;

    public static final int NETWORK = 1;
    public static final int HOST = 2;

    public static final char UPPER_HEX_SUFFIX = 'H';    // 大写HEX
    public static final char LOWER_HEX_SUFFIX = 'h';    // 小写hex

    /**
     * MAC_5COLON_FORMAT: 五个:分割HEX: HH:HH:HH:HH:HH:HH
     */
    public static final String MAC_5COLON_FORMAT = "HH:HH:HH:HH:HH:HH";
    /**
     * MAC_5HYPHEN_FORMAT: 五个-分割HEX: HH-HH-HH-HH-HH-HH
     */
    public static final String MAC_5HYPHEN_FORMAT = "HH-HH-HH-HH-HH-HH";
    /**
     * MAC_2DOT_FORMAT: 两个.分割HEX: HHHH.HHHH.HHHH
     */
    public static final String MAC_2DOT_FORMAT = "HHHH.HHHH.HHHH";
    /**
     * MAC_2HYPHEN_FORMAT: 两个-分割HEX: HHHH-HHHH-HHHH
     */
    public static final String MAC_2HYPHEN_FORMAT = "HHHH-HHHH-HHHH";

    /**
     * The address sits in the low 48 bits with the first octet most significant. For example,
     * 48-08-DE-E3-15-D0 is stored as 0x4808DEE315D0.
     */
    private long mac = 0;

    public MacAddress(long macAddress) {
        this.mac = macAddress;
    }

    public MacAddress(String macAddress) {
        this.mac = parseLong(macAddress);
        // -1 marks a failed parse. A valid address only uses the low 48 bits, so it can never
        // produce -1.
        if (this.mac == -1) {
            throw new IllegalArgumentException("The mac address format is invalid!");
        }
    }

    public MacAddress(String format, String macAddress) {
        this.mac = parseLong(format, macAddress);
        if (this.mac == -1) {
            throw new IllegalArgumentException("The mac address format is invalid!");
        }
    }

    public MacAddress(short[] macAddress) {
        this.mac = parseLong(macAddress);
    }

    /**
     * convert a normal mac address '48-08-DE-E3-15-D0' to a long, -1 if it does not match the format
     * @param format
     * @param macAddress
     */
    public static long parseLong(String format, String macAddress) {
        byte[] macChars = parse(format, macAddress);
        if (macChars != null) {
            return parseLong(chartobyte(macChars));
        } else {
            return -1;
        }
    }

    /**
     * convert a normal mac address '48-08-DE-E3-15-D0' to a long, trying each known format
     * @param macAddress
     */
    private static long parseLong(String macAddress) {
        // Formats are tried in this order and the first match wins. The separators differ, so at
        // most one format can accept a given string.
        long lmac = parseLong(MAC_5COLON_FORMAT, macAddress);
        if (lmac != -1) {
            return lmac;
        }
        lmac = parseLong(MAC_5HYPHEN_FORMAT, macAddress);
        if (lmac != -1) {
            return lmac;
        }
        lmac = parseLong(MAC_2DOT_FORMAT, macAddress);
        if (lmac != -1) {
            return lmac;
        }
        return parseLong(MAC_2HYPHEN_FORMAT, macAddress);
    }

    /**
     * convert a short array to long
     * @param macAddress
     */
    public static long parseLong(short[] macAddress) {
        long lmac = 0;
        // Only the first six entries are used, and a shorter array fills from the top byte. For
        // example, {0x48, 0x08} gives 0x480800000000.
        int count = macAddress.length > 6 ? 6 : macAddress.length;
        for (int i = 0, j = 5; i < count; i++, j--) {
            lmac |= (long) macAddress[i] << (8 * j);
        }
        return lmac;
    }

    /**
     * 将long(mac地址)型的数字,用指定的格式打印, 格式中的H/h依次替换为HEX字符
     * @param format, the convert format
     * @param macAddress, the long value to print
     */
    public static String parseString(String format, long macAddress) {
        char fmt = 0;
        byte[] macBytes = getBytes(macAddress);
        byte[] macChars = bytetochar(macBytes);
        StringBuilder sb = new StringBuilder(256);
        // j indexes the 12 hex chars. A format with more than 12 H/h throws, and one with fewer
        // prints only the leading digits. H and h both take the same char, so the placeholder case
        // does not change the output case.
        for (int i = 0, j = 0; i < format.length(); i++) {
            fmt = format.charAt(i);
            if (fmt == UPPER_HEX_SUFFIX || fmt == LOWER_HEX_SUFFIX) {
                sb.append((char)macChars[j++]);
            } else {
                sb.append(fmt);
            }
        }
        return sb.toString();
    }

    /**
     * get mac address short array
     */
    public short[] getShorts() {
        return parse(this.mac);
    }

    /**
     * parse long mac to short array
     * @param macAddress
     */
    private static short[] parse(long macAddress) {
        short[] macShorts = new short[6];
        long mask = 0xff;
        for (int i = 0, j = 5; i < 6; i ++, j--) {
            macShorts[i] = (short)((macAddress >> (8 * j)) & mask);
        }
        return macShorts;
    }

    /**
     * collect the 12 hex chars of a normal mac, if it does not match the format return null
     * @param format
     * @param macAddress
     */
    private static byte[] parse(String format, String macAddress) {
        // Pre-filled with '0' so that a format with fewer than 12 placeholders leaves the
        // remaining low digits as zero.
        byte[] macBytes = new byte[12];
        for (int i = 0; i < 12; i ++) {
            macBytes[i] = '0';
        }
        char fmt = 0, hex = 0;
        // The lengths must be equal so that macAddress.charAt(i) stays in range while walking the
        // format.
        if (format.length() != macAddress.length()) {
            return null;
        }
        for (int i = 0, j = 0; i < format.length(); i++) {
            fmt = format.charAt(i);
            if (fmt == UPPER_HEX_SUFFIX || fmt == LOWER_HEX_SUFFIX) {
                hex = macAddress.charAt(i);
                if (!Hex.isHex((byte)hex)) {
                    return null;
                }
                macBytes[j++] = (byte)hex;
            } else if (fmt != macAddress.charAt(i)) {
                return null;
            }
        }
        return macBytes;
    }

    /**
     * 获取Mac地址的长整数
     * @return long
     */
    public long getMac() {
        return mac;
    }

    /**
     * convert 12 hex chars to 6 bytes, two chars per byte
     * @return byte[]
     */
    private static byte[] chartobyte(byte[] macAddress) {
        byte[] macBytes = new byte[6];
        for (int i = 0, j = 0; i < 12; i++) {
            // Even positions give the high nibble and odd positions the low one, so "D0" becomes
            // 0xD0.
            if (i % 2 == 0) {// 16个进制的高位
                macBytes[j] |= Hex.chartoint(macAddress[i]) << 4;
            } else {// 16个进制的低位，同时j++
                macBytes[j++] |= Hex.chartoint(macAddress[i]);
            }
        }
        return macBytes;
    }

    /**
     * convert each byte to two hex chars
     * @return byte[]
     */
    private static byte[] bytetochar(byte[] macAddress) {
        byte[] macChars = new byte[12];
        for (int i = 0, j = 0; i < 6; i ++) {
            // The mask is needed because byte shifts sign-extend. For 0xD0, >> 4 gives -3, and &
            // 0x0F restores 0xD.
            macChars[j++] = Hex.inttochar((byte)((macAddress[i] >> 4) & 0x0F));
            macChars[j++] = Hex.inttochar((byte)(macAddress[i] & 0x0F));
        }
        return macChars;
    }

    public String toString() {
        return parseString(MAC_5COLON_FORMAT, mac);
    }

    public Object clone() throws CloneNotSupportedException {
        return new MacAddress(this.mac);
    }

    public boolean equals(Object object) {
        if (object instanceof MacAddress) {
            MacAddress macAddress = (MacAddress)object;
            if (this.mac == macAddress.mac) {
                return true;
            }
        }
        return false;
    }

    public int hashCode() {
        // Only the low 32 bits are hashed. Equal mac values still give equal hashes.
        return (int)mac;
    }

    @Override
    public int compareTo(Object other) {
        long lmac = 0;
        if (other instanceof MacAddress) {
            lmac = ((MacAddress)other).mac;
        } else if (other instanceof String) {
            lmac = parseLong((String)other);
        } else if (other instanceof Long) {
            lmac = ((Long)other).longValue();
        } else {
            throw new IllegalArgumentException("Invalid object type!");
        }
        // For values kept within 48 bits this difference cannot overflow, so its sign gives the
        // order.
        long result = this.mac - lmac;
        if (result > 0) {
            return 1;
        } else if (result < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * reverse the byte order of the low 6 bytes of a long mac.
     * @param macAddress
     */
    public static long ntoh(long macAddress) {
        // Reverses the six low bytes and drops any bits above 48. For example, 0x112233445566
        // becomes 0x665544332211.
        long field = 0;
        long hostMac = 0;
        for (int i = 0, j = 5; i < 6; i ++, j --) {
            field = (macAddress>>(8*i))&0xFF;
            hostMac |= (field << (8*j));
        }
        return hostMac;
    }

    /**
     * reverse the order of a mac bytes array.
     * @param macAddress
     */
    public static byte[] ntoh(byte[] macAddress) {
        byte[] hostMacBytes = new byte[macAddress.length];
        // Reverses the whole array whatever its length.
        for (int i = 0, j = macAddress.length - 1; i < macAddress.length; i++) {
            hostMacBytes[j--] = macAddress[i];
        }
        return hostMacBytes;
    }

    /**
     * parse mac address bytes in network or host order
     * @param macAddress
     * @param enddian NETWORK or HOST
     */
    public static long parseBytes(byte[] macAddress, int enddian) {
        // Any value other than NETWORK is treated as HOST.
        if (enddian == NETWORK) {
            return parseNetworkBytes(macAddress);
        } else {
            return parseHostBytes(macAddress);
        }
    }

    /**
     * parse network mac address bytes
     * @param macAddress
     */
    protected static long parseNetworkBytes(byte[] macAddress) {
        long mac = 0, tmp = 0;
        // The first byte lands in bits 40-47, which mirrors getNetworkBytes.
        for (int i = 0, offset = 5; i < macAddress.length; i ++) {
            // & 0xFF undoes byte sign extension, so 0xD0 stays 208 instead of -48.
            tmp = macAddress[i] & 0xFF;
            tmp = tmp << ((offset --) * 8);
            mac |= tmp;
        }
        return mac;
    }

    /**
     * parse host mac address bytes
     * @param macAddress
     */
    protected static long parseHostBytes(byte[] macAddress) {
        long mac = 0, tmp = 0;
        // The first byte is least significant, so {0xD0, 0x15, 0xE3, 0xDE, 0x08, 0x48} gives
        // 0x4808DEE315D0.
        for (int i = 0; i < macAddress.length; i ++) {
            tmp = macAddress[i] & 0xFF;
            tmp = tmp << ((i) * 8);
            mac |= tmp;
        }
        return mac;
    }

    /**
     * get network bytes of mac address
     */
    public byte[] getBytes() {
        return getNetworkBytes(this.mac);
    }

    /**
     * get network bytes of a long mac address
     * @param macAddress
     */
    public static byte[] getBytes(long macAddress) {
        return getNetworkBytes(macAddress);
    }

    /**
     * network byte order mac to bytes (high byte in lower bytes array index)
     * @param macAddress
     */
    protected static byte[] getNetworkBytes(long macAddress) {
        // Inverse of parseNetworkBytes: index 0 receives bits 40-47.
        byte[] macBytes = new byte[6];
        for (int i = 0, offset = 5; i < 6; i ++) {
            macBytes[i] = (byte)((macAddress >> (offset-- * 8)) & 0xFF);
        }
        return macBytes;
    }

    /**
     * parse mac address bytes array to long
     * @param macAddress
     */
    public static long parseLong(byte[] macAddress) {
        long lmac = 0;
        // Same layout as the short[] version, but masking keeps negative bytes from spilling into
        // higher bytes.
        int count = macAddress.length > 6 ? 6 : macAddress.length;
        for (int i = 0, j = 5; i < count; i++, j--) {
            lmac |= (macAddress[i] & 0xFFL) << (8 * j);
        }
        return lmac;
    }
}

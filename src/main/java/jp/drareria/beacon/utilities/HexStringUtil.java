/*
 * Renders bytes as uppercase hex, two digits per byte with no separator; %02X treats a negative
 * byte as unsigned, so (byte) 0xFF becomes FF, and an empty array gives an empty string.
 */
package jp.drareria.beacon.utilities;

/**
 * バイト列を16進文字列に変換するユーティリティクラスです。
 */
public final class HexStringUtil {

    private HexStringUtil() {
    }

    /**
     * バイト列を16進文字列（1バイト2桁・大文字・区切りなし）に変換します。
     * @param bytes バイト列
     * @return 16進文字列
     */
    public static String bytesToHexString(byte[] bytes) {
        final StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            stringBuilder.append(String.format("%02X", b));
        }
        return stringBuilder.toString();
    }
}

/*
 * Turns strings into AES ciphertext bytes and back, building a new Cipher on every call from the
 * key and IV prepared once in the constructor; bytesToHex renders the output as text, and decrypt
 * accepts that hex form.
 */
package it.jalririo.controlloingressi;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher of the server protocol: AES/CBC/PKCS5Padding with the key MyDefs.MY_SECRETE_KEY and
 * the IV MyDefs.MY_IV, each cut or zero-filled to 16 bytes. Ciphertext travels as hex.
 */
public class MCrypt {
    private final SecretKeySpec keySpec;
    private final IvParameterSpec ivSpec;

    public MCrypt() {
        keySpec = new SecretKeySpec(to16Bytes(MyDefs.MY_SECRETE_KEY), "AES");
        ivSpec = new IvParameterSpec(to16Bytes(MyDefs.MY_IV));
    }

    private static byte[] to16Bytes(String s) {
        // Arrays.copyOf pads with zero bytes or cuts at 16, counting UTF-8 bytes, so a character
        // outside ASCII takes two or more of the 16.
        return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), 16);
    }

    public byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] decrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(hexToBytes(hex));
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        // Masking gives 0..255, so byte -1 becomes "ff"; each byte always yields exactly two
        // lowercase digits.
        for (byte b : data)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static byte[] hexToBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        // Each pair of digits is one byte: "0aff" gives {10, -1}; a pair that is not hex throws
        // NumberFormatException.
        for (int i = 0; i < out.length; i++)
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}

/*
 * Decodes Base64 text and decrypts it with AES in ECB mode, PKCS5 padding and a key fixed in the
 * class, giving the result as UTF-8 text.
 */
package com.quanomex.ticket_theme;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESEncyption {

    private static final String MODE = "AES/ECB/PKCS5Padding";
    private static final byte[] KEY = "QnxTicketTheme16".getBytes(StandardCharsets.US_ASCII);

    // Texte chiffré en Base64 (ticket NFC, état de la cagnotte) -> texte clair ; lève une exception si le texte est invalide
    public static String decrypt(String encrypted) throws Exception {
        // A new Cipher is made on each call, so concurrent calls share no cipher state.
        Cipher cipher = Cipher.getInstance(MODE);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}

/*
 * Checks AesCrypto round trips that use a key from sha256Hex of Configs.serviceSecret, with
 * Configs.serviceAppId as the initial-vector argument. Encrypting then decrypting gives the text
 * back, a different key does not, and an instance that has already encrypted with other lengths
 * gives the same output as a fresh one.
 */
package com.galvora.tech.getlanadating.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.galvora.tech.getlanadating.TestSupport;

import org.junit.Test;

import javax.crypto.BadPaddingException;

public class AesCryptoTest extends TestSupport {

    /**
     * The accented letters and inverted question mark make the round trip keep multi-byte
     * characters.
     */
    private static final String TEXT = "Hola, ¿nos vemos mañana? [Picture]";

    @Test
    public void aMessageEncryptedWithTheChatKeyDecryptsToTheSameText() throws Exception {
        String key = AesCrypto.sha256Hex(Configs.serviceSecret, 32);
        String sealed = new AesCrypto().encrypt(TEXT, key, Configs.serviceAppId);

        assertNotEquals(TEXT, sealed);
        assertEquals(TEXT, new AesCrypto().decrypt(sealed, key, Configs.serviceAppId));
    }

    @Test
    public void aWrongKeyDoesNotGiveTheText() throws Exception {
        String sealed = new AesCrypto().encrypt(TEXT, AesCrypto.sha256Hex(Configs.serviceSecret, 32), Configs.serviceAppId);
        // Under a wrong key, either outcome passes: a BadPaddingException, or text that differs
        // from the original.
        try {
            String opened = new AesCrypto().decrypt(sealed, AesCrypto.sha256Hex("another secret", 32), Configs.serviceAppId);
            assertNotEquals(TEXT, opened);
        } catch (BadPaddingException expected) {
            // The usual outcome: the padding does not check out under the wrong key.
        }
    }

    @Test
    public void anInstanceUsedBeforeWithLongerStringsSealsAsANewOne() throws Exception {
        String key = AesCrypto.sha256Hex(Configs.serviceSecret, 32);
        AesCrypto used = new AesCrypto();
        // The earlier call uses a 64-length key and an initial vector over sixteen characters. The
        // later call must still match a fresh instance exactly, which also shows the output is
        // fixed for a given key and vector.
        used.encrypt(TEXT, AesCrypto.sha256Hex("another secret", 64), "an initial vector longer than sixteen bytes");
        assertEquals(new AesCrypto().encrypt(TEXT, key, Configs.serviceAppId), used.encrypt(TEXT, key, Configs.serviceAppId));
    }
}

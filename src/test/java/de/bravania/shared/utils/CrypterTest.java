/*
 * Checks that Crypter round-trips text with non-ASCII characters in UTF-8 and that two encryptions
 * of the same text differ. A ciphertext with a flipped bit, a text that is not Base64, and null
 * must all end in CrypterException rather than in a wrong plain text.
 */
package de.bravania.shared.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class CrypterTest {

    @Test
    void decryptsWhatWasEncryptedAndRejectsAlteredOrForeignText() throws Exception {
        String encrypted = Crypter.encrypt("Kennwort-ä€", StandardCharsets.UTF_8);
        assertNotEquals(encrypted, Crypter.encrypt("Kennwort-ä€", StandardCharsets.UTF_8), "a fresh IV per call");
        assertEquals("Kennwort-ä€", Crypter.decrypt(encrypted, StandardCharsets.UTF_8));

        byte[] altered = Base64.getDecoder().decode(encrypted);
        // Flipping only the lowest bit of the last decoded byte must already make decryption fail.
        altered[altered.length - 1] ^= 1;
        assertThrows(CrypterException.class, () -> Crypter.decrypt(Base64.getEncoder().encodeToString(altered), StandardCharsets.UTF_8));
        assertThrows(CrypterException.class, () -> Crypter.decrypt("kein Base64!", StandardCharsets.UTF_8));
        assertThrows(CrypterException.class, () -> Crypter.decrypt(null, StandardCharsets.UTF_8));
    }
}

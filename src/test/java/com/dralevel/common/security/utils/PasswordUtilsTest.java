/*
 * Tests the two password forms, the "$"-prefixed form from encrypt and the AES form. It also tests
 * decryptAndTest, which accepts either form as well as plain text.
 */
package com.dralevel.common.security.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PasswordUtilsTest {

    @Test
    void oldFormRoundTrip() {
        String encrypted = String.valueOf(PasswordUtils.encrypt("secret"));
        // The encrypt form starts with "$". Encrypting a value that already has that form returns
        // it unchanged, and decrypt returns text without the prefix as it is.
        assertTrue(encrypted.startsWith("$"));
        assertEquals("secret", String.valueOf(PasswordUtils.decrypt(encrypted)));
        assertEquals(encrypted, String.valueOf(PasswordUtils.encrypt(encrypted)), "already encrypted");
        assertEquals("plain-password", String.valueOf(PasswordUtils.decrypt("plain-password")));
    }

    @ParameterizedTest
    @ValueSource(strings = {"secret", "a password over sixteen bytes", "пароль-пароль"})
    void aesRoundTrip(String password) {
        String encrypted = String.valueOf(PasswordUtils.encryptAES(password));
        assertNotEquals("", encrypted);
        assertEquals(password, String.valueOf(PasswordUtils.decryptAES(encrypted)));
    }

    @Test
    void decryptAndTestFindsEachForm() {
        // The stored value in turn is the "$" form, plain text and the AES form, and each must
        // give back "secret".
        for (char[] stored : new char[][]{PasswordUtils.encrypt("secret"), "secret".toCharArray(), PasswordUtils.encryptAES("secret")}) {
            assertEquals("secret", PasswordUtils.decryptAndTest(String.valueOf(stored), "secret"::equals).map(String::valueOf).orElseThrow());
        }
        // When the predicate rejects every candidate, the result is empty.
        assertEquals(Optional.empty(), PasswordUtils.decryptAndTest(String.valueOf(PasswordUtils.encryptAES("secret")), p -> false));
    }
}

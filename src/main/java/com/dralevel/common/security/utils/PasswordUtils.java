/*
 * Turns passwords into reversible hex text and back, in two formats. encrypt and decrypt use '$'
 * plus hex of a 4-byte random salt followed by the password, zero-padded and XORed with the MD5 of
 * the salt followed by VC. encryptAES and decryptAES use unprefixed hex of AES/CBC ciphertext,
 * with the key bytes and a mask byte hidden at positions the format defines. decryptAndTest takes
 * text in either format, or a plain password, and returns the first reading that the caller's test
 * accepts.
 */
package com.dralevel.common.security.utils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
  * При шифровании AES ключ не хранится в виде константы,
  * а прячется в самом зашифрованном пароле
  */

public class PasswordUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PasswordUtils.class);

    // длина случайной соли
    private static final int SALT_LENGTH = 4;
    private final static byte[] VC = new byte[] {};
    // Максимальное количество блоков для хранения ключа
    private static final int MAX_HIDDEN_KEYS = 8;
    // Размер блока шифрования
    private static final int BLOCK_SIZE = 16;

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static final String ALGORITHM = "AES";

    /**
     * The output is '$' plus lowercase hex of at least 32 bytes. Example: 'abc' gives 4 salt
     * bytes, 3 masked password bytes and 25 masked padding bytes, which is 65 chars. A null
     * password is encoded as empty.
     */
    public static char[] encrypt(String password) {
        byte[] key, encPassBin, passwordBytes;

        if (password == null) {
            password = "";
        }

        // A leading '$' marks text already in this format, so it is returned unchanged rather than
        // encoded twice.
        if (password.startsWith("$")) {
            return password.toCharArray();
        }

        byte[] salt = new byte[SALT_LENGTH];
        for (int i = 0; i < SALT_LENGTH; i++) {
            salt[i] = (byte) (Math.random() * 256);
        }

        byte[] md5input = new byte[SALT_LENGTH + VC.length];
        System.arraycopy(salt, 0, md5input, 0, SALT_LENGTH);
        System.arraycopy(VC, 0, md5input, SALT_LENGTH, VC.length);

        // MD5 gives 16 bytes, reused cyclically as the mask; decrypt derives the same key from the
        // salt stored in clear.
        key = DigestUtils.md5(md5input);

        passwordBytes = password.getBytes(StandardCharsets.UTF_8);

        int encPassLength = SALT_LENGTH + passwordBytes.length;
        if (encPassLength < 32) {
            encPassLength = 32;
        }
        encPassBin = new byte[encPassLength];

        System.arraycopy(salt, 0, encPassBin, 0, SALT_LENGTH);
        for (int i = SALT_LENGTH; i < encPassLength; i++)
            encPassBin[i] = 0;
        System.arraycopy(passwordBytes, 0, encPassBin, SALT_LENGTH, passwordBytes.length);

        // Masks everything after the salt, padding included, with key[i % 16], while the salt
        // itself stays unmasked.
        for (int i = 0; i < encPassLength - SALT_LENGTH; i++)
            encPassBin[i + SALT_LENGTH] ^= key[i % key.length];

        StringBuilder sb = new StringBuilder(1 + 2*encPassBin.length);
        sb.append('$');

        for (byte b : encPassBin)
            sb.append(String.format("%02x", b & 0xFF));

        return sb.toString().toCharArray();
    }

    /**
     * Reverses encrypt. Null gives an empty result. Text without '$', or shorter than 9 chars (the
     * '$' plus 4 hex-encoded salt bytes), is returned as is. Exactly 9 chars holds only a salt and
     * gives an empty result.
     */
    public static char[] decrypt(String password) {
        if (password == null) {
            return "".toCharArray();
        }

        if (password.length() < SALT_LENGTH*2 + 1 || !password.startsWith("$")) {
            return password.toCharArray();
        }

        if (password.length() == SALT_LENGTH*2 + 1) {
            return "".toCharArray();
        }

        // Hex pairs after '$' are parsed and an odd trailing char is ignored; a non-hex pair makes
        // parseInt throw NumberFormatException.
        byte[] encPassBin = new byte[(password.length() - 1) / 2];
        for (int i = 0; i < encPassBin.length; i++) {
            encPassBin[i] = (byte) Integer.parseInt(password.substring(1 + 2 * i, 1 + 2 * i + 2), 16);
        }

        byte[] salt = new byte[SALT_LENGTH];
        System.arraycopy(encPassBin, 0, salt, 0, SALT_LENGTH);

        byte[] md5input = new byte[SALT_LENGTH + VC.length];
        System.arraycopy(salt, 0, md5input, 0, SALT_LENGTH);
        System.arraycopy(VC, 0, md5input, SALT_LENGTH, VC.length);

        byte[] key = DigestUtils.md5(md5input);

        byte[] decryptedPassword = new byte[encPassBin.length - SALT_LENGTH];

        int i;
        // Unmasks byte by byte and stops at the first zero, which drops encrypt's padding; a
        // password with a zero byte inside comes back cut at that byte.
        for (i = 0; i < decryptedPassword.length; i++) {
            decryptedPassword[i] = (byte)(encPassBin[SALT_LENGTH + i] ^ key[i % key.length]);

            if (decryptedPassword[i] == 0)
                break;
        }

        decryptedPassword = Arrays.copyOf(decryptedPassword, i);
        CharBuffer charBuffer = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(decryptedPassword));
        return Arrays.copyOf(charBuffer.array(), charBuffer.limit());
    }

    /**
     * The output is unprefixed hex, a multiple of 16 bytes: the ciphertext, with blocksNumber
     * masked key bytes inserted at output bytes 0, 18, 36 and so on, then filler that holds the
     * mask byte. Example: a 6-byte password gives 16 ciphertext bytes, 1 key byte and 15 filler
     * bytes, which is 64 hex chars. Any exception is logged and an empty result is returned.
     */
    public static char[] encryptAES(String password) {
        try {
            byte[] key;
            byte[] iv = new byte[BLOCK_SIZE];
            if (password == null)
                password = "";

            // One more than the number of whole 16-byte blocks in the password, which equals the
            // PKCS5 ciphertext block count, capped at 8. Example: 16 bytes gives 2, and 200 bytes
            // gives 8.
            int blocksNumber = (password.getBytes(StandardCharsets.UTF_8).length / BLOCK_SIZE) + 1;
            blocksNumber = Math.min(blocksNumber, MAX_HIDDEN_KEYS);

            SecureRandom random = new SecureRandom();
            byte[] keyGeneratedPart = new byte[blocksNumber];
            random.nextBytes(keyGeneratedPart);
            key = new byte[BLOCK_SIZE];
            // Copies random bytes 1 to blocksNumber-1 into the same key positions; decryptAES
            // fills exactly those positions from the hidden bytes, so both sides build the same
            // key.
            System.arraycopy(keyGeneratedPart, 1, key, 1, blocksNumber - 1);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKeySpec keySpec = new SecretKeySpec(key, ALGORITHM);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            byte[] encPassBin = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));

            byte keyXorValue = (byte) (random.nextInt() & 0xFF);
            StringBuilder sb = new StringBuilder(2 * (encPassBin.length + BLOCK_SIZE));

            int keyElement = 0;
            for (int i = 0; i < encPassBin.length; i++) {
                // Before ciphertext byte 17k, the k-th key byte XORed with the random mask is
                // written. Because k key bytes already precede it, it lands at output byte 18k,
                // the position decryptAES reads.
                if ((i == ((keyElement * BLOCK_SIZE) + keyElement)) && keyElement < blocksNumber) {
                    sb.append(String.format("%02x", (key[keyElement++] ^ keyXorValue) & 0xFF));
                }
                sb.append(String.format("%02x", encPassBin[i] & 0xFF));
            }

            // Chooses the mask's slot among the filler bytes from output byte 0, which is key[0]
            // masked. The modulus 15 - blocksNumber keeps the slot inside the 16 - blocksNumber
            // filler bytes; blocksNumber 1 gives slots 0 to 13 of 15.
            int xorPosition = (((key[0] ^ keyXorValue) & 0xFF) % (BLOCK_SIZE - blocksNumber - 1));
            // For n ciphertext blocks, 16n + blocksNumber bytes are written so far, so 16 -
            // blocksNumber filler bytes are added. The one at xorPosition is the mask; the rest
            // are random.
            while (sb.length() % (2 * BLOCK_SIZE) != 0) {
                if (xorPosition == 0) {
                    sb.append(String.format("%02x", keyXorValue & 0xFF));
                } else {
                    sb.append(String.format("%02x", random.nextInt() & 0xFF));
                }
                xorPosition--;
            }
            return sb.toString().toCharArray();

        } catch (Exception e) {
            LOGGER.error("Password encryption error", e);
        }
        return "".toCharArray();
    }

    /**
     * Reverses encryptAES. It derives blocksNumber from the length, reads the mask from the filler
     * slot chosen by byte 0, unmasks the key bytes at 18k, drops them and the filler, and
     * AES-decrypts the rest. Null or empty input gives an empty result. Cipher failures are logged
     * and rethrown as RuntimeException; bad hex surfaces as NumberFormatException.
     */
    public static char[] decryptAES(String password) {
        if (password == null || password.isEmpty()) {
            return "".toCharArray();
        }

        try {
            byte[] key;
            byte[] encPassBin;
            byte[] input;
            byte[] iv = new byte[BLOCK_SIZE];

            encPassBin = new byte[password.length() / 2];
            for (int i = 0; i < encPassBin.length; i++) {
                encPassBin[i] = (byte) Integer.parseInt(password.substring(2 * i, 2 * i + 2), 16);
            }

            // The input is 16(n+1) bytes for n ciphertext blocks, so this gives n, capped at 8 as
            // in encryptAES. Example: 64 hex chars is 32 bytes, which gives 1.
            int blocksNumber = (encPassBin.length - BLOCK_SIZE) / BLOCK_SIZE;
            blocksNumber = Math.min(blocksNumber, MAX_HIDDEN_KEYS);

            int keyXorValue = encPassBin[encPassBin.length - (BLOCK_SIZE - blocksNumber) + (encPassBin[0] & 0xFF) % (BLOCK_SIZE - blocksNumber - 1)];

            byte[] hiddenKeyElements = new byte[MAX_HIDDEN_KEYS];
            ArrayList<Integer> keyPosition = new ArrayList<>();

            int keyElement;
            for (keyElement = 0; keyElement < blocksNumber; keyElement++) {
                hiddenKeyElements[keyElement] = (byte) (encPassBin[keyElement * BLOCK_SIZE + 2*keyElement] ^ keyXorValue);
                keyPosition.add(keyElement * BLOCK_SIZE + 2*keyElement);
            }

            key = new byte[BLOCK_SIZE];
            if(blocksNumber-1 >= 0) System.arraycopy(hiddenKeyElements,1,key,1,blocksNumber-1);
            // Removing the filler and the hidden key bytes leaves the ciphertext, 16 bytes shorter
            // than the input.
            input = new byte[(encPassBin.length) - (BLOCK_SIZE - blocksNumber) - blocksNumber];

            keyElement = 0;
            int inputPosition = 0;
            for (int i = 0; i < encPassBin.length - (BLOCK_SIZE - blocksNumber); i++) {
                if (keyElement < blocksNumber && keyPosition.contains(i)) {
                    keyElement++;
                } else {
                    input[inputPosition++] = encPassBin[i];
                }
            }

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKeySpec keySpec = new SecretKeySpec(key, ALGORITHM);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            return new String(cipher.doFinal(input), StandardCharsets.UTF_8).toCharArray();

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException e) {
            LOGGER.error("Password decryption error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first candidate the test accepts, trying in order the decrypt result for '$'
     * text, the text itself, then the decryptAES result; if none passes, the Optional is empty.
     * Null yields an empty array without calling the test. Any exception from decoding or from the
     * test, including a null Boolean being unboxed, only counts as a failed attempt.
     */
    public static Optional<char[]> decryptAndTest(String password, Function<String, Boolean> test) {
        if (password == null) {
            return Optional.of("".toCharArray());
        }

        // we don't know how exactly the password is encrypted, so we try in turn:
        // the old algorithm (prefix $), the plain password, then the new AES algorithm
        boolean success = false;

        char[] decrypted = null;
        if(password.startsWith("$")) {
            LOGGER.debug("Trying to decrypt and test a password using the old algorithm");
            try {
                decrypted = decrypt(password);
                LOGGER.debug("Password successfully decrypted using the old algorithm");
                success = test.apply(String.valueOf(decrypted));
                LOGGER.debug("Old algorithm test result: {}", success);
            } catch (Exception e) {
                LOGGER.debug("Error decrypting and testing a password using the old algorithm", e);
            }
        }

        if(!success) {
            LOGGER.debug("Trying to test a plain password");
            try {
                decrypted = password.toCharArray();
                success = test.apply(password);
                LOGGER.debug("Plain password test result: {}", success);
            } catch (Exception e) {
                LOGGER.debug("Error testing a plain password", e);
            }
        }

        if(!success) {
            LOGGER.debug("Trying to decrypt and test a password using the new algorithm");
            try {
                decrypted = decryptAES(password);
                LOGGER.debug("Password successfully decrypted using the new algorithm");
                success = test.apply(String.valueOf(decrypted));
                LOGGER.debug("New algorithm test result: {}", success);
            } catch (Exception e) {
                LOGGER.debug("Error decrypting and testing a password using the new algorithm", e);
            }
        }

        if(!success) {
            LOGGER.debug("Cannot decrypt a password");
            return Optional.empty();
        }

        return Optional.of(decrypted);
    }
}

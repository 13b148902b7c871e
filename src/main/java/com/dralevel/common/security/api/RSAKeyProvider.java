/*
 * Supplies an RSA private key, and RSA public keys looked up by a string key id.
 */
package com.dralevel.common.security.api;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public interface RSAKeyProvider {
    RSAPrivateKey getPrivateKey();

    RSAPublicKey getPublicKeyById(String keyId);
}

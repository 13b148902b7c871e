package com.dralevel.common.security.authentication.spring;

import java.security.PublicKey;
import java.util.Optional;

/**
 * An empty Optional means the key is not available yet.
 */
public interface PublicKeyProvider {
    Optional<PublicKey> getPublicKey();
}

/*
 * Declares one check of whether a token, identified by a long id, exists.
 */
package com.dralevel.common.security.api;

public interface ActiveTokensCache {
    boolean exists(long tokenId);
}

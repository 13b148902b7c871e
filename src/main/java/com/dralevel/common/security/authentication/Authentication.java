/*
 * Produces a principal, declaring AuthenticationException as its checked failure.
 */
package com.dralevel.common.security.authentication;

import com.dralevel.common.exception.AuthenticationException;

public interface Authentication<Principal> {
    Principal authenticate() throws AuthenticationException;
}

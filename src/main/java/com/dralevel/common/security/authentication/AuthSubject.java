/*
 * Pairs a principal with its credential, both of generic types chosen by the implementer.
 */
package com.dralevel.common.security.authentication;

public interface AuthSubject<Principal, Credential> {
    Principal getPrincipal();

    Credential getCredential();
}

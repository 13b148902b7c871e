/*
 * Compares a provided credential against a required one, both generic, and returns whether they
 * match.
 */
package com.dralevel.common.security.authentication;

public interface CredentialMatch<Provided, Required> {
    boolean match(Provided provided, Required required);
}

/*
 * Single-method contract that builds a token of one type from parameters of another, so a lambda
 * can implement it.
 */
package com.dralevel.common.security.api.token;

@FunctionalInterface
public interface TokenGenerator<Token, Params> {
    Token generate(Params params);
}

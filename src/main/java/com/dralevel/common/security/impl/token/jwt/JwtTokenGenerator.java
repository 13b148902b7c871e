/*
 * Builds a compact signed JWT from the subject, issued-at, expiry and extra claims in the given
 * params, signing it with the key and algorithm fixed at construction.
 */
package com.dralevel.common.security.impl.token.jwt;

import com.dralevel.common.exception.ServiceRuntimeException;
import com.dralevel.common.security.api.token.TokenGenerator;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.Key;

public class JwtTokenGenerator implements TokenGenerator<String, JwtTokenGenerationParams> {

    private final JwtTokenGenerationParams.Algorithm alg;
    private final Key key;

    @Override
    public String generate(JwtTokenGenerationParams params) {
        return Jwts.builder()
                .setSubject(params.getSubject())
                .setIssuedAt(params.getIat())
                .setExpiration(params.getExp())
                .addClaims(params.getClaims())
                .signWith(resolveSignatureAlgorithm(alg), key)
                .compact();
    }

    /**
     * Only RSA256 is mapped, to RS256; any other enum value throws ServiceRuntimeException. This
     * happens on each generate call, not in the constructor.
     */
    private static SignatureAlgorithm resolveSignatureAlgorithm(JwtTokenGenerationParams.Algorithm alg) {
        switch (alg) {
            case RSA256: return SignatureAlgorithm.RS256;
            default:
                throw new ServiceRuntimeException("Unsupported JWT signature algorithm: " + alg);
        }
    }

    public JwtTokenGenerator(JwtTokenGenerationParams.Algorithm alg, Key key) {
        this.alg = alg;
        this.key = key;
    }
}

package com.dralevel.common.security.impl.token.jwt;

import java.util.Date;
import java.util.Map;

import lombok.Value;

/**
 * What a JWT is made of: subject, issued-at and expiration times, and further claims.
 */
@Value
public class JwtTokenGenerationParams {
    String subject;
    Date iat;
    Date exp;
    Map<String, Object> claims;

    public enum Algorithm {
        RSA256
    }
}

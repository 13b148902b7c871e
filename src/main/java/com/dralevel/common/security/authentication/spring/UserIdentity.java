package com.dralevel.common.security.authentication.spring;

import lombok.Value;

/**
 * The authenticated principal: user id and username.
 */
@Value
public class UserIdentity {
    long id;
    String username;
}

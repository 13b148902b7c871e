/*
 * Adapts an Authorization to the AccessCheck contract, turning a false result from attempt into an
 * AccessDeniedException.
 */
package com.dralevel.common.security.checks;

import com.dralevel.common.exception.AccessDeniedException;
import com.dralevel.common.localization.FixedMessage;
import com.dralevel.common.security.rbac.Authorization;

public class AuthorizationCheck implements AccessCheck {

    private final Authorization authorization;

    public AuthorizationCheck(Authorization authorization) {
        this.authorization = authorization;
    }

    @Override
    public final void validate() throws AccessDeniedException {
        // The decision is evaluated anew on each validate call, and this check only ever throws
        // the Forbidden denial, never AuthenticationException.
        if (!authorization.attempt()) {
            throw new AccessDeniedException(new FixedMessage("Forbidden"));
        }
    }
}

/*
 * Contract for a gate that returns normally to allow an action or throws to refuse it.
 */
package com.dralevel.common.security.checks;

import com.dralevel.common.exception.AccessDeniedException;
import com.dralevel.common.exception.AuthenticationException;

public interface AccessCheck {

    void validate() throws AuthenticationException, AccessDeniedException;

}

/*
 * Tests AND and OR authorization over a subject with two roles, reader holding "read" and writer
 * holding "write", matching permissions by string equality. AND passes when every required
 * permission is held by some role, so read plus write passes even though no single role has both,
 * while read plus delete fails. OR passes when any required permission is held.
 * AuthorizationCheck.validate turns a denied attempt into AccessDeniedException "Forbidden".
 */
package com.dralevel.common.security.rbac;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevel.common.exception.AccessDeniedException;
import com.dralevel.common.security.checks.AuthorizationCheck;

import org.junit.jupiter.api.Test;

class AuthorizationTest {
    /**
     * Matches a held permission against a required one by String.equals.
     */
    private static final PermissionMatch<String, String> EQUALS = String::equals;
    private final Subject<String> subject = new FixedSubject<>(
            new FixedRole<>("reader", "read"), new FixedRole<>("writer", "write"));

    @Test
    void andNeedsEveryPermissionAcrossRoles() {
        assertTrue(new SimpleAndAuthorization<>(subject, new FixedResource<>("read", "write"), EQUALS).attempt());
        assertFalse(new SimpleAndAuthorization<>(subject, new FixedResource<>("read", "delete"), EQUALS).attempt());
    }

    @Test
    void orNeedsAnyPermission() {
        assertTrue(new SimpleOrAuthorization<>(subject, new FixedResource<>("delete", "write"), EQUALS).attempt());
        assertFalse(new SimpleOrAuthorization<>(subject, new FixedResource<>("delete"), EQUALS).attempt());
    }

    @Test
    void resourceWithoutPermissionsPasses() {
        Subject<String> nobody = new FixedSubject<>();
        // With nothing required, both checks pass, even for a subject with no roles, so OR does
        // not demand at least one match in that case.
        assertTrue(new SimpleAndAuthorization<>(nobody, new FixedResource<String>(), EQUALS).attempt());
        assertTrue(new SimpleOrAuthorization<>(nobody, new FixedResource<String>(), EQUALS).attempt());
    }

    @Test
    void checkThrowsForbiddenWhenDenied() {
        var denied = new AuthorizationCheck(new SimpleAndAuthorization<>(subject, new FixedResource<>("delete"), EQUALS));
        assertEquals("Forbidden", assertThrows(AccessDeniedException.class, denied::validate).getMessage());
        // An allowed attempt makes validate return normally.
        assertDoesNotThrow(new AuthorizationCheck(new SimpleAndAuthorization<>(subject, new FixedResource<>("read"), EQUALS))::validate);
    }
}

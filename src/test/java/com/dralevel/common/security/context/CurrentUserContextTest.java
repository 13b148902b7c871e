/*
 * Checks CurrentUserContext with the default system user and with no user set, and clears it after
 * each test so that no user carries over.
 */
package com.dralevel.common.security.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevel.common.exception.AuthenticationException;
import com.dralevel.common.security.rbac.CurrentUser;
import com.dralevel.common.security.rbac.impl.DefaultSystemUser;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CurrentUserContextTest {

    @AfterEach
    void clear() {
        CurrentUserContext.clear();
    }

    @Test
    void systemUserIsCurrentUntilCleared() throws AuthenticationException {
        // The system user has id Long.MIN_VALUE, name "System", English locale, an empty ip and
        // one role without permissions.
        CurrentUserContext.init(DefaultSystemUser.get());

        CurrentUser<?> user = CurrentUserContext.getOrThrow();
        assertEquals(Long.MIN_VALUE, user.id());
        assertEquals("System", user.username());
        assertEquals(Locale.ENGLISH, user.locale());
        assertEquals("", user.ip());
        assertTrue(user.roles().get(0).permissions().isEmpty());
        assertEquals("System", CurrentUserContext.get().orElseThrow().username());

        // A second init while a user is set throws, so the context must be cleared before it is
        // set again.
        assertThrows(RuntimeException.class, () -> CurrentUserContext.init(DefaultSystemUser.get()));

        CurrentUserContext.clear();
        // After clear, get is empty and getOrThrow fails, as the next test shows.
        assertTrue(CurrentUserContext.get().isEmpty());
    }

    @Test
    void getOrThrowFailsWhenUnauthenticated() {
        var e = assertThrows(AuthenticationException.class, CurrentUserContext::getOrThrow);
        assertEquals("Request is unauthenticated", e.getMessage());
    }
}

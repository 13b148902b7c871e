/*
 * Tests that ReactiveCurrentUser reads Spring Security's authentication from the Reactor context.
 * It takes id and username from the UserIdentity principal, plus the authorities, and the
 * UserDetails stored as details. Without such a context, each of the four Monos fails with
 * AuthenticationRuntimeException "Unauthenticated", while safeAuthentication completes empty.
 */
package com.dralevel.common.security.authentication.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dralevel.common.exception.runtime.AuthenticationRuntimeException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;

import reactor.core.publisher.Mono;

class ReactiveCurrentUserTest {

    @Test
    void readsUserFromReactorContext() {
        var auth = new UsernamePasswordAuthenticationToken(
                new UserIdentity(5L, "bob"), null, List.of(new SimpleGrantedAuthority("read")));
        var details = new UserDetails("10.0.0.2", Locale.ENGLISH, Map.of("k", "v"));
        auth.setDetails(details);
        // withAuthentication builds a Reactor Context holding the SecurityContext, and
        // contextWrite attaches it to each Mono below before block subscribes.
        var context = ReactiveSecurityContextHolder.withAuthentication(auth);

        assertEquals(5L, ReactiveCurrentUser.id().contextWrite(context).block());
        assertEquals("bob", ReactiveCurrentUser.username().contextWrite(context).block());
        assertEquals(List.of(new SimpleGrantedAuthority("read")),
                List.copyOf(ReactiveCurrentUser.authorities().contextWrite(context).block()));
        assertEquals(details, ReactiveCurrentUser.details().contextWrite(context).block());
    }

    @Test
    void failsWithoutAuthentication() {
        for (Mono<?> mono : List.of(ReactiveCurrentUser.id(), ReactiveCurrentUser.username(),
                ReactiveCurrentUser.authorities(), ReactiveCurrentUser.details())) {
            assertEquals("Unauthenticated", assertThrows(AuthenticationRuntimeException.class, mono::block).getMessage());
        }
        // block returns null for a Mono that completes empty.
        assertNull(ReactiveCurrentUser.safeAuthentication().block());
    }
}

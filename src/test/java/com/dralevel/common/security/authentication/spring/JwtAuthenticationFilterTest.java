/*
 * Tests JwtAuthenticationFilter with tokens signed by JwtTokenGenerator. One test checks that a
 * valid bearer token fills CurrentUserContext with id, username, permissions, forwarded IP,
 * language and request attributes. The other test checks that five kinds of bad input each leave
 * the context empty. The helper asserts on every call that the chain went on, so a failed
 * authentication never stops the request. The context is cleared after each test so that a user
 * set in one test does not show up in the next.
 */
package com.dralevel.common.security.authentication.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralevel.common.security.context.CurrentUserContext;
import com.dralevel.common.security.impl.token.jwt.JwtTokenGenerationParams;
import com.dralevel.common.security.impl.token.jwt.JwtTokenGenerator;
import com.dralevel.common.security.rbac.CurrentUser;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class JwtAuthenticationFilterTest {
    /**
     * One pair serves the whole class, and tokens signed with a fresh rsaKeyPair() act as tokens
     * from another key.
     */
    private static final KeyPair KEYS = rsaKeyPair();
    /**
     * userId 42 and tokenId 7 are Integers here, but the asserts expect 42L and 7L, so the filter
     * hands them on as longs.
     */
    private static final Map<String, Object> CLAIMS = Map.of("userId", 42, "permissions", List.of("read", "write"), "tokenId", 7);

    /**
     * Wraps the checked NoSuchAlgorithmException so the static initializer and the provider test
     * can call this without a throws clause.
     */
    static KeyPair rsaKeyPair() {
        try {
            var generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The token's subject is "alice" and it is valid for 60,000 ms, one minute, from now.
     */
    private static String token(KeyPair keys, Map<String, Object> claims) {
        var now = new Date();
        return new JwtTokenGenerator(JwtTokenGenerationParams.Algorithm.RSA256, keys.getPrivate())
                .generate(new JwtTokenGenerationParams("alice", now, new Date(now.getTime() + 60_000), claims));
    }

    /**
     * Runs one filter pass on GET /me with fixed forwarded-for and Accept-Language headers. A null
     * authorization leaves out the Authorization header. Returns the request so that callers can
     * read the attributes the filter set.
     */
    private static MockHttpServletRequest filter(PublicKeyProvider keys, String authorization) throws Exception {
        var request = new MockHttpServletRequest("GET", "/me");
        if (authorization != null) {
            request.addHeader("Authorization", authorization);
        }
        request.addHeader("x-forwarded-for", "10.0.0.1");
        request.addHeader("Accept-Language", "ru-RU,en;q=0.8");
        var chain = new MockFilterChain();
        new JwtAuthenticationFilter(keys).doFilter(request, new MockHttpServletResponse(), chain);
        // MockFilterChain records a request only when doFilter reaches it.
        assertNotNull(chain.getRequest(), "the chain goes on");
        return request;
    }

    @AfterEach
    void clear() {
        CurrentUserContext.clear();
    }

    @Test
    void tokenAuthenticatesRequest() throws Exception {
        var request = filter(() -> Optional.of(KEYS.getPublic()), "Bearer " + token(KEYS, CLAIMS));

        CurrentUser<?> user = CurrentUserContext.getOrThrow();
        assertEquals(42L, user.id());
        assertEquals("alice", user.username());
        assertEquals(List.of("read", "write"), user.roles().get(0).permissions().stream()
                .map(Object::toString).collect(Collectors.toList()));
        assertEquals("10.0.0.1", user.ip());
        // The header "ru-RU,en;q=0.8" gives Locale("ru"), which keeps the language and drops the
        // region.
        assertEquals(new Locale("ru"), user.locale());
        assertEquals("GET", user.attributes().get("http_method"));
        // The tokenId claim ends up as a request attribute holding 7 as a Long.
        assertEquals(7L, request.getAttribute("tokenId"));
    }

    @Test
    void requestStaysUnauthenticatedOnFailure() throws Exception {
        PublicKeyProvider keys = () -> Optional.of(KEYS.getPublic());
        var withoutPermissions = new HashMap<>(CLAIMS);
        withoutPermissions.remove("permissions");

        // Each call below changes one input from the passing case: first, an empty key provider,
        // as before any key has arrived.
        filter(Optional::empty, "Bearer " + token(KEYS, CLAIMS));
        assertTrue(CurrentUserContext.get().isEmpty(), "no key yet");
        filter(keys, null);
        assertTrue(CurrentUserContext.get().isEmpty(), "no header");
        // A "Basic" scheme instead of "Bearer" is not read as a token.
        filter(keys, "Basic " + token(KEYS, CLAIMS));
        assertTrue(CurrentUserContext.get().isEmpty(), "other header");
        // A valid token signed with another key fails its signature check.
        filter(keys, "Bearer " + token(rsaKeyPair(), CLAIMS));
        assertTrue(CurrentUserContext.get().isEmpty(), "other key");
        // Removing only the permissions claim is enough to fail.
        filter(keys, "Bearer " + token(KEYS, withoutPermissions));
        assertTrue(CurrentUserContext.get().isEmpty(), "no permissions claim");
    }
}

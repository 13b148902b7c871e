/*
 * Runs once per request to turn a Bearer JWT into a Spring Security authentication. It checks the
 * token signature against the key from PublicKeyProvider, then reads the subject, userId,
 * permissions and tokenId claims. It stores a UsernamePasswordAuthenticationToken whose principal
 * is a UserIdentity and whose details are a UserDetails built from request headers. A missing key,
 * a missing or non-Bearer header, or a token that fails to parse never rejects the request here:
 * every path continues down the chain, just without an authentication.
 */
package com.dralevel.common.security.authentication.spring;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

public class JwtAuthenticationFilter extends OncePerRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(JwtAuthenticationFilter.class);
    /**
     * The only locales Accept-Language can resolve to; anything else falls back to English in
     * createDetails.
     */
    private static final List<Locale> LOCALES = Arrays.asList(new Locale("en"), new Locale("ru"));
    private final PublicKeyProvider publicKeyProvider;

    public JwtAuthenticationFilter(PublicKeyProvider publicKeyProvider) {
        this.publicKeyProvider = publicKeyProvider;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        Optional<PublicKey> publicKeyOpt = publicKeyProvider.getPublicKey();

        // Until the key arrives, requests pass through unauthenticated instead of failing.
        if (publicKeyOpt.isEmpty()) {
            log.warn("public key for token validation is not yet acquired but incoming request is already received");
            filterChain.doFilter(request, response);
            return;
        }

        PublicKey publicKey = publicKeyOpt.get();

        String header = request.getHeader(HttpHeaders.AUTHORIZATION);

        // The check is case-sensitive and needs the trailing space, so "bearer abc" or a bare
        // "Bearer" passes through unauthenticated.
        if (header == null || !header.startsWith("Bearer ")) {
            log.debug("no suitable auth header. Authorization header present - {}", header != null);
            filterChain.doFilter(request, response);
            return;

        }
        try {
            // replace removes every occurrence of "Bearer ", not only the prefix; the header
            // "Bearer abc" yields "abc".
            String token = header.replace("Bearer ", "");
            // Verifies the signature with the public key; jjwt throws on a bad signature, a
            // malformed token or an expired exp claim, and the catch below handles each of these.
            Claims claims = Jwts.parser()
                    .setSigningKey(publicKey)
                    .parseClaimsJws(token)
                    .getBody();


            String username = claims.getSubject();
            Long userId = claims.get("userId", Long.class);
            // When the permissions claim is absent this is null and the stream below throws, so
            // the catch leaves the request unauthenticated.
            List<String> permissions = claims.get("permissions", List.class);

            List<SimpleGrantedAuthority> authorities = permissions.stream()
                    .map(SimpleGrantedAuthority::new)
                    .collect(Collectors.toList());

            // tokenId is optional; when present it becomes request attribute "tokenId" for later
            // handlers, even if a missing subject means no authentication is stored.
            Optional.ofNullable(claims.get("tokenId", Long.class))
                    .ifPresent(tokenId -> request.setAttribute("tokenId", tokenId));

            // A valid token without a subject stores no authentication; userId may still be null
            // here.
            if (username != null) {
                UserIdentity userIdentity = new UserIdentity(userId, username);
                UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken
                        = new UsernamePasswordAuthenticationToken(userIdentity, null, authorities);
                usernamePasswordAuthenticationToken.setDetails(createDetails(request));
                SecurityContextHolder.getContext().setAuthentication(usernamePasswordAuthenticationToken);
            }
        } catch (Exception e) {
            log.error("Token validation failed. message: {}", e.getMessage());
            // Clears any authentication already set on this thread's context; only the exception
            // message is logged, not the stack trace.
            SecurityContextHolder.clearContext();
        }

        filterChain.doFilter(request, response);
    }

    private UserDetails createDetails(HttpServletRequest request) {
        // x-forwarded-for is used as given, possibly a comma-separated list, and becomes "unknown"
        // when absent.
        String ip = Optional.ofNullable(request.getHeader("x-forwarded-for"))
                .orElse("unknown");
        Locale locale = Optional.ofNullable(request.getHeader(HttpHeaders.ACCEPT_LANGUAGE))
                .map(acceptLang -> {
                    // Example: "ru-RU,ru;q=0.9" matches ru, while "de" matches neither locale,
                    // lookup returns null and English is used; a malformed header makes parse
                    // throw, which the caller's catch handles.
                    List<Locale.LanguageRange> range = Locale.LanguageRange.parse(acceptLang);
                    return Optional.ofNullable(Locale.lookup(range, LOCALES)).orElse(Locale.ENGLISH);
                })
                .orElse(Locale.ENGLISH);
        var attributes = new HashMap<String, String>(2);
        // The value is null when the header is absent, which HashMap allows.
        attributes.put("x-deployment", request.getHeader("x-deployment"));
        attributes.put("http_method", request.getMethod());
        return new UserDetails(ip, locale, attributes);
    }
}

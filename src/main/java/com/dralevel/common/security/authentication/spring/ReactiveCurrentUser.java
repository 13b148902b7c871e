/*
 * Static helpers that read the current authentication from Reactor's subscriber context through
 * ReactiveSecurityContextHolder. safeAuthentication is the base: it completes empty when nothing
 * is authenticated. authentication, principal and authorities turn that empty result into an
 * AuthenticationRuntimeException with the message "Unauthenticated". id, username and details then
 * cast the principal or details to UserIdentity or UserDetails, and any other type fails with a
 * RuntimeException. The context is read at subscription, so the Monos must be subscribed within a
 * chain whose context holds the security context.
 */
package com.dralevel.common.security.authentication.spring;

import com.dralevel.common.exception.runtime.AuthenticationRuntimeException;
import com.dralevel.common.localization.FixedMessage;

import java.util.Collection;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Mono;

public class ReactiveCurrentUser {
    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private ReactiveCurrentUser() {
    }

    public static Mono<Long> id() {
        return principal()
                .map(principal -> {
                    // A principal of any other type, such as a plain String, errors the Mono
                    // rather than being converted.
                    if (principal instanceof UserIdentity) {
                        return (UserIdentity) principal;
                    } else {
                        throw new RuntimeException("Unsupported principal type: " + principal.getClass().getSimpleName());
                    }
                })
                .map(UserIdentity::getId);
    }

    public static Mono<String> username() {
        return principal()
                .map(principal -> {
                    if (principal instanceof UserIdentity) {
                        return (UserIdentity) principal;
                    } else {
                        throw new RuntimeException("Unsupported principal type: " + principal.getClass().getSimpleName());
                    }
                })
                .map(UserIdentity::getUsername);
    }

    /**
     * Reaches the authorities without casting the principal, so it works for any principal type.
     */
    public static Mono<Collection<? extends GrantedAuthority>> authorities() {
        return safeAuthentication()
                .switchIfEmpty(Mono.error(() -> new AuthenticationRuntimeException(new FixedMessage("Unauthenticated"))))
                .map(Authentication::getAuthorities);
    }

    public static Mono<UserDetails> details() {
        return authentication()
                .map(Authentication::getDetails)
                .map(details -> {
                    // Details that are not UserDetails, for example ones set by another filter,
                    // error the Mono.
                    if (details instanceof UserDetails) {
                        return (UserDetails) details;
                    } else {
                        throw new RuntimeException("Unsupported details type: " + details.getClass().getSimpleName());
                    }
                });
    }

    public static Mono<Authentication> authentication() {
        return safeAuthentication()
                .switchIfEmpty(Mono.error(() -> new AuthenticationRuntimeException(new FixedMessage("Unauthenticated"))));
    }

    /**
     * Completes empty, without an error, when the subscriber context holds no security context or
     * no authentication; use it where anonymous access is allowed.
     */
    public static Mono<Authentication> safeAuthentication() {
        return ReactiveSecurityContextHolder.getContext()
                .mapNotNull(SecurityContext::getAuthentication);
    }

    /**
     * Errors instead of completing empty, so id() and username() never emit an empty Mono.
     */
    private static Mono<Object> principal() {
        return safePrincipal()
                .switchIfEmpty(Mono.error(() -> new AuthenticationRuntimeException(new FixedMessage("Unauthenticated"))));
    }

    private static Mono<Object> safePrincipal() {
        return safeAuthentication().map(Authentication::getPrincipal);
    }
}

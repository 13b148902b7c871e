/*
 * Stores the acting user in Spring's SecurityContextHolder and reads it back as a CurrentUser.
 * init packs the id and username into a UserIdentity principal, the ip, locale and attributes into
 * a UserDetails, and the role permissions into string authorities. get unpacks those same types
 * into a CurrentUserImpl. An anonymous token counts as no user. init refuses to overwrite an
 * existing non-anonymous authentication, so clear must run before the same context is initialized
 * again.
 */
package com.dralevel.common.security.context;

import com.dralevel.common.exception.AuthenticationException;
import com.dralevel.common.localization.FixedMessage;
import com.dralevel.common.security.authentication.spring.CurrentUserImpl;
import com.dralevel.common.security.authentication.spring.UserDetails;
import com.dralevel.common.security.authentication.spring.UserIdentity;
import com.dralevel.common.security.rbac.CurrentUser;
import com.dralevel.common.security.rbac.Role;

import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class CurrentUserContext {

    public static void init(CurrentUser<?> currentUser) {
        // Проверка что текущий контекст еще не инициализирован
        var currentAuth = SecurityContextHolder.getContext().getAuthentication();
        // An anonymous token may already be present and is simply overwritten; any other
        // authentication makes init fail.
        if (currentAuth != null && !(currentAuth instanceof AnonymousAuthenticationToken)) {
            throw new RuntimeException("Current user context is already initialized");
        }

        var userIdentity = new UserIdentity(currentUser.id(), currentUser.username());
        var userDetails = new UserDetails(currentUser.ip(), currentUser.locale(), currentUser.attributes());

        // Flattens the permissions of all roles into one list. Duplicates across roles are kept,
        // and a user with no roles gets no authorities.
        var authorities = currentUser.roles().stream()
                .map(Role::permissions)
                .flatMap(Collection::stream)
                .map(Object::toString)      // Permission convert to string
                .map(SimpleGrantedAuthority::new)
                .collect(Collectors.toList());

        // The three-argument constructor marks the token as authenticated; the credentials are
        // null because no password is kept.
        var auth = new UsernamePasswordAuthenticationToken(userIdentity, null, authorities);
        auth.setDetails(userDetails);
        SecurityContextHolder.getContext().setAuthentication(auth);
    }

    public static Optional<CurrentUser<?>> get() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && !(auth instanceof AnonymousAuthenticationToken)) {

            if (!(auth.getPrincipal() instanceof UserIdentity)) {
                throw new RuntimeException("Unsupported principal type: " + auth.getPrincipal().getClass().getSimpleName());
            }
            if (!(auth.getDetails() instanceof UserDetails)) {
                throw new RuntimeException("Unsupported details type: " + auth.getDetails().getClass().getSimpleName());
            }

            var identity = (UserIdentity) auth.getPrincipal();
            var details = (UserDetails) auth.getDetails();

            return Optional.of(new CurrentUserImpl(identity, details, auth.getAuthorities()));
        }

        // getContext() creates an empty context when none exists, so clearing here leaves nothing
        // stored after a read that found no user.
        if (auth == null) {
            SecurityContextHolder.clearContext();
        }

        return Optional.empty();
    }

    public static CurrentUser<?> getOrThrow() throws AuthenticationException {
        return CurrentUserContext.get()
                .orElseThrow(() -> new AuthenticationException(new FixedMessage("Request is unauthenticated")));
    }

    public static void clear() {
        SecurityContextHolder.clearContext();
    }

}

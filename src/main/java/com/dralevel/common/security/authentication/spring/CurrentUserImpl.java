/*
 * Adapts an authenticated Spring user to the CurrentUser view. id and username come from
 * UserIdentity; locale, ip and attributes come from UserDetails; roles come from the granted
 * authorities. name() always returns the fixed text "Unknown".
 */
package com.dralevel.common.security.authentication.spring;

import com.dralevel.common.security.rbac.CurrentUser;
import com.dralevel.common.security.rbac.FixedRole;
import com.dralevel.common.security.rbac.Role;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;

public class CurrentUserImpl implements CurrentUser<GrantedAuthority> {
    private final UserIdentity identity;
    private final UserDetails details;
    private final Collection<? extends GrantedAuthority> authorities;

    @Override
    public long id() {
        return identity.getId();
    }

    @Override
    public String username() {
        return identity.getUsername();
    }

    @Override
    public String name() {
        return "Unknown";
    }

    @Override
    public Locale locale() {
        return details.getLocale();
    }

    @Override
    public String ip() {
        return details.getIp();
    }

    @Override
    public Map<String, String> attributes() {
        return details.getAttributes();
    }

    @Override
    public List<Role<GrantedAuthority>> roles() {
        // Wraps all authorities in one FixedRole, so callers always see exactly one role; an empty
        // collection gives one role with no authorities, and a new array is built on each call.
        return List.of(new FixedRole<>("All granted authorities", authorities.toArray(GrantedAuthority[]::new)));
    }

    /**
     * Keeps the given references without copying them, so later changes to the authorities
     * collection appear in roles().
     */
    public CurrentUserImpl(UserIdentity identity, UserDetails details, Collection<? extends GrantedAuthority> authorities) {
        this.identity = identity;
        this.details = details;
        this.authorities = authorities;
    }
}

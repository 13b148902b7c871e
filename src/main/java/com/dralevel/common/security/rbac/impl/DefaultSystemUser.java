/*
 * Singleton CurrentUser with fixed identity values and no roles or attributes.
 */
package com.dralevel.common.security.rbac.impl;

import com.dralevel.common.security.rbac.CurrentUser;
import com.dralevel.common.security.rbac.Role;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DefaultSystemUser implements CurrentUser<String> {

    /**
     * Created eagerly when the class loads; the private constructor makes get() the only way to
     * obtain it.
     */
    private static final DefaultSystemUser DEFAULT_INSTANCE = new DefaultSystemUser();

    private DefaultSystemUser() {
    }

    public static DefaultSystemUser get() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public long id() {
        return Long.MIN_VALUE;
    }

    @Override
    public String username() {
        return "System";
    }

    @Override
    public String name() {
        return "System";
    }

    @Override
    public Locale locale() {
        return Locale.ENGLISH;
    }

    @Override
    public String ip() {
        return "";
    }

    @Override
    public Map<String, String> attributes() {
        return Collections.emptyMap();
    }

    /**
     * With no roles, SimpleAndAuthorization and SimpleOrAuthorization grant it access only where
     * the resource requires no permissions, and CurrentUserContext.init gives it no authorities.
     */
    @Override
    public List<Role<String>> roles() {
        return Collections.emptyList();
    }
}

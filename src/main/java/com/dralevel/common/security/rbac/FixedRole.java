/*
 * Role with a fixed name and permission list set at construction. The list constructor stores the
 * given list reference directly; the varargs constructor builds an unmodifiable List.of, which
 * rejects null elements.
 */
package com.dralevel.common.security.rbac;

import java.util.List;

public class FixedRole<Permission> implements Role<Permission> {

    private final String name;
    private final List<Permission> permissions;

    public FixedRole(String name, List<Permission> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public FixedRole(String name, Permission ... permissions) {
        this(name, List.of(permissions));
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public final List<Permission> permissions() {
        return permissions;
    }
}

/*
 * Subject holding a fixed list of roles, stored as given or built from varargs with List.of, which
 * rejects null roles.
 */
package com.dralevel.common.security.rbac;

import java.util.List;

public class FixedSubject<Permission> implements Subject<Permission> {

    private final List<Role<Permission>> roles;

    public FixedSubject(List<Role<Permission>> roles) {
        this.roles = roles;
    }

    public FixedSubject(Role<Permission> ... roles) {
        this(List.of(roles));
    }

    @Override
    public final List<Role<Permission>> roles() {
        return roles;
    }
}

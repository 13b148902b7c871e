/*
 * Resource whose required permissions are a list given at construction. The list constructor keeps
 * the given reference; the varargs one wraps the values with List.of.
 */
package com.dralevel.common.security.rbac;

import java.util.List;

public class FixedResource<Permission> implements Resource<Permission> {

    private final List<Permission> permissions;

    public FixedResource(List<Permission> permissions) {
        this.permissions = permissions;
    }

    public FixedResource(Permission ... permissions) {
        this(List.of(permissions));
    }

    @Override
    public final List<Permission> permissions() {
        return permissions;
    }
}

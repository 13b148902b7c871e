/*
 * Named group of permissions that a Subject holds through its roles.
 */
package com.dralevel.common.security.rbac;

import java.util.List;

public interface Role<Permission> {

    String name();

    List<Permission> permissions();

}

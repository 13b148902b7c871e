/*
 * Decides whether one granted permission satisfies one required permission.
 */
package com.dralevel.common.security.rbac;

public interface PermissionMatch<GrantedPermission, RequiredPermission> {

    boolean match(GrantedPermission granted, RequiredPermission required);

}

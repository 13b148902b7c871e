/*
 * Lists the permissions that an action on this resource requires.
 */
package com.dralevel.common.security.rbac;

import java.util.List;

public interface Resource<Permission> {

    List<Permission> permissions();

}

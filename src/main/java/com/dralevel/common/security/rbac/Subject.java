/*
 * Holder of roles whose permissions together form its granted set.
 */
package com.dralevel.common.security.rbac;

import java.util.List;

public interface Subject<Permission> {

    List<Role<Permission>> roles();

}

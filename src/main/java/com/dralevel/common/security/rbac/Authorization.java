/*
 * One yes-or-no access decision; true means the action may proceed.
 */
package com.dralevel.common.security.rbac;

public interface Authorization {

    boolean attempt();

}

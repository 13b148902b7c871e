/*
 * Supplies a principal of generic type on demand, taking no arguments.
 */
package com.dralevel.common.security.authentication;

public interface PrincipalResolver<Principal> {

    Principal get();

}

/*
 * Supplies a deployment id as a string, taking no arguments.
 */
package com.dralevel.common.security.api;

public interface SHDeploymentIdProvider {
    String getDeploymentId();
}

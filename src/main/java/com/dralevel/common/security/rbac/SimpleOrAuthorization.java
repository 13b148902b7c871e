/*
 * Grants access when at least one permission the resource requires is matched, as judged by the
 * PermissionMatch, by some permission from any of the subject's roles.
 */
package com.dralevel.common.security.rbac;

public class SimpleOrAuthorization<Grant, Require> implements Authorization {

    private final Subject<Grant> subject;
    private final Resource<Require> resource;
    private final PermissionMatch<Grant, Require> match;

    public SimpleOrAuthorization(Subject<Grant> subject,
                                 Resource<Require> resource,
                                 PermissionMatch<Grant, Require> match) {
        this.subject = subject;
        this.resource = resource;
        this.match = match;
    }

    @Override
    public final boolean attempt() {
        // A null or empty requirement list grants access rather than denying it. Example: with
        // required [READ, WRITE] and granted {WRITE}, READ fails, WRITE matches, and the result is
        // true.
        if (resource.permissions() == null || resource.permissions().isEmpty()) {
            return true;
        }

        var desiredPermissions = resource.permissions();

        for (var desiredPermission : desiredPermissions) {
            var permissionMatch = subject.roles()
                    .stream()
                    .flatMap(grantRole -> grantRole.permissions().stream())
                    .anyMatch(s -> match.match(s, desiredPermission));

            if (permissionMatch) {
                return true;
            }
        }

        return false;
    }
}

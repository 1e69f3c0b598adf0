/*
 * Stand-in for the optional security module's principal (a sign-in service that this library does
 * not rebuild): the signed-in user's id and tenant id, as BaseJdbcRepositoryImpl reads them.
 */
package io.github.tordavia.security.principal;

public class Authentication {

    private final String userId;
    private final Long tenantId;

    public Authentication(String userId, Long tenantId) {
        this.userId = userId;
        this.tenantId = tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public Long getTenantId() {
        return tenantId;
    }
}

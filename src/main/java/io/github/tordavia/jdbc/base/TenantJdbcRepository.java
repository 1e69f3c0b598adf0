/*
 * Declares by-id lookup, hard delete and soft delete in their tenant-id variants, each offered in
 * single, Iterable and varargs overloads. The selectByIdWithTenantId method returns T directly,
 * while findByIdWithTenantId wraps the same lookup in Optional.
 */
package io.github.tordavia.jdbc.base;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * <p>
 * Jdbc单表仓库接口，租户
 */
@NoRepositoryBean
public interface TenantJdbcRepository<T> extends CrudRepository<T, String> {

    T selectByIdWithTenantId(@Nonnull String id);

    List<T> selectInIdsWithTenantId(@Nonnull Iterable<String> ids);

    List<T> selectInIdsWithTenantId(@Nonnull String... ids);

    Optional<T> findByIdWithTenantId(@Nonnull String id);

    int deleteWithTenantId(@Nonnull String id);

    int deleteWithTenantId(@Nonnull Iterable<String> ids);

    int deleteWithTenantId(@Nonnull String... ids);

    int softDeleteWithTenantId(@Nonnull Iterable<String> ids);

    int softDeleteWithTenantId(@Nonnull String... ids);

    int softDeleteWithTenantId(@Nonnull String id);

}

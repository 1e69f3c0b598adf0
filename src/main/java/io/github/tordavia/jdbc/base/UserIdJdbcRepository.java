/*
 * Declares by-id lookup, hard delete and soft delete in their user-id variants, each in single,
 * Iterable and varargs overloads. The selectByIdWithUserId method returns T directly, while
 * findByIdWithUserId wraps the same lookup in Optional.
 */
package io.github.tordavia.jdbc.base;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * <p>
 * Jdbc单表仓库接口，用户
 */
@NoRepositoryBean
public interface UserIdJdbcRepository<T> extends CrudRepository<T, String> {

    T selectByIdWithUserId(@Nonnull String id);

    List<T> selectInIdsWithUserId(@Nonnull Iterable<String> ids);

    List<T> selectInIdsWithUserId(@Nonnull String... ids);

    Optional<T> findByIdWithUserId(@Nonnull String id);

    int deleteWithUserId(@Nonnull String id);

    int deleteWithUserId(@Nonnull Iterable<String> ids);

    int deleteWithUserId(@Nonnull String... ids);

    int softDeleteWithUserId(@Nonnull Iterable<String> ids);

    int softDeleteWithUserId(@Nonnull String... ids);

    int softDeleteWithUserId(@Nonnull String id);
}

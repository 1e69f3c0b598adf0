/*
 * Declares the base repository contract. It offers CRUD keyed by String ids, merged with the
 * complex, QueryDSL, tenant and user-id repository contracts. Its default methods send every
 * delete to delete(Iterable), return null instead of an empty Optional, and turn Iterable reads
 * into a List.
 */
package io.github.tordavia.jdbc.base;

import io.github.tordavia.core.support.model.PageParam;
import io.github.tordavia.core.utils.IterableUtils;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * 基础仓储
 * @see org.springframework.data.repository.CrudRepository
 */
@NoRepositoryBean
public interface BaseJdbcRepository<T, P extends PageParam> extends CrudRepository<T, String>, ComplexJdbcRepository<T, P>, QueryDslJdbcRepository<T>, TenantJdbcRepository<T>, UserIdJdbcRepository<T> {

    /**
     * 删除，逻辑删除语句请自行定义
     * @return 影响行数
     */
    int delete(@Nonnull Iterable<String> ids);

    /**
     * 删除，逻辑删除语句请自行定义
     * @see #delete(Iterable)
     * @return 影响行数
     */
    default int delete(@Nonnull String...ids){
        // A call with a single argument, such as delete("a"), picks delete(String) and does not
        // reach this method. List.of rejects null elements, so a null id here throws
        // NullPointerException.
        return delete(List.of(ids));
    }

    /**
     * 删除，逻辑删除语句请自行定义
     * @see #delete(Iterable)
     * @return 影响行数
     */
    default int delete(@Nonnull String id){
        // Checked first so that a null id fails with this message, not with the
        // NullPointerException that List.of would throw.
        Assert.notNull(id, "id must not be null");
        return delete(List.of(id));
    }

    /**
     * 使用悲观锁查询（for update）
     * @param id id
     * @return 查询结果
     */
    @Nonnull
    T selectByIdForUpdate(@Nonnull String id);

    /**
     * 使用悲观锁查询（for update）
     * @param id id
     * @return 查询结果
     */
    @Nonnull
    Optional<T> findByIdForUpdate(@Nonnull String id);

    /**
     * SUPPORTS joins the caller's transaction when one exists, and otherwise reads without
     * starting one.
     */
    @Transactional(propagation = Propagation.SUPPORTS)
    @Nonnull
    @Override
    Optional<T> findById(@Nonnull String id);

    @Transactional(propagation = Propagation.SUPPORTS)
    default T selectById(String id) {
        // An absent row gives null, not an empty Optional.
        return findById(id).orElse(null);
    }

    @Transactional(propagation = Propagation.SUPPORTS)
    @Nonnull
    @Override
    Iterable<T> findAllById(@Nonnull Iterable<String> ids);

    @Transactional(propagation = Propagation.SUPPORTS)
    default List<T> selectInIds(Iterable<String> ids) {
        // Turns the Iterable from findAllById into a List for callers that need indexing or a
        // size.
        return IterableUtils.toList(findAllById(ids));
    }
}

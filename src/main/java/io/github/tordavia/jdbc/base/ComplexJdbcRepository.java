/*
 * Declares a Querydsl-typed single-table repository keyed by String ids, adding predicate lookups,
 * update and delete clause builders, soft delete, paging and streaming on top of CrudRepository.
 * The two default methods show the intended flow. Varargs soft delete funnels into the collection
 * form. Parameter-based paging first builds a query through findAllQuery, then hands it to
 * pageList with the caller's orders. P ties the paging parameter type to that query builder, so
 * findAll(P, ...) only accepts parameters the implementation can turn into a query.
 */
package io.github.tordavia.jdbc.base;

import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import io.github.tordavia.core.support.model.PageParam;
import io.github.tordavia.core.support.model.SimplePage;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * <p>
 * 复杂Jdbc单表仓库接口，Querydsl强类型查询
 */
@NoRepositoryBean
public interface ComplexJdbcRepository<T, P extends PageParam> extends CrudRepository<T, String> {

    Optional<T> findOne(Predicate predicate);

    List<T> findAll(Predicate predicate);

    List<T> findAll(Predicate predicate, OrderSpecifier<?>... orders);

    List<T> findAll(OrderSpecifier<?>... orders);

    long count(Predicate predicate);

    boolean exists(Predicate predicate);

    SQLUpdateClause update(Predicate[] predicate);

    SQLUpdateClause update(Predicate predicate);

    SQLDeleteClause delete(Predicate[] predicate);

    SQLDeleteClause delete(Predicate predicate);

    int softDelete(@Nonnull Collection<String> ids);

    default int softDelete(@Nonnull String... id) {
        // List.of throws NullPointerException on any null id, and an empty call passes an empty
        // list on to the collection form.
        return softDelete(List.of(id));
    }

    SQLQuery<? extends T> findAllQuery(P param);

    default SimplePage<? extends T> findAll(P param, OrderSpecifier<?>... orders) {
        SQLQuery<? extends T> query = findAllQuery(param);
        return pageList(query, param, orders);
    }

    <R> SimplePage<R> pageList(SQLQuery<R> query, PageParam pageParam, OrderSpecifier<?>... orders);

    SimplePage<T> findAll(Predicate predicate, PageParam pageParam, OrderSpecifier<?>... orders);

    <R> Stream<R> streamList(SQLQuery<R> query, PageParam pageParam, OrderSpecifier<?>... orders);

    Stream<T> findStream(Predicate predicate, PageParam pageParam, OrderSpecifier<?>... orders);

    Stream<T> findStream(PageParam pageParam, OrderSpecifier<?>... orders);

    Stream<T> findStream(OrderSpecifier<?>... orders);

}

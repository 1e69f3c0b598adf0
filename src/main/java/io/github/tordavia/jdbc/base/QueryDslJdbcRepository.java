/*
 * Declares the ways to start a Querydsl SQL query from a repository: typed single or tuple
 * projections, distinct variants, constant zero or one selects, a full-entity select and a bare
 * from clause.
 */
package io.github.tordavia.jdbc.base;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.SQLQuery;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * <p>
 * 复杂Jdbc单表仓库接口，Querydsl强类型查询
 */
@NoRepositoryBean
public interface QueryDslJdbcRepository<T> extends CrudRepository<T, String> {

    <R> SQLQuery<R> select(Expression<R> expr);

    SQLQuery<Tuple> select(Expression<?>... exprs);

    <R> SQLQuery<R> selectDistinct(Expression<R> expr);

    SQLQuery<Tuple> selectDistinct(Expression<?>... exprs);

    SQLQuery<Integer> selectZero();

    SQLQuery<Integer> selectOne();

    SQLQuery<T> selectFrom();

    SQLQuery<?> from(Expression<?>... args);
}

/*
 * Backs a Spring Data JDBC repository for one entity type with extra access paths: hand-built
 * named-parameter SQL for id lookups and for hard and soft deletes, Querydsl queries rooted at the
 * entity's table, paging and streaming, and variants that add a tenant or user condition taken
 * from the current authentication. The constructor builds the table path and six SQL strings from
 * table metadata once. Later methods append fixed suffixes such as the tenant, user or row-lock
 * clause to those strings. Inside an active transaction, id lookups go through find, which binds
 * each non-null result to the transaction and unbinds it before completion.
 */
package io.github.tordavia.jdbc.base;

import com.querydsl.core.QueryResults;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.ExpressionUtils;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLUpdateClause;

import io.github.tordavia.core.querydsl.DEntityPathResolver;
import io.github.tordavia.core.support.model.PageParam;
import io.github.tordavia.core.support.model.SimplePage;
import io.github.tordavia.core.utils.SqlMetaUtils;
import io.github.tordavia.security.context.SecurityContextHolder;
import io.github.tordavia.security.principal.Authentication;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jdbc.core.JdbcAggregateOperations;
import org.springframework.data.jdbc.core.convert.JdbcConverter;
import org.springframework.data.jdbc.repository.support.SimpleJdbcRepository;
import org.springframework.data.mapping.PersistentEntity;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ReflectionUtils;

/**
 * JDBC基础operations
 */
@Transactional(propagation = Propagation.SUPPORTS)
public class BaseJdbcRepositoryImpl<T, P extends PageParam> extends SimpleJdbcRepository<T, String> implements BaseJdbcRepository<T, P>, ComplexJdbcRepository<T, P>, QueryDslJdbcRepository<T>, TenantJdbcRepository<T>, UserIdJdbcRepository<T> {
    private static final Logger log = LoggerFactory.getLogger(BaseJdbcRepositoryImpl.class);
    protected final SQLQueryFactory queryFactory;
    protected final NamedParameterJdbcOperations operations;
    protected final PersistentEntity<T, ?> entity;
    /**
     * Prefix for transaction-bound cache keys; with entity name N and id 42 the key becomes
     * "cache:N#42".
     */
    private final String cacheKeyPrefix;
    /**
     * Querydsl table path resolved from the entity type; every select, update and delete helper
     * below uses it as its table.
     */
    private final RelationalPath<T> path;
    private final PathBuilder<T> builder;

    /**
     * Checked once when the class loads; when the security class is absent, the tenant and user id
     * helpers throw UnsupportedOperationException instead of touching the missing class.
     */
    private static final boolean securityPresent = ClassUtils.isPresent("io.github.tordavia.security.context.SecurityContextHolder", BaseJdbcRepositoryImpl.class.getClassLoader());

    /**
     * Each string binds the key as :id, and the soft-delete ones also bind :deleted; the "in
     * (:id)" forms rely on NamedParameterJdbcOperations expanding a collection value into a list
     * of placeholders.
     */
    private final String selectSql, selectInSql, deleteSql, deleteInSql, softDeleteSql, softDeleteInSql;
    /**
     * Each suffix begins with " and" or a space, so it can only follow a complete where clause;
     * every base statement built in the constructor ends with one.
     */
    private static final String tenantIdSql = " and tenant_id = :tenantId", userIdSql = " and user_id = :userId", forUpdateSql = " for update";
    private static final boolean strictVerifyAuthentication = false;

    public BaseJdbcRepositoryImpl(JdbcAggregateOperations entityOperations, PersistentEntity<T, ?> entity, JdbcConverter converter, NamedParameterJdbcOperations operations, SQLQueryFactory queryFactory) {
        super(entityOperations, entity, converter);
        this.queryFactory = queryFactory;
        this.operations = operations;
        this.entity = entity;
        this.cacheKeyPrefix = "cache:" + entity.getName() + "#";
        this.path = (RelationalPath<T>) DEntityPathResolver.INSTANCE.createPath(entity.getType());
        this.builder = new PathBuilder<>(path.getType(), path.getMetadata());
        SqlMetaUtils.TableInfo tableInfo = SqlMetaUtils.init(entity.getType());
        String tableName = tableInfo.getTableName();
        String selectAllSql = tableInfo.getSelectAllSql();
        String primaryKey = tableInfo.getIdColumn();
        // Example: with table "user", column list "a, b" and key "id", this gives "select a, b
        // from user where id = :id".
        selectSql = "select " + selectAllSql + " from " + tableName + " where " + primaryKey + " = :id";
        selectInSql = "select " + selectAllSql + " from " + tableName + " where " + primaryKey + " in (:id)";
        deleteSql = "delete from " + tableName + " where " + primaryKey + " = :id";
        deleteInSql = "delete from " + tableName + " where " + primaryKey + " in (:id)";
        // Soft delete only sets the deleted column; callers pass the value, and every caller in
        // this class passes 1.
        softDeleteSql = "update " + tableName + " set deleted = :deleted where " + primaryKey + " = :id";
        softDeleteInSql = "update " + tableName + " set deleted = :deleted where " + primaryKey + " in (:id)";
    }

    /**
     * 事务内按id缓存查询结果，事务完成前解除绑定
     */
    protected <R> R find(String id, Function<String, R> action) {
        // Caching applies only inside a real transaction; otherwise every call runs the action
        // directly.
        if (TransactionSynchronizationManager.isActualTransactionActive()) {
            String cacheKey = cacheKeyPrefix + id;
            Object obj = TransactionSynchronizationManager.getResource(cacheKey);
            // A hit returns the very object bound earlier, so repeated lookups of one key in a
            // transaction skip the database and share one instance.
            if (obj != null){
                return (R) obj;
            }
            R t = action.apply(id);
            // A null result is returned without binding, so the next call for this id queries
            // again. For findById the action returns an Optional, so even an empty result is
            // bound.
            if (t == null) {
                return null;
            }
            // The key is known to be unbound here because getResource returned null just above.
            TransactionSynchronizationManager.bindResource(cacheKey, t);
            // Unbinding before completion, on commit or rollback, keeps the cached object from
            // outliving this transaction on the same thread.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void beforeCompletion() {
                    TransactionSynchronizationManager.unbindResource(cacheKey);
                }
            });
            return t;
        }
        return action.apply(id);
    }

    @Override
    @Nonnull
    public <S extends T> S save(@Nonnull final S entity) {
        return super.save(entity);
    }

    @Override
    public int softDelete(@Nonnull Collection<String> ids) {
        // Rejects both null and empty collections, so an "in ()" statement is never sent.
        Assert.notEmpty(ids, "ids must not be null");
        // Returns the affected-row count, which can be smaller than ids.size() when ids are
        // missing or repeated.
        return operations.update(softDeleteInSql, new MapSqlParameterSource("id", ids).addValue("deleted", 1));
    }

    @Override
    public void deleteById(@Nonnull String id) {
        super.deleteById(id);
    }

    @Override
    public void deleteAll() {
        // Every call throws, so an unconditional full-table delete cannot run through this
        // repository.
        throw new UnsupportedOperationException("不支持无条件的全量删除，请自行实现");
    }

    @Override
    public int delete(@Nonnull Iterable<String> ids) {
        // Only null is rejected here; unlike softDelete, an empty iterable is passed on to the
        // statement.
        Assert.notNull(ids, "ids must not be null");
        return operations.update(deleteInSql, new MapSqlParameterSource("id", ids));
    }

    @Override
    @Transactional
    @Nonnull
    public T selectByIdForUpdate(@Nonnull String id) {
        Assert.notNull(id, "id must not be null");
        // The key gets " for update" appended, for example "42 for update", so a locked read is
        // cached apart from plain findById results. @Transactional makes a transaction active, so
        // the result is cached and the row lock is held until it ends.
        return find(id + forUpdateSql, s->{
            List<T> list = operations.query(selectSql + forUpdateSql, new MapSqlParameterSource("id", id), new BeanPropertyRowMapper<>(entity.getType()));
            // An empty result maps to null, which find returns without caching.
            return CollectionUtils.isEmpty(list) ? null : list.getFirst();
        });
    }

    @Override
    @Transactional
    @Nonnull
    public Optional<T> findByIdForUpdate(@Nonnull String id) {
        // Runs inside the same transaction as selectByIdForUpdate, so the lock and the cached row
        // are shared.
        return Optional.ofNullable(selectByIdForUpdate(id));
    }

    @Override
    @Nonnull
    public Optional<T> findById(@Nonnull String id) {
        Assert.notNull(id, "id must not be null");
        // Passes the plain id as the key; the cached value is the Optional returned by the parent
        // findById.
        return find(id, super::findById);
    }

    public SQLQuery<?> query() {
        return queryFactory.query();
    }

    @Override
    public <R> SQLQuery<R> select(Expression<R> expr) {
        // Each select helper starts from the entity's table path, so callers only add where, order
        // and fetch steps.
        return queryFactory.select(expr).from(path);
    }

    @Override
    public SQLQuery<Tuple> select(Expression<?>... exprs) {
        return queryFactory.select(exprs).from(path);
    }

    @Override
    public <R> SQLQuery<R> selectDistinct(Expression<R> expr) {
        return queryFactory.selectDistinct(expr).from(path);
    }

    @Override
    public SQLQuery<Tuple> selectDistinct(Expression<?>... exprs) {
        return queryFactory.selectDistinct(exprs).from(path);
    }

    @Override
    public SQLQuery<Integer> selectZero() {
        return queryFactory.selectZero().from(path);
    }

    @Override
    public SQLQuery<Integer> selectOne() {
        return queryFactory.selectOne().from(path);
    }

    @Override
    public SQLQuery<T> selectFrom() {
        return queryFactory.selectFrom(path);
    }

    @Override
    public SQLQuery<?> from(Expression<?>... from) {
        // Unlike the other helpers, this one does not add the entity's table; the caller names
        // every source.
        return queryFactory.from(from);
    }

    @Override
    public Optional<T> findOne(Predicate predicate) {
        // fetchFirst limits the query to one row, so several matches still yield just the first.
        return Optional.ofNullable(selectFrom().where(predicate).fetchFirst());
    }

    @Override
    public List<T> findAll(Predicate predicate) {
        return selectFrom().where(predicate).fetch();
    }

    @Override
    public List<T> findAll(Predicate predicate, OrderSpecifier<?>... orders) {
        return selectFrom().where(predicate).orderBy(orders).fetch();
    }

    @Override
    public List<T> findAll(OrderSpecifier<?>... orders) {
        return selectFrom().orderBy(orders).fetch();
    }

    @Override
    public SQLQuery<? extends T> findAllQuery(P param) {
        // Returns the base query over the whole table and does not read param.
        return selectFrom();
    }

    @Override
    public <R> SimplePage<R> pageList(SQLQuery<R> query, PageParam param, OrderSpecifier<?>... o) {
        // A size of 0 asks only for a total. With selectCount true, only fetchCount runs and the
        // page holds the total and an empty list. With selectCount false, the total is 0. A null
        // size skips this branch.
        if (param.getSize() != null && param.getSize() == 0) {
            return new SimplePage<>(param.isSelectCount() ? query.fetchCount() : 0, Collections.emptyList());
        }
        // Ordering is added before limit and offset so that a page is cut from the sorted rows.
        if (o != null && o.length > 0) {
            query = query.orderBy(o);
        }
        if (param.isSelectCount()) {
            // fetchResults runs a count query and the limited fetch, giving both the total and
            // this page's rows.
            QueryResults<R> result = query.limit(param.getSize()).offset(param.getOffset()).fetchResults();
            return new SimplePage<>(result.getTotal(), result.getResults());
        }
        // Without a count the total is left null; only the rows of this page are fetched.
        return new SimplePage<>(null, query.limit(param.getSize()).offset(param.getOffset()).fetch());
    }

    @Override
    public SimplePage<T> findAll(Predicate predicate, PageParam param, OrderSpecifier<?>... o) {
        return pageList(selectFrom().where(predicate), param, o);
    }

    @Override
    public <R> Stream<R> streamList(SQLQuery<R> query, PageParam param, OrderSpecifier<?>... o) {
        // Ordering is applied before any limit, as in pageList.
        if (o != null && o.length > 0) {
            query = query.orderBy(o);
        }
        // A null param streams every matching row without limit or offset; findStream with only
        // ordering takes this path.
        if (param == null) {
            // The stream is backed by an open query result, so callers should close it, for
            // example with try-with-resources.
            return query.stream();
        }
        return query.limit(param.getSize()).offset(param.getOffset()).stream();
    }

    @Override
    public Stream<T> findStream(Predicate predicate, PageParam param, OrderSpecifier<?>... o) {
        return streamList(selectFrom().where(predicate), param, o);
    }

    @Override
    public Stream<T> findStream(PageParam param, OrderSpecifier<?>... o) {
        return streamList(selectFrom(), param, o);
    }

    @Override
    public Stream<T> findStream(OrderSpecifier<?>... o) {
        return streamList(selectFrom(), null, o);
    }

    @Override
    public long count(Predicate predicate) {
        return selectFrom().where(predicate).fetchCount();
    }

    @Override
    public boolean exists(Predicate predicate) {
        // selectOne fetches the constant 1 for the first match, so a null means no row matched.
        return selectOne().where(predicate).fetchFirst() != null;
    }

    @Override
    public SQLUpdateClause update(Predicate[] where) {
        // ExpressionUtils.allOf joins the non-null predicates with AND and returns null when the
        // array is empty or all null. An update with no real condition therefore fails here with
        // IllegalArgumentException.
        Assert.isTrue(where != null && ExpressionUtils.allOf(where) != null, "更新必须有条件");
        return queryFactory.update(path).where(where);
    }

    @Override
    public SQLUpdateClause update(Predicate where) {
        // A single null predicate yields an array whose allOf is null, so it fails the same check.
        return update(new Predicate[]{where});
    }

    @Override
    public SQLDeleteClause delete(Predicate[] where) {
        // Same guard as update: a delete needs at least one non-null predicate.
        Assert.isTrue(where != null && ExpressionUtils.allOf(where) != null, "删除必须有条件");
        return queryFactory.delete(path).where(where);
    }

    @Override
    public SQLDeleteClause delete(Predicate where) {
        return delete(new Predicate[]{where});
    }

    @Nonnull
    private Long getTenantIdNonNull() {
        // Strict lookup: throws when the security class, the authentication or the tenant id is
        // missing, instead of returning null.
        if (!securityPresent) throw new UnsupportedOperationException("条件携带tenantId依赖dc-security");
        Authentication authentication = SecurityContextHolder.getAuthentication();
        Assert.notNull(authentication, "未设置authentication，无法获取tenantId");
        Long tenantId = authentication.getTenantId();
        Assert.notNull(tenantId, "tenantId must not be null");
        return tenantId;
    }

    @Nonnull
    private String getUserIdNonNull() {
        if (!securityPresent) throw new UnsupportedOperationException("条件携带userId依赖dc-security");
        Authentication authentication = SecurityContextHolder.getAuthentication();
        Assert.notNull(authentication, "未设置authentication，无法获取userId");
        String userId = authentication.getUserId();
        Assert.notNull(userId, "userId must not be null");
        return userId;
    }

    @Nullable
    private Long getTenantId() {
        // Still throws when the security class is absent, even though a missing authentication or
        // tenant id only yields null below.
        if (!securityPresent) throw new UnsupportedOperationException("条件携带tenantId依赖dc-security");
        Authentication authentication = SecurityContextHolder.getAuthentication();
        if (authentication == null || authentication.getTenantId() == null) {
            return null;
        }
        return authentication.getTenantId();
    }

    @Nullable
    private String getUserId() {
        // Same contract as getTenantId, but for the user id.
        if (!securityPresent) throw new UnsupportedOperationException("条件携带userId依赖dc-security");
        Authentication authentication = SecurityContextHolder.getAuthentication();
        if (authentication == null || authentication.getUserId() == null) {
            return null;
        }
        return authentication.getUserId();
    }

    @Override
    public T selectByIdWithTenantId(@Nonnull String id) {
        // The tenant is read before loading. When there is no tenant, the loaded row is returned
        // without any tenant check.
        Long tenantId = getTenantId();
        T t = selectById(id);
        if (t == null) {
            return null;
        } else if (tenantId == null) {
            return t;
        }
        // The tenant check runs in Java after loading, not in SQL. findMethod also searches
        // superclasses for a getTenantId with no parameters.
        Method getTenantIdMethod = ReflectionUtils.findMethod(entity.getType(), "getTenantId");
        if (getTenantIdMethod == null) {
            if (log.isWarnEnabled()) log.warn("{}未找到getTenantId()，条件无法携带tenantId", entity.getType());
            return t;
        }
        ReflectionUtils.makeAccessible(getTenantIdMethod);
        // The cast requires the entity getter to return Long; any other type makes it fail with
        // ClassCastException.
        Long dataTenantId = (Long) ReflectionUtils.invokeMethod(getTenantIdMethod, t);
        // A row without a tenant is logged and returned. A mismatch returns null, so another
        // tenant's row looks absent. With current tenant 7, a row with tenant 8 gives null and a
        // row with tenant 7 is returned.
        if (dataTenantId == null) {
            if (log.isWarnEnabled()) {
                log.warn("id：{}，{}.getTenantId()返回null，条件无法携带tenantId", id, entity.getType());
            }
        } else if (!dataTenantId.equals(tenantId)) {
            return null;
        }
        return t;
    }

    @Override
    public List<T> selectInIdsWithTenantId(@Nonnull Iterable<String> ids) {
        Assert.notNull(ids, "ids must not be null");
        Long tenantId = getTenantId();
        // Without a tenant the plain "in" query reads across all tenants; otherwise the result is
        // "... in (:id) and tenant_id = :tenantId".
        if (tenantId == null) {
            return operations.query(selectInSql, new MapSqlParameterSource("id", ids), new BeanPropertyRowMapper<>(entity.getType()));
        }
        return operations.query(selectInSql + tenantIdSql, new MapSqlParameterSource("id", ids).addValue("tenantId", tenantId), new BeanPropertyRowMapper<>(entity.getType()));
    }

    @Override
    public List<T> selectInIdsWithTenantId(@Nonnull String... ids) {
        // List.of throws NullPointerException when the array or any element is null.
        return selectInIdsWithTenantId(List.of(ids));
    }

    @Override
    public Optional<T> findByIdWithTenantId(@Nonnull String id) {
        return Optional.ofNullable(selectByIdWithTenantId(id));
    }

    @Override
    public int deleteWithTenantId(@Nonnull String id) {
        Assert.notNull(id, "id must not be null");
        Long tenantId = getTenantId();
        // Without a tenant the row is deleted by id alone.
        if (tenantId == null) {
            return operations.update(deleteSql, new MapSqlParameterSource("id", id));
        }
        // Returns 0 when the row exists but belongs to another tenant, because the appended
        // condition matches nothing.
        return operations.update(deleteSql + tenantIdSql, new MapSqlParameterSource("id", id).addValue("tenantId", tenantId));
    }

    @Override
    public int deleteWithTenantId(@Nonnull Iterable<String> ids) {
        Assert.notNull(ids, "ids must not be null");
        Long tenantId = getTenantId();
        if (tenantId == null) {
            return operations.update(deleteInSql, new MapSqlParameterSource("id", ids));
        }
        // Only rows whose tenant_id matches are deleted; the count tells how many ids passed the
        // filter.
        return operations.update(deleteInSql + tenantIdSql, new MapSqlParameterSource("id", ids).addValue("tenantId", tenantId));
    }

    @Override
    public int deleteWithTenantId(@Nonnull String... ids) {
        return deleteWithTenantId(List.of(ids));
    }

    @Override
    public int softDeleteWithTenantId(@Nonnull String id) {
        Assert.notNull(id, "ids must not be null");
        Long tenantId = getTenantId();
        if (tenantId == null) {
            // Sets deleted to 1 on the row, filtered by tenant only when a tenant id is present.
            return operations.update(softDeleteSql, new MapSqlParameterSource("id", id).addValue("deleted", 1));
        }
        return operations.update(softDeleteSql + tenantIdSql, new MapSqlParameterSource("id", id).addValue("deleted", 1).addValue("tenantId", tenantId));
    }

    @Override
    public int softDeleteWithTenantId(@Nonnull Iterable<String> ids) {
        Assert.notNull(ids, "ids must not be null");
        Long tenantId = getTenantId();
        if (tenantId == null) {
            return operations.update(softDeleteInSql, new MapSqlParameterSource("id", ids).addValue("deleted", 1));
        }
        // Binds ids, deleted and tenantId together, matching the three named parameters of the
        // combined SQL.
        return operations.update(softDeleteInSql + tenantIdSql, new MapSqlParameterSource("id", ids).addValue("deleted", 1).addValue("tenantId", tenantId));
    }

    @Override
    public int softDeleteWithTenantId(@Nonnull String... ids) {
        return softDeleteWithTenantId(List.of(ids));
    }

    @Override
    public T selectByIdWithUserId(@Nonnull String id) {
        // Same flow as selectByIdWithTenantId, but the reflected getter is getUserId and its value
        // is compared as a String.
        String userId = getUserId();
        T t = selectById(id);
        if (t == null) {
            return null;
        } else if (userId == null) {
            return t;
        }
        Method getUserIdMethod = ReflectionUtils.findMethod(entity.getType(), "getUserId");
        if (getUserIdMethod == null) {
            if (log.isWarnEnabled()) log.warn("{}未找到getUserId()，条件无法携带userId", entity.getType());
            return t;
        }
        ReflectionUtils.makeAccessible(getUserIdMethod);
        // The cast requires the entity getter to return String; any other type makes it fail with
        // ClassCastException.
        String dataUserId = (String) ReflectionUtils.invokeMethod(getUserIdMethod, t);
        // A row without a user is logged and returned. A different user returns null, so the row
        // looks absent to the caller.
        if (dataUserId == null) {
            if (log.isWarnEnabled()) {
                log.warn("id：{}，{}.getUserId()返回null，条件无法携带userId", id, entity.getType());
            }
        } else if (!dataUserId.equals(userId)) {
            return null;
        }
        return t;
    }

    @Override
    public List<T> selectInIdsWithUserId(@Nonnull Iterable<String> ids) {
        Assert.notNull(ids, "ids must not be null");
        String userId = getUserId();
        // Without a user id the query is not filtered by owner; otherwise " and user_id = :userId"
        // is appended.
        if (userId == null) {
            return operations.query(selectInSql, new MapSqlParameterSource("id", ids), new BeanPropertyRowMapper<>(entity.getType()));
        }
        return operations.query(selectInSql + userIdSql, new MapSqlParameterSource("id", ids).addValue("userId", userId), new BeanPropertyRowMapper<>(entity.getType()));
    }

    @Override
    public List<T> selectInIdsWithUserId(@Nonnull String... ids) {
        return selectInIdsWithUserId(List.of(ids));
    }

    @Override
    public Optional<T> findByIdWithUserId(@Nonnull String id) {
        return Optional.ofNullable(selectByIdWithUserId(id));
    }

    @Override
    public int deleteWithUserId(@Nonnull String id) {
        Assert.notNull(id, "id must not be null");
        String userId = getUserId();
        if (userId == null) {
            return operations.update(deleteSql, new MapSqlParameterSource("id", id));
        }
        // Returns 0 when the row belongs to a different user.
        return operations.update(deleteSql + userIdSql, new MapSqlParameterSource("id", id).addValue("userId", userId));
    }

    @Override
    public int deleteWithUserId(@Nonnull Iterable<String> ids) {
        Assert.notNull(ids, "ids must not be null");
        String userId = getUserId();
        if (userId == null) {
            return operations.update(deleteInSql, new MapSqlParameterSource("id", ids));
        }
        // Only rows owned by the current user are deleted when a user id is present.
        return operations.update(deleteInSql + userIdSql, new MapSqlParameterSource("id", ids).addValue("userId", userId));
    }

    @Override
    public int deleteWithUserId(@Nonnull String... ids) {
        return deleteWithUserId(List.of(ids));
    }

    @Override
    public int softDeleteWithUserId(@Nonnull String id) {
        Assert.notNull(id, "ids must not be null");
        String userId = getUserId();
        if (userId == null) {
            return operations.update(softDeleteSql, new MapSqlParameterSource("id", id).addValue("deleted", 1));
        }
        // Soft delete filtered by owner, binding deleted as 1 and the current user id.
        return operations.update(softDeleteSql + userIdSql, new MapSqlParameterSource("id", id).addValue("deleted", 1).addValue("userId", userId));
    }

    @Override
    public int softDeleteWithUserId(@Nonnull Iterable<String> ids) {
        Assert.notNull(ids, "ids must not be null");
        String userId = getUserId();
        if (userId == null) {
            return operations.update(softDeleteInSql, new MapSqlParameterSource("id", ids).addValue("deleted", 1));
        }
        // Binds ids, deleted and userId together, matching the combined SQL's three named
        // parameters.
        return operations.update(softDeleteInSql + userIdSql, new MapSqlParameterSource("id", ids).addValue("deleted", 1).addValue("userId", userId));
    }

    @Override
    public int softDeleteWithUserId(@Nonnull String... ids) {
        return softDeleteWithUserId(List.of(ids));
    }

}

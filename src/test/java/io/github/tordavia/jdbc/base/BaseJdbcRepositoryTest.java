/*
 * Starts the full example application against its database and checks what ExampleRepository does
 * in practice. This covers id-based CRUD, per-transaction identity, row locking, soft delete,
 * Querydsl reads and writes, paging and streaming, and tenant and user scoping through the
 * signed-in Authentication. It also checks that JPA lifecycle methods run. Each test saves its own
 * rows through the save helper. The AfterEach method removes them and signs out, because all tests
 * share one database and the authentication is thread-local.
 */
package io.github.tordavia.jdbc.base;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.querydsl.core.types.EntityPath;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.SQLQueryFactory;

import io.github.tordavia.core.querydsl.DEntityPathResolver;
import io.github.tordavia.core.support.model.PageParam;
import io.github.tordavia.core.support.model.SimplePage;
import io.github.tordavia.jdbc.event.listener.JdbcOverJpaEventListener;
import io.github.tordavia.jdbc.example.ExampleApplication;
import io.github.tordavia.jdbc.example.ExampleEntity;
import io.github.tordavia.jdbc.example.ExampleRepository;
import io.github.tordavia.security.context.SecurityContextHolder;
import io.github.tordavia.security.principal.Authentication;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.data.relational.core.mapping.event.BeforeConvertCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Callbacks is added to the context so its BeforeConvertCallback bean runs on every save, next to
 * the library's own listener.
 */
@SpringBootTest(classes = {ExampleApplication.class, BaseJdbcRepositoryTest.Callbacks.class})
class BaseJdbcRepositoryTest {

    /** An entity callback, as a caller registers one: a row saved without a name gets one. */
    @TestConfiguration
    static class Callbacks {
        @Bean
        BeforeConvertCallback<ExampleEntity> defaultName() {
            return entity -> {
                if (entity.getName() == null) {
                    entity.setName("unnamed");
                }
                return entity;
            };
        }
    }

    // Built when the class loads, with no database access. It only needs the mapping metadata. The
    // three paths below use property names, which the built path maps to their columns.
    private static final EntityPath<ExampleEntity> PATH = DEntityPathResolver.INSTANCE.createPath(ExampleEntity.class);
    private static final StringPath ID = Expressions.stringPath(PATH, "id");
    private static final StringPath NAME = Expressions.stringPath(PATH, "name");
    private static final NumberPath<Long> TENANT_ID = Expressions.numberPath(Long.class, PATH, "tenantId");

    @Autowired
    private ApplicationContext context;
    @Autowired
    private ExampleRepository repository;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private TransactionTemplate transaction;

    @AfterEach
    void clean() {
        // Uses plain SQL because the repository's deleteAll refuses to run, as
        // nullIdAndDeleteAllAreRefused shows.
        jdbc.update("delete from example_entity");
        // Signs out so that scoping set by one test does not carry over to the next on the same
        // thread.
        SecurityContextHolder.setAuthentication(null);
    }

    // The entity is saved with a null id. The @PrePersist method assigns a random UUID, and the
    // returned instance carries it.
    private ExampleEntity save(String name, long tenantId, String userId) {
        ExampleEntity entity = new ExampleEntity();
        entity.setName(name);
        entity.setTenantId(tenantId);
        entity.setUserId(userId);
        return repository.save(entity);
    }

    private List<String> names(List<ExampleEntity> entities) {
        return entities.stream().map(ExampleEntity::getName).toList();
    }

    @Test
    void autoConfigurationGivesQueryFactoryAndListener() {
        assertThat(context.getBeansOfType(SQLQueryFactory.class)).hasSize(1);
        assertThat(context.getBeansOfType(JdbcOverJpaEventListener.class)).hasSize(1);
    }

    @Test
    void repositoryIsBackedByBaseImplementationWithCallbacks() throws Exception {
        // The repository bean is an AOP proxy. Advised exposes the target object behind it so its
        // class can be checked.
        assertThat(((Advised) repository).getTargetSource().getTarget()).isInstanceOf(BaseJdbcRepositoryImpl.class);
        // A null name is replaced with "unnamed" by the Callbacks bean before the row is written,
        // and the read back through Querydsl shows it.
        String id = save(null, 1, "u1").getId();
        assertThat(repository.selectFrom().where(ID.eq(id)).fetchOne().getName()).isEqualTo("unnamed");
    }

    @Test
    void crudByStringId() {
        String a = save("a", 1, "u1").getId();
        String b = save("b", 1, "u1").getId();
        String c = save("c", 1, "u1").getId();
        String d = save("d", 1, "u1").getId();
        assertThat(repository.findById(a).map(ExampleEntity::getName)).contains("a");
        assertThat(repository.selectById(b).getName()).isEqualTo("b");
        assertThat(names(repository.selectInIds(List.of(a, b)))).containsExactlyInAnyOrder("a", "b");
        assertThat(repository.findAllById(List.of(c, d))).hasSize(2);

        assertThat(repository.delete(a)).isEqualTo(1);
        // "missing" matches no row, so only b and c are removed and the count is 2 of the 3 ids.
        assertThat(repository.delete(b, c, "missing")).isEqualTo(2);
        // All three ids are already gone, so nothing matches.
        assertThat(repository.delete(List.of(a, b, c))).isZero();
        repository.deleteById(d);
        assertThat(repository.count()).isZero();
        // For an absent row, selectById gives null, while findById gives an empty Optional.
        assertThat(repository.selectById(a)).isNull();
    }

    @Test
    void sameIdInOneTransactionGivesSameObject() {
        String id = save("a", 1, "u1").getId();
        // Inside one transaction, two reads of the same id are expected to return the same
        // instance. The next line expects two different instances outside a transaction.
        transaction.executeWithoutResult(s -> assertThat(repository.selectById(id)).isSameAs(repository.selectById(id)));
        assertThat(repository.selectById(id)).isNotSameAs(repository.selectById(id));
    }

    @Test
    void nullIdAndDeleteAllAreRefused() {
        assertThatThrownBy(() -> repository.findById(null)).hasMessage("id must not be null");
        assertThatThrownBy(() -> repository.delete((String) null)).hasMessage("id must not be null");
        assertThatThrownBy(() -> repository.selectByIdForUpdate(null)).hasMessage("id must not be null");
        assertThatThrownBy(() -> repository.deleteAll()).isInstanceOf(UnsupportedOperationException.class);
    }

    @Test
    void selectForUpdateLocksTheRowUntilCommit() {
        String id = save("a", 1, "u1").getId();
        transaction.executeWithoutResult(s -> {
            assertThat(repository.findById(id)).isPresent();
            assertThat(repository.selectByIdForUpdate(id).getName()).isEqualTo("a");
            // supplyAsync runs on another thread, so this JdbcTemplate call takes its own
            // connection and does not join the transaction bound to the test thread.
            CompletableFuture<Integer> otherConnection = CompletableFuture.supplyAsync(() -> jdbc.execute(
                    (Connection connection) -> {
                        try (Statement timeout = connection.createStatement();
                             PreparedStatement update = connection.prepareStatement("update example_entity set name = 'b' where id = ?")) {
                            // In H2 the lock timeout is in milliseconds. The update waits at most
                            // 200 ms for the row lock that selectByIdForUpdate holds.
                            timeout.execute("set lock_timeout 200");
                            update.setString(1, id);
                            return update.executeUpdate();
                        }
                    }));
            // join wraps the failure in a CompletionException, and its message carries the cause's
            // text, which contains "Timeout".
            assertThatThrownBy(otherConnection::join).hasMessageContaining("Timeout");
        });
        // Runs after the transaction has committed and released the lock, outside any transaction.
        assertThat(repository.findByIdForUpdate(id)).isPresent();
    }

    @Test
    void softDeleteSetsDeleted() {
        String a = save("a", 1, "u1").getId();
        String b = save("b", 1, "u1").getId();
        assertThat(repository.softDelete(a)).isEqualTo(1);
        // The soft-deleted row can still be read by id, with deleted set to 1. The untouched row b
        // keeps its default of 0.
        assertThat(repository.selectById(a).getDeleted()).isEqualTo(1);
        assertThat(repository.selectById(b).getDeleted()).isZero();
    }

    @Test
    void queryDslQueriesRunOnTheEntityTable() {
        save("a", 1, "u1");
        save("b", 2, "u1");
        save("b", 2, "u2");
        // The rows are (a, 1), (b, 2) and (b, 2), saved by different users.
        assertThat(repository.select(NAME).orderBy(NAME.asc()).fetch()).containsExactly("a", "b", "b");
        assertThat(repository.select(NAME, TENANT_ID).where(NAME.eq("a")).fetchOne().get(TENANT_ID)).isEqualTo(1L);
        assertThat(repository.selectDistinct(NAME).fetch()).containsExactlyInAnyOrder("a", "b");
        // The distinct (name, tenant) pairs are (a, 1) and (b, 2), which gives 2 rows.
        assertThat(repository.selectDistinct(NAME, TENANT_ID).fetch()).hasSize(2);
        // selectZero yields the literal 0 when a row matches. selectOne gives null when nothing
        // matches the filter.
        assertThat(repository.selectZero().where(NAME.eq("a")).fetchFirst()).isZero();
        assertThat(repository.selectOne().where(NAME.eq("c")).fetchFirst()).isNull();
        // The tenant ids sum to 1 + 2 + 2 = 5.
        assertThat(repository.from(PATH).select(TENANT_ID.sum()).fetchOne()).isEqualTo(5L);
        assertThat(repository.findOne(NAME.eq("a")).map(ExampleEntity::getTenantId)).contains(1L);
        assertThat(names(repository.findAll(TENANT_ID.eq(2L)))).containsExactly("b", "b");
        // All three rows have tenant id at least 1. Sorted by name descending, they come out as b,
        // b, a.
        assertThat(names(repository.findAll(TENANT_ID.goe(1L), NAME.desc()))).containsExactly("b", "b", "a");
        assertThat(names(repository.findAll(NAME.asc()))).containsExactly("a", "b", "b");
        assertThat(repository.count(NAME.eq("b"))).isEqualTo(2);
        assertThat(repository.exists(NAME.eq("a"))).isTrue();
        assertThat(repository.exists(NAME.eq("c"))).isFalse();

        // a becomes c and both b rows are deleted, so only c is left.
        assertThat(repository.update(NAME.eq("a")).set(NAME, "c").execute()).isEqualTo(1);
        assertThat(repository.delete(NAME.eq("b")).execute()).isEqualTo(2);
        assertThat(names(repository.findAll(NAME.asc()))).containsExactly("c");
    }

    @Test
    void updateAndDeleteWithoutConditionFail() {
        save("a", 1, "u1");
        // An empty or null predicate is refused before any SQL runs. The count of 1 afterwards
        // shows that nothing was updated or deleted.
        assertThatThrownBy(() -> repository.update(new Predicate[0])).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> repository.update((Predicate) null)).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> repository.delete(new Predicate[0])).isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> repository.delete((Predicate) null)).isInstanceOf(IllegalArgumentException.class);
        assertThat(repository.count()).isEqualTo(1);
    }

    private static PageParam page(int page, int size, boolean selectCount) {
        PageParam param = new PageParam();
        param.setPage(page);
        param.setSize(size);
        param.setSelectCount(selectCount);
        return param;
    }

    @Test
    void pagesAndStreams() {
        for (String name : List.of("a", "b", "c", "d", "e")) {
            save(name, 1, "u1");
        }
        // Sorted a to e, page 2 with size 2 skips 2 rows and gives c and d. The total still counts
        // all 5 rows.
        SimplePage<? extends ExampleEntity> second = repository.findAll(page(2, 2, true), NAME.asc());
        assertThat(second.getTotal()).isEqualTo(5);
        assertThat(second.getList()).extracting(ExampleEntity::getName).containsExactly("c", "d");

        // The filter leaves b, c, d and e (total 4). Page 2 with size 3 skips 3 rows, so only e is
        // left.
        SimplePage<ExampleEntity> filtered = repository.findAll(NAME.ne("a"), page(2, 3, true), NAME.asc());
        assertThat(filtered.getTotal()).isEqualTo(4);
        assertThat(names(filtered.getList())).containsExactly("e");
        // In descending order, the first page of size 2 is e and d.
        assertThat(repository.pageList(repository.select(NAME), page(1, 2, true), NAME.desc()).getList()).containsExactly("e", "d");

        // try-with-resources closes all four streams when the block ends. Page 3 with size 2 skips
        // 4 names, so only e is left in the first stream.
        try (Stream<String> names = repository.streamList(repository.select(NAME), page(3, 2, true), NAME.asc());
             Stream<ExampleEntity> filteredStream = repository.findStream(NAME.lt("c"), page(1, 10, true), NAME.asc());
             Stream<ExampleEntity> pageStream = repository.findStream(page(1, 2, true), NAME.desc());
             Stream<ExampleEntity> all = repository.findStream(NAME.asc())) {
            assertThat(names).containsExactly("e");
            assertThat(filteredStream.map(ExampleEntity::getName)).containsExactly("a", "b");
            assertThat(pageStream.map(ExampleEntity::getName)).containsExactly("e", "d");
            assertThat(all).hasSize(5);
        }
    }

    @Test
    void sizeZeroCountsAloneAndCountCanBeSkipped() {
        save("a", 1, "u1");
        save("b", 1, "u1");
        // Size 0 still runs the count query but fetches no rows.
        SimplePage<ExampleEntity> countOnly = repository.findAll(NAME.isNotNull(), page(1, 0, true));
        assertThat(countOnly.getTotal()).isEqualTo(2);
        assertThat(countOnly.getList()).isEmpty();
        // With counting off, the total stays null. Size 1 fetches only the first name.
        SimplePage<ExampleEntity> noCount = repository.findAll(NAME.isNotNull(), page(1, 1, false), NAME.asc());
        assertThat(noCount.getTotal()).isNull();
        assertThat(names(noCount.getList())).containsExactly("a");
    }

    @Test
    void tenantScopeFollowsTheSignedInUser() {
        // own belongs to tenant 1 and user u1, and other to tenant 2 and user u2.
        String own = save("own", 1, "u1").getId();
        String other = save("other", 2, "u2").getId();
        // With nobody signed in, the tenant methods apply no tenant filter and both rows are
        // visible.
        assertThat(repository.selectByIdWithTenantId(other)).isNotNull();
        assertThat(repository.selectInIdsWithTenantId(own, other)).hasSize(2);

        SecurityContextHolder.setAuthentication(new Authentication("u1", 1L));
        assertThat(repository.selectByIdWithTenantId(other)).isNull();
        assertThat(repository.findByIdWithTenantId(own)).isPresent();
        assertThat(names(repository.selectInIdsWithTenantId(List.of(own, other)))).containsExactly("own");
        // Only own is in tenant 1, so 1 row is soft deleted. The next line deletes 0 rows because
        // other stays out of reach.
        assertThat(repository.softDeleteWithTenantId(own, other)).isEqualTo(1);
        assertThat(repository.deleteWithTenantId(other)).isZero();
        // own is deleted even though it was soft deleted just before.
        assertThat(repository.deleteWithTenantId(own, other)).isEqualTo(1);

        // Without a user id, the tenant id 1 still keeps other out of reach.
        SecurityContextHolder.setAuthentication(new Authentication(null, 1L));
        assertThat(repository.deleteWithTenantId(other)).isZero();
        SecurityContextHolder.setAuthentication(null);
        // After signing out, the filter is gone and other can be deleted.
        assertThat(repository.deleteWithTenantId(List.of(other))).isEqualTo(1);
    }

    @Test
    void userScopeFollowsTheSignedInUser() {
        // Both rows are in tenant 1, so only the user id tells them apart.
        String own = save("own", 1, "u1").getId();
        String other = save("other", 1, "u2").getId();
        assertThat(repository.selectByIdWithUserId(other)).isNotNull();

        SecurityContextHolder.setAuthentication(new Authentication("u1", 1L));
        assertThat(repository.selectByIdWithUserId(other)).isNull();
        assertThat(repository.findByIdWithUserId(own)).isPresent();
        assertThat(names(repository.selectInIdsWithUserId(own, other))).containsExactly("own");
        // Of the two ids, only own belongs to u1, so 1 row is soft deleted.
        assertThat(repository.softDeleteWithUserId(List.of(own, other))).isEqualTo(1);
        assertThat(repository.deleteWithUserId(other)).isZero();
        assertThat(repository.deleteWithUserId(own, other)).isEqualTo(1);

        // After signing out, other is no longer filtered out and is deleted.
        SecurityContextHolder.setAuthentication(null);
        assertThat(repository.deleteWithUserId(List.of(other))).isEqualTo(1);
    }

    @Test
    void jpaLifecycleMethodsRunOnSaveLoadAndDelete() {
        // The first save sees a null id, so @PrePersist runs and assigns the id.
        ExampleEntity entity = save("a", 1, "u1");
        assertThat(entity.getId()).isNotNull();
        assertThat(repository.findById(entity.getId())).isPresent();
        // Saving the same instance again, now with an id, runs @PreUpdate. Its list therefore
        // holds both names in that order.
        repository.save(entity);
        assertThat(entity.getCallbacks()).containsExactly("PrePersist", "PreUpdate");

        // A newly loaded instance starts with an empty list, so it shows only PostLoad.
        ExampleEntity loaded = repository.findById(entity.getId()).orElseThrow();
        assertThat(loaded.getCallbacks()).containsExactly("PostLoad");
        repository.delete(loaded);
        assertThat(loaded.getCallbacks()).containsExactly("PostLoad", "PreRemove", "PostRemove");

        // Deleting by id alone must also remove the row, leaving the table empty.
        String byId = save("b", 1, "u1").getId();
        repository.deleteById(byId);
        assertThat(repository.count()).isZero();
    }
}

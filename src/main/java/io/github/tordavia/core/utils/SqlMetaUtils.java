/*
 * Reads the table name, id column and non-entity columns of a class once from a Spring Data JDBC
 * mapping context and keeps them in a concurrent per-class cache. The same cached entry also holds
 * the class's no-argument methods. The static on* hooks use those methods to run the JPA lifecycle
 * annotations on an instance. Each hook does nothing for a null entity. Every public entry point
 * goes through init, so the reflection and mapping work happens at most once per class.
 */
package io.github.tordavia.core.utils;

import jakarta.persistence.PostLoad;
import jakarta.persistence.PostRemove;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreRemove;
import jakarta.persistence.PreUpdate;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.data.jdbc.core.mapping.JdbcMappingContext;
import org.springframework.data.relational.core.mapping.RelationalMappingContext;
import org.springframework.data.relational.core.mapping.RelationalPersistentEntity;
import org.springframework.data.relational.core.mapping.RelationalPersistentProperty;
import org.springframework.util.ReflectionUtils;

/**
 * 实体的表、列元数据（取自Spring Data的映射），以及实体上JPA生命周期方法的调用，按类缓存
 */
public final class SqlMetaUtils {

    /**
     * A private mapping context of this class's own. Entities are resolved against its default
     * naming, so a property tenantId maps to the column tenant_id.
     */
    private static final RelationalMappingContext MAPPING_CONTEXT = new JdbcMappingContext();
    private static final Map<Class<?>, TableInfo> CACHE = new ConcurrentHashMap<>();

    private SqlMetaUtils() {
    }

    public static TableInfo init(Class<?> type) {
        // computeIfAbsent builds the TableInfo only when the class is first seen. Later calls,
        // from any thread, return the same object.
        return CACHE.computeIfAbsent(type, TableInfo::new);
    }

    /**
     * 保存前：新实体调用@PrePersist，否则调用@PreUpdate
     */
    public static void onBeforeConvert(Object entity) {
        if (entity != null) {
            TableInfo info = init(entity.getClass());
            // isNew follows the Spring Data rule. An ExampleEntity whose String id is still null
            // counts as new and gets @PrePersist. Once its id is set, the next save gets
            // @PreUpdate.
            info.invoke(info.entity.isNew(entity) ? PrePersist.class : PreUpdate.class, entity);
        }
    }

    public static void onAfterConvert(Object entity) {
        invoke(PostLoad.class, entity);
    }

    public static void onBeforeDelete(Object entity) {
        invoke(PreRemove.class, entity);
    }

    public static void onAfterDelete(Object entity) {
        invoke(PostRemove.class, entity);
    }

    private static void invoke(Class<? extends Annotation> lifecycle, Object entity) {
        if (entity != null) {
            init(entity.getClass()).invoke(lifecycle, entity);
        }
    }

    /**
     * Per-class metadata, built only through init. The columns list is filled once in the
     * constructor and returned as is by getColumns.
     */
    public static class TableInfo {

        private final RelationalPersistentEntity<?> entity;
        private final String tableName;
        private final String idColumn;
        private final List<Column> columns = new ArrayList<>();
        private final String selectAllSql;
        private final Method[] methods;

        private TableInfo(Class<?> type) {
            // Fails when the mapping context cannot resolve the type as a persistent entity, so
            // init fails for that class as well.
            entity = MAPPING_CONTEXT.getRequiredPersistentEntity(type);
            tableName = entity.getTableName().getReference();
            RelationalPersistentProperty id = entity.getIdProperty();
            // Stays null for a class without an id property.
            idColumn = id == null ? null : id.getColumnName().getReference();
            entity.doWithProperties((RelationalPersistentProperty p) -> {
                // Properties whose type is itself an entity are skipped, so only simple values
                // become columns. Transient properties, such as ExampleEntity's callbacks list,
                // are not visited at all.
                if (!p.isEntity()) {
                    columns.add(new Column(p.getName(), p.getColumnName().getReference(), p.getType()));
                }
            });
            // 列名与属性名不同时起别名，BeanPropertyRowMapper据此映射回属性
            selectAllSql = columns.stream()
                    .map(c -> c.name().equalsIgnoreCase(c.property()) ? c.name() : c.name() + " as " + c.property())
                    .collect(Collectors.joining(", "));
            // Collects the class's own and inherited no-argument methods, with overridden ones
            // counted once. Lifecycle methods must therefore take no parameters to be found.
            methods = ReflectionUtils.getUniqueDeclaredMethods(type, m -> m.getParameterCount() == 0);
        }

        public String getTableName() {
            return tableName;
        }

        public String getIdColumn() {
            return idColumn;
        }

        public String getSelectAllSql() {
            return selectAllSql;
        }

        public List<Column> getColumns() {
            return columns;
        }

        private void invoke(Class<? extends Annotation> lifecycle, Object target) {
            // Matching methods run in array order. makeAccessible lets package-private methods
            // such as ExampleEntity.prePersist be called. ReflectionUtils rethrows any failure
            // from the method as an unchecked exception.
            Arrays.stream(methods).filter(m -> m.isAnnotationPresent(lifecycle)).forEach(m -> {
                ReflectionUtils.makeAccessible(m);
                ReflectionUtils.invokeMethod(m, target);
            });
        }
    }

    /**
     * 实体属性、对应列名及属性类型
     */
    public record Column(String property, String name, Class<?> type) {
    }
}

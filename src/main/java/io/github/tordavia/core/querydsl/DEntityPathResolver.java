/*
 * Builds a Querydsl SQL entity path for a mapped class at run time, using the table and column
 * metadata that SqlMetaUtils caches per class. INSTANCE is the only way in. Each createPath call
 * makes a new path object, but the metadata behind it is read only once per class.
 */
package io.github.tordavia.core.querydsl;

import com.querydsl.core.types.EntityPath;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import io.github.tordavia.core.utils.SqlMetaUtils;

import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * 运行时按实体的表、列元数据构建Querydsl SQL的RelationalPath，无需生成Q类
 */
public enum DEntityPathResolver {

    INSTANCE;

    public <T> EntityPath<T> createPath(Class<T> type) {
        return new DynamicRelationalPath<>(type, SqlMetaUtils.init(type));
    }

    private static class DynamicRelationalPath<T> extends RelationalPathBase<T> {

        DynamicRelationalPath(Class<T> type, SqlMetaUtils.TableInfo tableInfo) {
            // The path's variable name is the simple class name with its first letter in lower
            // case (ExampleEntity gives exampleEntity). The schema is null, and the table name
            // comes from the Spring Data mapping.
            super(type, StringUtils.uncapitalize(type.getSimpleName()), null, tableInfo.getTableName());
            for (SqlMetaUtils.Column column : tableInfo.getColumns()) {
                Class<?> columnType = ClassUtils.resolvePrimitiveIfNecessary(column.type());
                // Each column is added under its property name and mapped to its column name. A
                // path built elsewhere with Expressions.stringPath(path, "tenantId") is therefore
                // equal to this one and is written as the mapped column in SQL. Primitive property
                // types are boxed first, so long becomes Long.
                addMetadata(add(Expressions.path(columnType, this, column.property())), ColumnMetadata.named(column.name()));
            }
        }
    }
}

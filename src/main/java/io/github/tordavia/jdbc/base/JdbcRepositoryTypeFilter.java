/*
 * Accepts a scanned class only when it is an interface that directly extends one of the listed
 * repository types, so component scanning can pick out or exclude those repository interfaces.
 */
package io.github.tordavia.jdbc.base;

import jakarta.annotation.Nonnull;

import java.util.Set;

import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.data.repository.CrudRepository;

/**
 * 过滤掉Jdbc接口
 */
public class JdbcRepositoryTypeFilter implements TypeFilter {

    private static final Set<String> JDBC_REPOSITORY_CLASS_NAME = Set.of(
            BaseJdbcRepository.class.getName(), ComplexJdbcRepository.class.getName(), QueryDslJdbcRepository.class.getName(),
            TenantJdbcRepository.class.getName(), UserIdJdbcRepository.class.getName(), CrudRepository.class.getName());

    @Override
    public boolean match(@Nonnull MetadataReader metadataReader, @Nonnull MetadataReaderFactory metadataReaderFactory) {
        if (!metadataReader.getClassMetadata().isInterface()) {
            return false;
        }
        // getInterfaceNames lists only direct super-interfaces, so an interface reaching
        // ComplexJdbcRepository through an intermediate interface does not match.
        return Set.of(metadataReader.getAnnotationMetadata().getInterfaceNames()).stream().anyMatch(JDBC_REPOSITORY_CLASS_NAME::contains);
    }
}

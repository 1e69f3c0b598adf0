/*
 * Runs JdbcRepositoryTypeFilter directly on class metadata read from bytecode, without a Spring
 * context. Each call builds a metadata reader for one type and asks the filter whether it matches.
 * Per the assertions, ExampleRepository and a direct CrudRepository subinterface match. An
 * interface extending ExampleRepository, a plain Repository subinterface and the implementation
 * class do not.
 */
package io.github.tordavia.jdbc.base;

import static org.assertj.core.api.Assertions.assertThat;

import io.github.tordavia.jdbc.example.ExampleEntity;
import io.github.tordavia.jdbc.example.ExampleRepository;

import java.io.IOException;

import org.junit.jupiter.api.Test;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.Repository;

class JdbcRepositoryTypeFilterTest {

    /**
     * Extends CrudRepository directly and is expected to match.
     */
    interface CrudExampleRepository extends CrudRepository<ExampleEntity, String> {
    }

    /**
     * Reaches BaseJdbcRepository only through ExampleRepository and is expected not to match.
     */
    interface IndirectRepository extends ExampleRepository {
    }

    /**
     * Extends only Repository, without the CRUD methods, and is expected not to match.
     */
    interface PlainRepository extends Repository<ExampleEntity, String> {
    }

    private final MetadataReaderFactory readers = new SimpleMetadataReaderFactory();
    private final JdbcRepositoryTypeFilter filter = new JdbcRepositoryTypeFilter();

    /**
     * The reader is found by class name, so this works for the nested interfaces above as well.
     */
    private boolean matches(Class<?> type) throws IOException {
        return filter.match(readers.getMetadataReader(type.getName()), readers);
    }

    @Test
    void matchesOnlyInterfacesDirectlyExtendingJdbcRepositories() throws IOException {
        assertThat(matches(ExampleRepository.class)).isTrue();
        assertThat(matches(CrudExampleRepository.class)).isTrue();
        assertThat(matches(IndirectRepository.class)).isFalse();
        assertThat(matches(PlainRepository.class)).isFalse();
        assertThat(matches(BaseJdbcRepositoryImpl.class)).isFalse();
    }
}

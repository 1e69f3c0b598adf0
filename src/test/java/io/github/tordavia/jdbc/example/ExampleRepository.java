/*
 * Repository for ExampleEntity that uses PageParam for paging. All of its methods come from
 * BaseJdbcRepository.
 */
package io.github.tordavia.jdbc.example;

import io.github.tordavia.core.support.model.PageParam;
import io.github.tordavia.jdbc.base.BaseJdbcRepository;

public interface ExampleRepository extends BaseJdbcRepository<ExampleEntity, PageParam> {
}

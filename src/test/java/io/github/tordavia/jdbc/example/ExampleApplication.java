/*
 * A runnable Spring Boot application that turns on Spring Data JDBC repositories built by
 * BaseJdbcRepositoryFactoryBean, so ExampleRepository gets the library's base implementation. main
 * saves one ExampleEntity per name argument and reads them back by id, by page and by name. It
 * then signs in and prints the tenant- and user-scoped reads, followed by a soft delete and a
 * delete by ids. The tests also start this class as their Spring Boot configuration.
 */
package io.github.tordavia.jdbc.example;

import com.querydsl.core.types.EntityPath;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.StringPath;

import io.github.tordavia.core.querydsl.DEntityPathResolver;
import io.github.tordavia.core.support.model.PageParam;
import io.github.tordavia.core.support.model.SimplePage;
import io.github.tordavia.jdbc.base.BaseJdbcRepositoryFactoryBean;
import io.github.tordavia.security.context.SecurityContextHolder;
import io.github.tordavia.security.principal.Authentication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.jdbc.repository.config.EnableJdbcRepositories;

/**
 * The library's example, a caller's part: saves one row a name given (even places in tenant 1,
 * odd ones in tenant 2; every third one by user-1), signs in user-1 of tenant 1 and prints what
 * the repository returns. H2 in memory unless --spring.datasource.url=... points at a server.
 */
@SpringBootApplication
@EnableJdbcRepositories(repositoryFactoryBeanClass = BaseJdbcRepositoryFactoryBean.class)
public class ExampleApplication {

    public static void main(String[] args) {
        // Arguments starting with -- are not names. They still reach Spring in the full args array
        // and are read there as properties.
        List<String> names = Arrays.stream(args).filter(a -> !a.startsWith("--")).toList();
        // With no names given, it prints the usage line and returns before any context is started.
        if (names.isEmpty()) {
            System.err.println("usage: ExampleApplication NAME... [--spring.datasource.url=...]");
            return;
        }
        // try-with-resources closes the context, and with it the database connections, when main
        // finishes.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            ExampleRepository repository = context.getBean(ExampleRepository.class);
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                ExampleEntity entity = new ExampleEntity();
                entity.setName(names.get(i));
                // For the names a, b, c and d, this gives a: tenant 1 and user-1, b: tenant 2 and
                // user-2, c: tenant 1 and user-2, and d: tenant 2 and user-1.
                entity.setTenantId(i % 2 == 0 ? 1L : 2L);
                entity.setUserId(i % 3 == 0 ? "user-1" : "user-2");
                ids.add(repository.save(entity).getId());
                System.out.println("saved: " + entity);
            }
            System.out.println("findById: " + repository.findById(ids.getFirst()).orElse(null));

            EntityPath<ExampleEntity> path = DEntityPathResolver.INSTANCE.createPath(ExampleEntity.class);
            StringPath name = Expressions.stringPath(path, "name");
            // The page number stays at its default of 1 and the count stays on. Only the size
            // changes.
            PageParam page = new PageParam();
            page.setSize(2);
            // Limited to the ids saved in this run and sorted by name. The total counts every
            // matching row, not just the 2 shown.
            SimplePage<ExampleEntity> first = repository.findAll(Expressions.stringPath(path, "id").in(ids), page, name.asc());
            System.out.println("page 1 of 2: total " + first.getTotal() + ", rows " + first.getList());
            System.out.println("name = " + names.getFirst() + ": " + repository.findAll(name.eq(names.getFirst())));

            // The sign-in applies to the current thread only, so it affects the scoped calls that
            // follow. For a, b, c and d, the tenant 1 read lists a and c.
            SecurityContextHolder.setAuthentication(new Authentication("user-1", 1L));
            System.out.println("tenant 1: " + repository.selectInIdsWithTenantId(ids));
            System.out.println("user-1: " + repository.selectInIdsWithUserId(ids));
            System.out.println("soft deleted: " + repository.softDelete(ids.getFirst()));
            System.out.println("deleted: " + repository.delete(ids));
        }
    }
}

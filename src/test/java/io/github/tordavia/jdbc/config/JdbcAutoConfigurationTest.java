/*
 * Starts only JdbcAutoConfiguration, with a DataSource bean, in a fresh context for each case. It
 * checks that the SQLQueryFactory's Querydsl templates follow spring.datasource.url and that a
 * SQLQueryFactory supplied by the caller replaces the auto-configured one.
 */
package io.github.tordavia.jdbc.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.SQLTemplates;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;

class JdbcAutoConfigurationTest {

    /**
     * SimpleDriverDataSource is created with no driver or URL set. It only meets the DataSource
     * dependency, and the tests open no connection.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(JdbcAutoConfiguration.class))
            .withBean(DataSource.class, SimpleDriverDataSource::new);

    /**
     * Each row gives a URL and the exact templates class expected. The H2 URL and the missing URL
     * both expect the plain SQLTemplates class.
     */
    @ParameterizedTest
    @CsvSource({
            "jdbc:mysql://localhost:3306/db, com.querydsl.sql.MySQLTemplates",
            "jdbc:postgresql://localhost:5432/db, com.querydsl.sql.PostgreSQLTemplates",
            "jdbc:oracle:thin:@localhost:1521:db, com.querydsl.sql.OracleTemplates",
            "jdbc:sqlserver://localhost:1433, com.querydsl.sql.SQLServerTemplates",
            "jdbc:h2:mem:db, com.querydsl.sql.SQLTemplates",
            ", com.querydsl.sql.SQLTemplates"})
    void templatesFollowTheDatasourceUrl(String url, Class<?> templates) {
        // A blank first CSV column arrives as null, so in that case no property is set at all.
        runner.withPropertyValues(url == null ? new String[0] : new String[]{"spring.datasource.url=" + url})
                .run(context -> assertThat(context.getBean(SQLQueryFactory.class).getConfiguration().getTemplates())
                        .isExactlyInstanceOf(templates));
    }

    @Test
    void ownQueryFactoryIsKept() {
        // Uses the default templates and a connection supplier that returns null. The factory is
        // only compared by identity and never used for a query.
        SQLQueryFactory own = new SQLQueryFactory(SQLTemplates.DEFAULT, () -> null);
        runner.withBean(SQLQueryFactory.class, () -> own)
                .run(context -> assertThat(context.getBean(SQLQueryFactory.class)).isSameAs(own));
    }
}

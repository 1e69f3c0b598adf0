/*
 * Registers a Querydsl SQLQueryFactory whose SQL dialect is chosen from the configured JDBC URL.
 * It also registers the relational event listener that passes entity lifecycle events to
 * SqlMetaUtils.
 */
package io.github.tordavia.jdbc.config;

import com.querydsl.sql.MySQLTemplates;
import com.querydsl.sql.OracleTemplates;
import com.querydsl.sql.PostgreSQLTemplates;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.SQLServerTemplates;
import com.querydsl.sql.SQLTemplates;

import io.github.tordavia.jdbc.event.listener.JdbcOverJpaEventListener;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.jdbc.DatabaseDriver;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>
 * JDBC 自动配置
 */
@Configuration(proxyBeanMethods = false)
public class JdbcAutoConfiguration {

    /**
     * Backs off when the application defines its own SQLQueryFactory.
     */
    @ConditionalOnMissingBean
    @Bean
    public SQLQueryFactory sqlQueryFactory(DataSource dataSource, @Value("${spring.datasource.url:#{null}}") String url) {
        SQLTemplates templates;
        // The #{null} default means a missing spring.datasource.url arrives here as null and falls
        // back to generic SQLTemplates.
        if (url == null) {
            templates = SQLTemplates.DEFAULT;
        } else {
            DatabaseDriver databaseDriver = DatabaseDriver.fromJdbcUrl(url);
            templates = switch (databaseDriver.getDriverClassName()) {
                case "com.mysql.cj.jdbc.Driver" -> new MySQLTemplates();
                case "org.postgresql.Driver" -> new PostgreSQLTemplates();
                case "oracle.jdbc.OracleDriver" -> new OracleTemplates();
                case "com.microsoft.sqlserver.jdbc.SQLServerDriver" -> new SQLServerTemplates();
                case null, default -> SQLTemplates.DEFAULT;
            };
        }
        return new SQLQueryFactory(new com.querydsl.sql.Configuration(templates), dataSource);
    }

    @Bean
    public JdbcOverJpaEventListener jdbcEventListener() {
        return new JdbcOverJpaEventListener<>();
    }

}

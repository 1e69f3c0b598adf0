/*
 * Plugs a custom repository factory into Spring Data JDBC so that every repository is backed by
 * BaseJdbcRepositoryImpl with an extra QueryDSL SQLQueryFactory. The factory bean collects its
 * collaborators by field injection and creates entity callbacks in afterPropertiesSet. The
 * superclass initialisation then builds the factory through doCreateRepositoryFactory. The nested
 * factory creates one JdbcAggregateTemplate per repository and passes it, with the mapped entity
 * and the injected helpers, to the base class constructor that reflection chooses.
 */
package io.github.tordavia.jdbc.base;

import com.querydsl.sql.SQLQueryFactory;

import jakarta.annotation.Nonnull;

import java.io.Serializable;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.jdbc.core.JdbcAggregateTemplate;
import org.springframework.data.jdbc.core.convert.DataAccessStrategy;
import org.springframework.data.jdbc.core.convert.JdbcConverter;
import org.springframework.data.jdbc.repository.QueryMappingConfiguration;
import org.springframework.data.jdbc.repository.support.JdbcRepositoryFactory;
import org.springframework.data.jdbc.repository.support.JdbcRepositoryFactoryBean;
import org.springframework.data.mapping.callback.EntityCallbacks;
import org.springframework.data.relational.core.dialect.Dialect;
import org.springframework.data.relational.core.mapping.RelationalMappingContext;
import org.springframework.data.relational.core.mapping.RelationalPersistentEntity;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.core.RepositoryInformation;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;

/**
 * @see org.springframework.data.jdbc.repository.support.JdbcRepositoryFactoryBean
 */
public class BaseJdbcRepositoryFactoryBean<T extends CrudRepository<S, ID>,
        S, ID extends Serializable>
        extends JdbcRepositoryFactoryBean<T, S, ID> {

    /**
     * These collaborators are filled by field injection after construction, so they can only be
     * used from afterPropertiesSet onward.
     */
    @Autowired
    private ApplicationEventPublisher publisher;
    @Autowired
    private BeanFactory beanFactory;
    @Autowired
    private RelationalMappingContext mappingContext;
    @Autowired
    private JdbcConverter converter;
    @Autowired
    private DataAccessStrategy dataAccessStrategy;
    /**
     * Fixed to EMPTY, so repositories built here get no custom query row mappers from
     * configuration.
     */
    private final QueryMappingConfiguration queryMappingConfiguration = QueryMappingConfiguration.EMPTY;
    @Autowired
    private NamedParameterJdbcOperations operations;
    /**
     * Not injected. It stays null unless afterPropertiesSet finds a BeanFactory, and the template
     * below only receives it when it is non-null.
     */
    private EntityCallbacks entityCallbacks;
    @Autowired
    private Dialect dialect;
    @Autowired
    private SQLQueryFactory queryFactory;

    public BaseJdbcRepositoryFactoryBean(Class<? extends T> repositoryInterface) {
        super(repositoryInterface);
    }

    @Override
    public void afterPropertiesSet() {

        if (beanFactory != null) {
            entityCallbacks = EntityCallbacks.create(beanFactory);
        }

        // The callbacks must exist before this call, because the superclass initialisation is what
        // invokes doCreateRepositoryFactory, and that method reads entityCallbacks.
        super.afterPropertiesSet();
    }

    @Nonnull
    protected RepositoryFactorySupport doCreateRepositoryFactory() {

        // Built from this class's own injected fields, so the QueryDSL factory travels with the
        // standard JDBC collaborators.
        BaseRepositoryFactory jdbcRepositoryFactory = new BaseRepositoryFactory(dataAccessStrategy, mappingContext,
                converter, dialect, publisher, operations, entityCallbacks, queryFactory);
        jdbcRepositoryFactory.setQueryMappingConfiguration(queryMappingConfiguration);
        jdbcRepositoryFactory.setEntityCallbacks(entityCallbacks);
        jdbcRepositoryFactory.setBeanFactory(beanFactory);

        return jdbcRepositoryFactory;
    }

    /**
     * Keeps its own references to the constructor arguments so that getTargetRepository can reach
     * them when it builds each repository instance.
     */
    private static class BaseRepositoryFactory extends JdbcRepositoryFactory {

        private final NamedParameterJdbcOperations operations;
        private final ApplicationEventPublisher publisher;
        private final RelationalMappingContext context;
        private final JdbcConverter converter;
        private final DataAccessStrategy accessStrategy;
        private final EntityCallbacks entityCallbacks;
        private final SQLQueryFactory queryFactory;

        public BaseRepositoryFactory(DataAccessStrategy dataAccessStrategy, RelationalMappingContext context,
                                     JdbcConverter converter, Dialect dialect, ApplicationEventPublisher publisher,
                                     NamedParameterJdbcOperations operations, EntityCallbacks entityCallbacks, SQLQueryFactory queryFactory) {
            super(dataAccessStrategy, context, converter, dialect, publisher, operations);

            this.operations = operations;
            this.publisher = publisher;
            this.context = context;
            this.converter = converter;
            this.accessStrategy = dataAccessStrategy;
            this.entityCallbacks = entityCallbacks;
            this.queryFactory = queryFactory;
        }

        @Nonnull
        @Override
        protected Object getTargetRepository(@Nonnull RepositoryInformation repositoryInformation) {

            // A new template for each repository, given callbacks only when they were created.
            JdbcAggregateTemplate template = new JdbcAggregateTemplate(publisher, context, converter, accessStrategy);
            if (entityCallbacks != null) {
                template.setEntityCallbacks(entityCallbacks);
            }

            // Throws if the repository's domain type is not a mapped entity, so an unmapped type
            // fails repository creation here instead of at the first query.
            RelationalPersistentEntity<?> persistentEntity = context.getRequiredPersistentEntity(repositoryInformation.getDomainType());
            // Reflection picks the base class constructor whose parameters accept these five
            // arguments in this order, so BaseJdbcRepositoryImpl must declare a matching
            // constructor.
            return getTargetRepositoryViaReflection(repositoryInformation, template, persistentEntity, converter, operations, queryFactory
            );
        }

        @Nonnull
        @Override
        protected Class<?> getRepositoryBaseClass(@Nonnull RepositoryMetadata metadata) {

            // Every repository gets this implementation, so it must stay consistent with the
            // argument list passed in getTargetRepository.
            return BaseJdbcRepositoryImpl.class;
        }

    }

}

create table if not exists example_entity (
    id varchar(36) not null primary key,
    name varchar(255),
    tenant_id bigint,
    user_id varchar(36),
    deleted int default 0 not null
);

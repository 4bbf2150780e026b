-- The data source oms and its table metadata_mapping: entity and field names mapped to tables and columns.
create database if not exists oms;
create table if not exists oms.metadata_mapping (
    data_source varchar(64) not null,
    entity_name varchar(64) not null,
    field_name  varchar(64) not null,
    table_name  varchar(64) not null,
    column_name varchar(64) not null,
    field_type  varchar(64) not null
);

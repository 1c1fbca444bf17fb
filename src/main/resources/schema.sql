create table if not exists unit_dictionary (
    UID_ bigint not null auto_increment primary key,
    corp_no_ varchar(10) not null,
    unit_ varchar(20) not null,
    decimal_reserve_ int not null default 0,
    enable_ tinyint(1) not null default 0,
    remark_ varchar(255) not null default '',
    unique key uk_unit_dictionary (corp_no_, unit_)
);

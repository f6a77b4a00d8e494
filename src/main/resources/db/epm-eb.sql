-- Tables of the product. Entities saved through the ORM keep the convention: table t_<entity>,
-- column f<field>; a comment on a table or column names the entity or field where it departs.

create table if not exists t_eb_updaterecord (
    fid bigint primary key,
    fsign varchar(200) not null,
    fdesc varchar(500),
    fversion varchar(50),
    fupdated char(1) default '0',
    fcreatetime timestamp
);

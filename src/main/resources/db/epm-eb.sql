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

-- Central relations: ranges, schemes, relation lines and their snapshots.
create table if not exists t_eb_dimension (
    fid bigint primary key,
    fnumber varchar(50) not null,
    fmodelid bigint not null default 0
);

create table if not exists t_eb_centraldimsetting (
    fid bigint primary key,
    fdimension bigint not null default 0,
    fdimensionview bigint not null default 0
);

create table if not exists t_eb_centralrelrange (
    fid bigint primary key,
    fmodel bigint not null default 0,
    fcentraldim bigint not null default 0,
    fdimview bigint not null default 0
);

create table if not exists t_eb_centralrelscheme (
    fid bigint primary key,
    fcentralrange bigint not null default 0
);

create table if not exists t_eb_approvalrelation (
    fid bigint primary key,
    fcentralschema bigint not null default 0,
    fbudgetorgview bigint not null default 0
);

create table if not exists t_eb_centralrelation (
    fid bigint primary key,
    fmeminfojson clob
);

create table if not exists t_eb_centralrelation_shot (
    fid bigint primary key,
    fshothashcode int not null default 0,
    fmeminfojson clob,
    fschemeid bigint not null default 0,
    fentityid bigint not null default 0,
    fentryseq int not null default 0
);

create table if not exists t_eb_centralrelshotrel (
    fid bigint primary key,
    fshothashcode int not null default 0
);

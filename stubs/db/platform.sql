-- Stand-in for the platform's own tables: the id sequence, users and organisations, apps, permissions; at the end,
-- the stand-in for the EPM basic services' own table.

create sequence if not exists seq_global_id start with 1000000;

create table if not exists t_bos_user (
    fid bigint primary key,
    fnumber varchar(50) not null,
    fname varchar(200),
    fenable char(1) default '1'
);

-- Permission items (perm_permitem): the rights that function permissions are granted on.
create table if not exists t_perm_permitem (
    fid varchar(36) primary key,
    fnumber varchar(100),
    fname varchar(200)
);

-- Apps (bizapp): the app id that permissions are granted within.
create table if not exists t_meta_bizapp (
    fid varchar(36) primary key,
    fnumber varchar(50) not null,
    fname varchar(200)
);

-- Users' granted permissions: a permission item on a form (fentitytypeid) of an app, within a data scope
-- (fdimtype, fdimid: e.g. a model of epm_model).
create table if not exists t_perm_userpermdetail (
    fentryid varchar(36) primary key,
    fid varchar(36),
    fseq int,
    fcontrolmode varchar(10),
    fpermitemid varchar(36),
    fentitytypeid varchar(100),
    fbizappid varchar(36),
    fsource varchar(10),
    fbizroleid bigint,
    fuserid bigint,
    fdimtype varchar(100),
    fdimid bigint,
    fisincludesub char(1) default '0'
);

-- Stand-in for the EPM basic services: the data sources of each app (DatasourceHelper).
create table if not exists t_epbs_datasource (
    fid bigint primary key,
    fappnum varchar(50) not null,
    fnumber varchar(100) not null,
    fname varchar(200),
    ftype varchar(50),
    furl varchar(500)
);

-- Stand-in for an OLAP server's storage. A cube cell: its members as "Dimension=Member" pairs sorted by dimension
-- and joined by ';', a measure and a value. The members a cube was given, with their parents, make a parent read
-- as the sum of the cells below it.
create table if not exists t_olap_cell (
    fcube varchar(100) not null,
    fmembers varchar(2000) not null,
    fmeasure varchar(100) not null,
    fvalue decimal(30, 10),
    primary key (fcube, fmembers, fmeasure)
);
create table if not exists t_olap_member (
    fcube varchar(100) not null,
    fdimension varchar(100) not null,
    fmember varchar(100) not null,
    fparent varchar(100),
    primary key (fcube, fdimension, fmember)
);

-- Organisations (bos_org): whether one is enabled, its functions (administrative, business, cost
-- centre) and the company it belongs to (empty: the org is one).
create table if not exists t_bos_org (fid bigint primary key, fnumber varchar(50) not null, fname varchar(200),
    fenable char(1) default '1', fadminorg char(1) default '0', fbusinessorg char(1) default '0',
    fcostcenter char(1) default '0', fcompany bigint);

-- Stand-in for the data-management app: the data-integration tasks submitted to it, their parameters as JSON.
create table if not exists t_epdm_ditask (
    fid bigint primary key,
    fparams varchar(4000),
    fcreatetime timestamp
);

-- Permissions as entities (perm_userperm with its grants in entryentity), grants to roles and the
-- roles given to users within a data scope, and the entity types (forms) that grants name.
create table if not exists t_perm_userperm (
    fid varchar(36) primary key
);
comment on table t_perm_userpermdetail is 'perm_userperm.entryentity';
comment on column t_perm_userpermdetail.fbizappid is 'bizapp';
comment on column t_perm_userpermdetail.fuserid is 'userfield';
comment on column t_perm_userpermdetail.fdimid is 'dim_id';
comment on column t_perm_userpermdetail.fdimtype is 'dim_type';
comment on column t_perm_userpermdetail.fisincludesub is 'includesub';
comment on column t_perm_userpermdetail.fentitytypeid is 'entitytype->bos_entityobject';
comment on column t_perm_userpermdetail.fpermitemid is 'permitem->perm_permitem';
create table if not exists t_perm_rolepermdetial (
    fentryid varchar(36) primary key,
    fid varchar(36),
    fseq int,
    fcontrolmode varchar(10),
    fpermitemid varchar(36),
    finheritmode varchar(10),
    fentitytypeid varchar(100),
    fbizappid varchar(36),
    froleid varchar(36)
);
create table if not exists t_perm_userrole (
    fid varchar(36) primary key,
    fuserid bigint,
    froleid varchar(36),
    fdimtype varchar(100),
    fdimid bigint
);
-- The forms, as entity types (bos_entityobject) and form metadata (bos_formmeta): number, name and the app each
-- belongs to (fbizappid: a row of t_meta_bizapp).
create table if not exists t_bos_entityobject (
    fid varchar(100) primary key,
    fnumber varchar(100),
    fname varchar(200),
    fbizappid varchar(36)
);
comment on table t_bos_entityobject is 'bos_entityobject,bos_formmeta';

-- Users' departments and positions (bos_user.entryentity); the code rules' counters: the last number
-- given per bill entity, its prefix and digits.
create table if not exists t_bos_userentry (fentryid bigint primary key, fid bigint, fseq int, fdpt bigint,
    fposition varchar(200));
comment on table t_bos_userentry is 'bos_user.entryentity';
comment on column t_bos_userentry.fdpt is '->bos_org';
create table if not exists t_bas_coderule (fentity varchar(100) primary key, fprefix varchar(50) default '',
    fdigits int default 6, flastno bigint default 0);

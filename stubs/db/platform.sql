-- Stand-in for the platform's own tables: the id sequence, users and organisations.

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

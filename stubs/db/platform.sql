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

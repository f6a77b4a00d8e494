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

-- Models (epm_model), their dimensions and the member tree of each dimension. A dimension names its member
-- entity (membermodel) and table (membertable); member tables keep the model and dimension in fmodelid and
-- fdimensionid, as the code's own SQL reads them.
create table if not exists t_eb_model (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshownumber varchar(100), freporttype varchar(10), fcreatorid bigint);
comment on table t_eb_model is 'epm_model';

create table if not exists t_eb_dimension (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshortnumber varchar(50), fmodelid bigint, fmembermodel varchar(100), fmembertable varchar(100),
    fissysdimension char(1) default '0', ffieldmapped varchar(50), fdseq int, fversion bigint default 0);
comment on table t_eb_dimension is 'epm_dimension';
comment on column t_eb_dimension.fmodelid is 'model->epm_model';

create table if not exists t_epm_entitymembertree (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshownumber varchar(100), fmodelid bigint, fdimensionid bigint, fparentid bigint, flevel int, fisleaf char(1) default '1',
    flongnumber varchar(1000), fdseq int, fdatatype varchar(10), fstatus char(1), fenable char(1) default '1',
    fmembersource varchar(10), fstoragetype varchar(10), faggoprt varchar(10), fcreator bigint, fcreatetime timestamp,
    fmodifier bigint, fmodifytime timestamp, forg bigint default 0);
comment on column t_epm_entitymembertree.fmodelid is 'model->epm_model';
comment on column t_epm_entitymembertree.fdimensionid is 'dimension->epm_dimension';
comment on column t_epm_entitymembertree.fparentid is 'parent->epm_entitymembertree';
create table if not exists t_epm_accountmembertree (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshownumber varchar(100), fmodelid bigint, fdimensionid bigint, fparentid bigint, flevel int, fisleaf char(1) default '1',
    flongnumber varchar(1000), fdseq int, fdatatype varchar(10), fstatus char(1), fenable char(1) default '1',
    fmembersource varchar(10), fstoragetype varchar(10), faggoprt varchar(10), fcreator bigint, fcreatetime timestamp,
    fmodifier bigint, fmodifytime timestamp, fdatasetid bigint);
comment on column t_epm_accountmembertree.fmodelid is 'model->epm_model';
comment on column t_epm_accountmembertree.fdimensionid is 'dimension->epm_dimension';
comment on column t_epm_accountmembertree.fparentid is 'parent->epm_accountmembertree';
comment on column t_epm_accountmembertree.fdatasetid is 'dataset->eb_dataset';
create table if not exists t_epm_periodmembertree (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshownumber varchar(100), fmodelid bigint, fdimensionid bigint, fparentid bigint, flevel int, fisleaf char(1) default '1',
    flongnumber varchar(1000), fdseq int, fdatatype varchar(10), fstatus char(1), fenable char(1) default '1',
    fmembersource varchar(10), fstoragetype varchar(10), faggoprt varchar(10), fcreator bigint, fcreatetime timestamp,
    fmodifier bigint, fmodifytime timestamp);
comment on column t_epm_periodmembertree.fmodelid is 'model->epm_model';
comment on column t_epm_periodmembertree.fdimensionid is 'dimension->epm_dimension';
comment on column t_epm_periodmembertree.fparentid is 'parent->epm_periodmembertree';
create table if not exists t_epm_budgetperiodmembertree (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshownumber varchar(100), fmodelid bigint, fdimensionid bigint, fparentid bigint, flevel int, fisleaf char(1) default '1',
    flongnumber varchar(1000), fdseq int, fdatatype varchar(10), fstatus char(1), fenable char(1) default '1',
    fmembersource varchar(10), fstoragetype varchar(10), faggoprt varchar(10), fcreator bigint, fcreatetime timestamp,
    fmodifier bigint, fmodifytime timestamp);
comment on column t_epm_budgetperiodmembertree.fmodelid is 'model->epm_model';
comment on column t_epm_budgetperiodmembertree.fdimensionid is 'dimension->epm_dimension';
comment on column t_epm_budgetperiodmembertree.fparentid is 'parent->epm_budgetperiodmembertree';
create table if not exists t_epm_yearmembertree (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshownumber varchar(100), fmodelid bigint, fdimensionid bigint, fparentid bigint, flevel int, fisleaf char(1) default '1',
    flongnumber varchar(1000), fdseq int, fdatatype varchar(10), fstatus char(1), fenable char(1) default '1',
    fmembersource varchar(10), fstoragetype varchar(10), faggoprt varchar(10), fcreator bigint, fcreatetime timestamp,
    fmodifier bigint, fmodifytime timestamp);
comment on column t_epm_yearmembertree.fmodelid is 'model->epm_model';
comment on column t_epm_yearmembertree.fdimensionid is 'dimension->epm_dimension';
comment on column t_epm_yearmembertree.fparentid is 'parent->epm_yearmembertree';
create table if not exists t_epm_versionmembertree (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshownumber varchar(100), fmodelid bigint, fdimensionid bigint, fparentid bigint, flevel int, fisleaf char(1) default '1',
    flongnumber varchar(1000), fdseq int, fdatatype varchar(10), fstatus char(1), fenable char(1) default '1',
    fmembersource varchar(10), fstoragetype varchar(10), faggoprt varchar(10), fcreator bigint, fcreatetime timestamp,
    fmodifier bigint, fmodifytime timestamp);
comment on column t_epm_versionmembertree.fmodelid is 'model->epm_model';
comment on column t_epm_versionmembertree.fdimensionid is 'dimension->epm_dimension';
comment on column t_epm_versionmembertree.fparentid is 'parent->epm_versionmembertree';
create table if not exists t_epm_datatypemembertree (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshownumber varchar(100), fmodelid bigint, fdimensionid bigint, fparentid bigint, flevel int, fisleaf char(1) default '1',
    flongnumber varchar(1000), fdseq int, fdatatype varchar(10), fstatus char(1), fenable char(1) default '1',
    fmembersource varchar(10), fstoragetype varchar(10), faggoprt varchar(10), fcreator bigint, fcreatetime timestamp,
    fmodifier bigint, fmodifytime timestamp);
comment on column t_epm_datatypemembertree.fmodelid is 'model->epm_model';
comment on column t_epm_datatypemembertree.fdimensionid is 'dimension->epm_dimension';
comment on column t_epm_datatypemembertree.fparentid is 'parent->epm_datatypemembertree';
create table if not exists t_epm_audittrailmembertree (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshownumber varchar(100), fmodelid bigint, fdimensionid bigint, fparentid bigint, flevel int, fisleaf char(1) default '1',
    flongnumber varchar(1000), fdseq int, fdatatype varchar(10), fstatus char(1), fenable char(1) default '1',
    fmembersource varchar(10), fstoragetype varchar(10), faggoprt varchar(10), fcreator bigint, fcreatetime timestamp,
    fmodifier bigint, fmodifytime timestamp);
comment on column t_epm_audittrailmembertree.fmodelid is 'model->epm_model';
comment on column t_epm_audittrailmembertree.fdimensionid is 'dimension->epm_dimension';
comment on column t_epm_audittrailmembertree.fparentid is 'parent->epm_audittrailmembertree';
create table if not exists t_epm_changetypemembertree (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshownumber varchar(100), fmodelid bigint, fdimensionid bigint, fparentid bigint, flevel int, fisleaf char(1) default '1',
    flongnumber varchar(1000), fdseq int, fdatatype varchar(10), fstatus char(1), fenable char(1) default '1',
    fmembersource varchar(10), fstoragetype varchar(10), faggoprt varchar(10), fcreator bigint, fcreatetime timestamp,
    fmodifier bigint, fmodifytime timestamp);
comment on column t_epm_changetypemembertree.fmodelid is 'model->epm_model';
comment on column t_epm_changetypemembertree.fdimensionid is 'dimension->epm_dimension';
comment on column t_epm_changetypemembertree.fparentid is 'parent->epm_changetypemembertree';
create table if not exists t_epm_currencymembertree (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshownumber varchar(100), fmodelid bigint, fdimensionid bigint, fparentid bigint, flevel int, fisleaf char(1) default '1',
    flongnumber varchar(1000), fdseq int, fdatatype varchar(10), fstatus char(1), fenable char(1) default '1',
    fmembersource varchar(10), fstoragetype varchar(10), faggoprt varchar(10), fcreator bigint, fcreatetime timestamp,
    fmodifier bigint, fmodifytime timestamp);
comment on column t_epm_currencymembertree.fmodelid is 'model->epm_model';
comment on column t_epm_currencymembertree.fdimensionid is 'dimension->epm_dimension';
comment on column t_epm_currencymembertree.fparentid is 'parent->epm_currencymembertree';
create table if not exists t_epm_metricmembertree (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshownumber varchar(100), fmodelid bigint, fdimensionid bigint, fparentid bigint, flevel int, fisleaf char(1) default '1',
    flongnumber varchar(1000), fdseq int, fdatatype varchar(10), fstatus char(1), fenable char(1) default '1',
    fmembersource varchar(10), fstoragetype varchar(10), faggoprt varchar(10), fcreator bigint, fcreatetime timestamp,
    fmodifier bigint, fmodifytime timestamp);
comment on column t_epm_metricmembertree.fmodelid is 'model->epm_model';
comment on column t_epm_metricmembertree.fdimensionid is 'dimension->epm_dimension';
comment on column t_epm_metricmembertree.fparentid is 'parent->epm_metricmembertree';
create table if not exists t_epm_icmembertree (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshownumber varchar(100), fmodelid bigint, fdimensionid bigint, fparentid bigint, flevel int, fisleaf char(1) default '1',
    flongnumber varchar(1000), fdseq int, fdatatype varchar(10), fstatus char(1), fenable char(1) default '1',
    fmembersource varchar(10), fstoragetype varchar(10), faggoprt varchar(10), fcreator bigint, fcreatetime timestamp,
    fmodifier bigint, fmodifytime timestamp);
comment on column t_epm_icmembertree.fmodelid is 'model->epm_model';
comment on column t_epm_icmembertree.fdimensionid is 'dimension->epm_dimension';
comment on column t_epm_icmembertree.fparentid is 'parent->epm_icmembertree';
create table if not exists t_epm_scenariomembertree (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshownumber varchar(100), fmodelid bigint, fdimensionid bigint, fparentid bigint, flevel int, fisleaf char(1) default '1',
    flongnumber varchar(1000), fdseq int, fdatatype varchar(10), fstatus char(1), fenable char(1) default '1',
    fmembersource varchar(10), fstoragetype varchar(10), faggoprt varchar(10), fcreator bigint, fcreatetime timestamp,
    fmodifier bigint, fmodifytime timestamp);
comment on column t_epm_scenariomembertree.fmodelid is 'model->epm_model';
comment on column t_epm_scenariomembertree.fdimensionid is 'dimension->epm_dimension';
comment on column t_epm_scenariomembertree.fparentid is 'parent->epm_scenariomembertree';
create table if not exists t_epm_userdefinedmembertree (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fshownumber varchar(100), fmodelid bigint, fdimensionid bigint, fparentid bigint, flevel int, fisleaf char(1) default '1',
    flongnumber varchar(1000), fdseq int, fdatatype varchar(10), fstatus char(1), fenable char(1) default '1',
    fmembersource varchar(10), fstoragetype varchar(10), faggoprt varchar(10), fcreator bigint, fcreatetime timestamp,
    fmodifier bigint, fmodifytime timestamp);
comment on column t_epm_userdefinedmembertree.fmodelid is 'model->epm_model';
comment on column t_epm_userdefinedmembertree.fdimensionid is 'dimension->epm_dimension';
comment on column t_epm_userdefinedmembertree.fparentid is 'parent->epm_userdefinedmembertree';

-- Views of a dimension and their members (fmemberid: the member of the dimension's tree).
create table if not exists t_eb_dimensionview (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fmodel bigint, fdimension bigint);
comment on column t_eb_dimensionview.fmodel is '->epm_model';
comment on column t_eb_dimensionview.fdimension is '->epm_dimension';

create table if not exists t_eb_viewmember (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fmodelid bigint, fdimensionid bigint, fviewid bigint, fmemberid bigint, fparentid bigint, flevel int,
    fisleaf char(1) default '1', flongnumber varchar(1000), fdseq int);
comment on column t_eb_viewmember.fmodelid is 'model->epm_model';
comment on column t_eb_viewmember.fdimensionid is 'dimension->epm_dimension';
comment on column t_eb_viewmember.fviewid is 'view->eb_dimensionview';
comment on column t_eb_viewmember.fparentid is 'parent->eb_viewmember';

-- Business models (the view each dimension is read in; several rows of a dimension make a view group,
-- the first is its default view) and datasets (their dimensions).
create table if not exists t_eb_businessmodel (fid bigint primary key, fnumber varchar(100), fname varchar(200), fmodel bigint);
comment on column t_eb_businessmodel.fmodel is '->epm_model';
create table if not exists t_eb_businessmodelview (fentryid bigint primary key, fid bigint, fseq int, fdimension bigint, fview bigint);
comment on table t_eb_businessmodelview is 'eb_businessmodel.entryentity';
comment on column t_eb_businessmodelview.fdimension is '->epm_dimension';
comment on column t_eb_businessmodelview.fview is '->eb_dimensionview';

create table if not exists t_eb_dataset (fid bigint primary key, fnumber varchar(100), fname varchar(200), fmodel bigint,
    fbusinessmodel bigint);
comment on column t_eb_dataset.fmodel is '->epm_model';
comment on column t_eb_dataset.fbusinessmodel is '->eb_businessmodel';
create table if not exists t_eb_datasetdim (fentryid bigint primary key, fid bigint, fseq int, fdimension bigint);
comment on table t_eb_datasetdim is 'eb_dataset.entryentity';
comment on column t_eb_datasetdim.fdimension is '->epm_dimension';

-- Central relations: ranges, schemes, relation lines and their snapshots.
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

-- Report templates (eb_reporttemplate) and cross-checks (eb_examine): a check compares its left formula
-- with its right one by its operator (=, <>, >, >=, <, <=).
create table if not exists t_eb_reporttemplate (fid bigint primary key, fnumber varchar(100), fname varchar(200), fmodel bigint);
comment on column t_eb_reporttemplate.fmodel is '->epm_model';
create table if not exists t_eb_examine (fid bigint primary key, fnumber varchar(100), fname varchar(200), fmodel bigint,
    fleftformula varchar(2000), foperator varchar(10), frightformula varchar(2000));
comment on column t_eb_examine.fmodel is '->epm_model';

-- Dimension relation schemes (epm_dimensionrelation): their dimensions in order, an entry bound
-- to a custom property keeping property values instead of members; the relation rows of a scheme, column
-- fdimension<seq> holding the member (or property value) id of the entry of that seq; custom properties of a
-- dimension and their values; the objects a group distributed (eb_erpmappingrelation).
create table if not exists t_epm_dimensionrelation (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fmodel bigint, fenable char(1) default '1');
comment on column t_epm_dimensionrelation.fmodel is '->epm_model';
create table if not exists t_epm_dimensionrelationentry (fentryid bigint primary key, fid bigint, fseq int,
    fdimension bigint, fdimproperty bigint default 0);
comment on table t_epm_dimensionrelationentry is 'epm_dimensionrelation.entryentity';
comment on column t_epm_dimensionrelationentry.fdimension is 'dimension_id';
comment on column t_epm_dimensionrelationentry.fdimproperty is 'dimproperty_id';
create table if not exists t_eb_dimmemberrelation (fmodel bigint, frelationid bigint, fdimension1 bigint, fdimension2 bigint,
    fdimension3 bigint, fdimension4 bigint, fdimension5 bigint, fdimension6 bigint);
create table if not exists t_eb_customproperty (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fmodel bigint, fdimension bigint);
comment on column t_eb_customproperty.fmodel is '->epm_model';
comment on column t_eb_customproperty.fdimension is '->epm_dimension';
create table if not exists t_eb_custompropertyvalue (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fproperty bigint, fsource varchar(10), fcreater bigint, fmodifier bigint, fcreatedate timestamp, fmodifydate timestamp,
    fdseq int);
comment on column t_eb_custompropertyvalue.fproperty is '->eb_customproperty';
create table if not exists t_eb_erpmappingrelation (fid bigint primary key, fmodel bigint, fentitynumber varchar(100),
    fnumber varchar(100));
-- Member permissions. A main record per user, model, business model (0: none), group (1 data,
-- 2 management) and dimension set (short numbers in the model's order); a detail row per member combination
-- (member ids in that order, each followed by ',') and type (1 read, 2 write, 3 manager, 4 give).
create table if not exists t_eb_membpermmain (fid bigint primary key, fmodelid bigint, fbizctrlrangeid bigint default 0,
    fuid bigint, fpermgroup varchar(10), fdimnums varchar(200));
create table if not exists t_eb_membpermdetail (fentryid bigint primary key, fid bigint, fmemberids varchar(1000),
    fpermtype varchar(10));
-- The version of a user's records per model, dimension set and business model.
create table if not exists t_eb_membpermver (fmodelid bigint, fuid bigint, fdimnums varchar(200), fbizctrlrangeid bigint,
    fversion bigint, primary key (fmodelid, fuid, fdimnums, fbizctrlrangeid));
-- Dimensions under permission control: one dimension, or a combined-control group (numbers joined by ',').
create table if not exists t_eb_permctrldim (fid bigint primary key, fmodelid bigint, fbizmodelid bigint default 0,
    fdimnums varchar(500));
-- The managers of each model.
create table if not exists t_eb_modelmanager (fid bigint primary key, fmodelid bigint, fuserid bigint);

-- Version copy runs (eb_versioncopyrecord; businessmodel holds the list of the run's business model
-- ids) and the page each run copies (eb_copyrecord_entity); data locks (eb_datalock: the locked cells' members,
-- "Dimension=Member" pairs joined by ';'); parameters of a model, or of the system for model 0 (eb_param); the
-- defaults of the version copy form's fields (eb_executeversioncopy).
create table if not exists t_eb_versioncopyrecord (fid bigint primary key, fmodel bigint, fstatus varchar(10),
    fmsg varchar(2000), fschemenum varchar(100), fschemename varchar(200), fbusinessmodel java_object,
    fschemetype varchar(10), fsrcversion bigint, ftarversion bigint, fcreator bigint, fcreatetime timestamp,
    flasttime timestamp);
create table if not exists t_eb_copyrecord_entity (fid bigint primary key, frecordid bigint, fmodel bigint,
    fbusinessmodel bigint, fdataset bigint, fpagedim varchar(100), fpagemembers varchar, fcreatedate timestamp,
    ffailmsg varchar(2000));
create table if not exists t_eb_datalock (fid bigint primary key, fmodel bigint, fmembers varchar(2000));
create table if not exists t_eb_param (fid bigint primary key, fmodel bigint, fnumber varchar(100), fvalue varchar(2000));
create table if not exists t_eb_executeversioncopy (fid bigint primary key, fopenfilteragg boolean default true);

-- Budget control. Registrations of business bills (eb_bgregister): the model and business model,
-- the bill's org, business-date and amount fields, the entry its rows come from, the operations that take budget;
-- per dimension the bill field (a member number, a referred row's number, or a date's period) or a fixed member.
create table if not exists t_eb_bgregister (fid bigint primary key, fbillentity varchar(100), fmodel bigint,
    fbizmodel bigint default 0, forgfield varchar(100), fdatefield varchar(100), famountfield varchar(100),
    fbillentry varchar(100), foperations varchar(200));
create table if not exists t_eb_bgregisterdim (fentryid bigint primary key, fid bigint, fseq int, fdimension varchar(100),
    ffield varchar(100), fmember varchar(100));
comment on table t_eb_bgregisterdim is 'eb_bgregister.entryentity';
-- Control settings per model, business model and org (an Entity member number; empty for every org): the period
-- type (BgControlSettingTypeEnum number), going past the balance allowed, the org's subtree pooled (centralized),
-- adjustment bills checked.
create table if not exists t_eb_bgcontrolsetting (fid bigint primary key, fmodel bigint, fbizmodel bigint default 0,
    forg varchar(100), fcontroltype varchar(10), fcanbeyond char(1) default '0', fcentralized char(1) default '0',
    fadjustcheck char(1) default '0');
-- Control-manager flags per bill entity and org (bos_org id; 0 for every org).
create table if not exists t_eb_bgcontparam (fid bigint primary key, fentitynumber varchar(100), forg bigint default 0,
    fcontrol char(1) default '0', fshowbalance char(1) default '0', fcheckmemperm char(1) default '0',
    fshowbeyondmsg char(1) default '0');
-- Control parameters of adjustment bills per model and bill type.
create table if not exists t_eb_controlparamset (fid bigint primary key, fmodel bigint, fbilltype varchar(10),
    fparam varchar(100), fvalue varchar(100));
-- Control records of the EB models; a business model's are in t_eb_cr<business model id>, with the same columns
-- and one column per user-defined dimension (its dimension's fieldmapped). Member columns hold member ids.
create table if not exists t_eb_bgcontrolrecord (fid bigint primary key, fmodelid bigint default 0 not null,
    fentitynumber varchar(80) default ' ' not null, fbizid varchar(80) default ' ' not null,
    fbiznumber varchar(80) default ' ' not null, foperation varchar(80) default ' ' not null,
    freqorgunitid bigint default 0 not null, forgunitid bigint default 0 not null, freqaccountid bigint default 0 not null,
    faccountid bigint default 0 not null, fbgperiodid bigint default 0 not null, fcurrencyid bigint default 0 not null,
    fversionid bigint default 0 not null, fatid bigint default 0 not null, fctid bigint default 0 not null,
    fdtid bigint default 0 not null, fmetricid bigint default 0 not null, famount decimal(19,6) default 0 not null,
    fcreatetime timestamp, fcreatorid bigint default 0 not null, fruleid bigint default 0 not null,
    frefbizid varchar(80) default ' ' not null, fentryid varchar(50) default ' ' not null,
    frequestid varchar(80) default ' ' not null, fstatus char(1) default '1' not null);

-- The control dimensions of a budget model (eb_bgmcontroldimension): the business model that
-- keeps its control records (fbasedatafield) and the dimensions controlled; the index of the control-record
-- tables; the control rules of the models.
create table if not exists t_eb_bgmcontroldimension (fid bigint primary key, fmodel bigint, fbasedatafield bigint default 0);
create table if not exists t_eb_bgmcontroldimentry (fentryid bigint primary key, fid bigint, fseq int, fdimension bigint);
comment on table t_eb_bgmcontroldimentry is 'eb_bgmcontroldimension.entryentity';
create table if not exists t_eb_bgcontrolindex (fid bigint primary key, fmodel bigint, ftable varchar(100));
create table if not exists t_eb_controlrule (fid bigint primary key, fmodel bigint, fnumber varchar(50), fname varchar(200));

-- Copies of member permission records removed as duplicates (DelRepMemberPermService), as they were.
create table if not exists t_eb_membpermmain_bak (fid bigint primary key, fmodelid bigint, fbizctrlrangeid bigint default 0,
    fuid bigint, fpermgroup varchar(10), fdimnums varchar(200));
create table if not exists t_eb_membpermdetail_bak (fentryid bigint primary key, fid bigint, fmemberids varchar(1000),
    fpermtype varchar(10));

-- Adjustment bills. One table holds the bills of every kind (the table comment names the entities):
-- adjust (billtype 1) and transfer (2) bills of EB models (eb_adjustbill, eb_adjpstbill) and of other models
-- (bgm_adjustbill, bgm_adjpstbill). Status: A save, B submit, C pass (AdjustBillStateEnum); E from external adjustments.
create table if not exists t_eb_adjustbill (fid bigint primary key, fbillnumber varchar(100), fbillstatus varchar(10),
    fbilltype varchar(10), fapplier bigint, fapplydate timestamp, fadjustreason varchar(2000), fdepartment bigint,
    fcompany bigint, fposition varchar(200), fhandler bigint, fmodel bigint, fbizmodel bigint, fdataset bigint,
    fyear bigint, fdatatype bigint, fchangetype bigint, fversion bigint, fcurrency bigint);
comment on table t_eb_adjustbill is 'eb_adjustbill,eb_adjpstbill,bgm_adjustbill,bgm_adjpstbill';
comment on column t_eb_adjustbill.fbillnumber is 'billno';
comment on column t_eb_adjustbill.fapplier is '->bos_user';
comment on column t_eb_adjustbill.fhandler is '->bos_user';
comment on column t_eb_adjustbill.fdepartment is '->bos_org';
comment on column t_eb_adjustbill.fcompany is '->bos_org';
comment on column t_eb_adjustbill.fmodel is '->epm_model';
comment on column t_eb_adjustbill.fbizmodel is '->eb_businessmodel';
comment on column t_eb_adjustbill.fdataset is '->eb_dataset';
comment on column t_eb_adjustbill.fyear is '->epm_yearmembertree';
comment on column t_eb_adjustbill.fdatatype is '->epm_datatypemembertree';
comment on column t_eb_adjustbill.fchangetype is '->epm_changetypemembertree';
comment on column t_eb_adjustbill.fversion is '->epm_versionmembertree';
comment on column t_eb_adjustbill.fcurrency is '->epm_currencymembertree';
-- The rows (adjdetailentity): members, the group of a transfer bill, the budget before, the adjustment, the final
-- budget, the amount a submitted bill occupies (submitvalue), the row's balance and whether it goes past it.
create table if not exists t_eb_adjustbillentry (fentryid bigint primary key, fid bigint, fseq int, fentity bigint,
    faccount bigint, fperiod bigint, fbudgetperiod bigint, fmetric bigint, finternalcompany bigint, fcustomdim1 bigint,
    fcustomdim2 bigint, fcustomdim3 bigint, fcustomdim4 bigint, fcustomdim5 bigint, fcustomdim6 bigint,
    fgroupnum varchar(50), fordersign varchar(100), fbudgetdata decimal(23,10), fadjustdata decimal(23,10),
    ffinaldata decimal(23,10), fsubmitvalue decimal(23,10), flimitbalance decimal(23,10), fbeyond char(1) default '0',
    fbailorg bigint);
comment on table t_eb_adjustbillentry is 'eb_adjustbill.adjdetailentity,eb_adjpstbill.adjdetailentity,bgm_adjustbill.adjdetailentity,bgm_adjpstbill.adjdetailentity';
comment on column t_eb_adjustbillentry.fentity is '->epm_entitymembertree';
comment on column t_eb_adjustbillentry.faccount is '->epm_accountmembertree';
comment on column t_eb_adjustbillentry.fperiod is '->epm_periodmembertree';
comment on column t_eb_adjustbillentry.fbudgetperiod is '->epm_budgetperiodmembertree';
comment on column t_eb_adjustbillentry.fmetric is '->epm_metricmembertree';
comment on column t_eb_adjustbillentry.finternalcompany is '->epm_icmembertree';
comment on column t_eb_adjustbillentry.fcustomdim1 is '->epm_userdefinedmembertree';
comment on column t_eb_adjustbillentry.fcustomdim2 is '->epm_userdefinedmembertree';
comment on column t_eb_adjustbillentry.fcustomdim3 is '->epm_userdefinedmembertree';
comment on column t_eb_adjustbillentry.fcustomdim4 is '->epm_userdefinedmembertree';
comment on column t_eb_adjustbillentry.fcustomdim5 is '->epm_userdefinedmembertree';
comment on column t_eb_adjustbillentry.fcustomdim6 is '->epm_userdefinedmembertree';
comment on column t_eb_adjustbillentry.fbailorg is '->bos_org';
-- The periods (multperiod, EB) and budget periods (budgetperiods, other models) of a bill: multi-valued fields.
create table if not exists t_eb_adjustbillperiod (fentryid bigint primary key, fid bigint, fseq int, fbasedataid bigint);
comment on table t_eb_adjustbillperiod is 'eb_adjustbill.multperiod,eb_adjpstbill.multperiod,bgm_adjustbill.multperiod,bgm_adjpstbill.multperiod';
comment on column t_eb_adjustbillperiod.fbasedataid is 'fbasedataid->epm_periodmembertree';
create table if not exists t_eb_adjustbillbgperiod (fentryid bigint primary key, fid bigint, fseq int, fbasedataid bigint);
comment on table t_eb_adjustbillbgperiod is 'eb_adjustbill.budgetperiods,eb_adjpstbill.budgetperiods,bgm_adjustbill.budgetperiods,bgm_adjpstbill.budgetperiods';
comment on column t_eb_adjustbillbgperiod.fbasedataid is 'fbasedataid->epm_budgetperiodmembertree';

-- The log of the calls of other applications (eb_adjustimpllog): the input (dyn) or the bill
-- lists, the new member, the keys named, the operation and the source bill's number (olddimmemberid).
create table if not exists t_eb_adjustimpllog (fid bigint primary key, fdyn varchar, fuserfield varchar(50),
    fnewdimmemnumber varchar(100), fnewdimmemname varchar(200), fentrytityname varchar(100), fbudgetmoney varchar(100),
    fbudgetitem varchar(100), frestoredata varchar(10), fusetime timestamp, fparentnumber varchar(100),
    fparentname varchar(200), folddimmemberid varchar(100));
-- The consolidation models (bcm_model) and their user-defined members: the base data and the tree, whose rows share
-- their ids with the budget model's tree.
create table if not exists t_bcm_model (fid bigint primary key, fnumber varchar(100));
create table if not exists t_bcm_userdefinedmember (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fmodel bigint, fdimension bigint, fstatus char(1), fenable char(1), fcreator bigint, fcreatetime timestamp,
    fmodifier bigint, fmodifytime timestamp);
create table if not exists t_bcm_userdefinedmembertree (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fmodel bigint, fdimension bigint, fparent bigint, flevel int, fisleaf char(1) default '1', flongnumber varchar(1000),
    fdseq int, fdatatype varchar(10), fstoragetype varchar(10), faggoprt varchar(10), fmember bigint, fstatus char(1),
    fenable char(1), fcreator bigint, fcreatetime timestamp, fmodifier bigint, fmodifytime timestamp);
comment on column t_bcm_userdefinedmembertree.fmember is '->bcm_userdefinedmember';

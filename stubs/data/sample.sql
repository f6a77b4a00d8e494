-- Sample data: a small but real model for the README's examples and the tests.

insert into t_bos_user (fid, fnumber, fname) values (101, 'admin', 'Administrator');
insert into t_bos_user (fid, fnumber, fname) values (102, 'planner', 'Budget planner');

-- ==== central relations (CentralRelRangeUpgradeService, CentralRelationUpgradeService) ====
-- Two models, each with an Entity dimension whose central setting names a view; one range and one scheme per model.
insert into t_eb_dimension (fid, fnumber, fmodelid) values (7011, 'Entity', 7001), (7012, 'Entity', 7002), (7013, 'Account', 7001);
insert into t_eb_centraldimsetting (fid, fdimension, fdimensionview) values (7021, 7011, 7031), (7022, 7012, 7032);
insert into t_eb_centralrelrange (fid, fmodel) values (7101, 7001), (7102, 7002);
insert into t_eb_centralrelscheme (fid, fcentralrange) values (7041, 7101), (7042, 7102);
insert into t_eb_approvalrelation (fid, fcentralschema) values (7051, 7041), (7052, 7041), (7053, 7042);
-- Relation lines and snapshots in the old form: one member condition per key.
insert into t_eb_centralrelation (fid, fmeminfojson) values
    (7201, '{"Entity":{"id":8101,"number":"HQ","name":"Head office","range":"10"}}'),
    (7202, '{"Entity":{"id":8102,"number":"SALES","name":"Sales","range":"60"}}');
insert into t_eb_centralrelation_shot (fid, fshothashcode, fmeminfojson, fschemeid, fentityid, fentryseq) values
    (7301, 111, '{"Entity":{"id":8101,"number":"HQ","name":"Head office","range":"10"}}', 7041, 8201, 1),
    (7302, 111, '{"Entity":{"id":8102,"number":"SALES","name":"Sales","range":"60"}}', 7041, 8202, 2),
    (7303, 222, '{"Entity":{"id":8101,"number":"HQ","name":"Head office","range":"10"}}', 7042, 8203, 1);
insert into t_eb_centralrelshotrel (fid, fshothashcode) values (7401, 111), (7402, 222), (7403, 111);

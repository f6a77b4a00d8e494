-- Sample data: a small but real model for the README's examples and the tests.

insert into t_bos_user (fid, fnumber, fname) values (101, 'admin', 'Administrator');
insert into t_bos_user (fid, fnumber, fname) values (102, 'planner', 'Budget planner');

-- Model cache sample: model M01 (a budget model with business models, report type 7) with the system dimensions,
-- one user-defined dimension (Project), a member tree in each (ids: dimension id * 100 + n), a view of Entity,
-- business model AunnalBudget (Entity read in that view) and dataset DS01 with its dimensions.
insert into t_eb_model (fid, fnumber, fname, fshownumber, freporttype, fcreatorid) values (1, 'EB_M01', 'Sample budget model', 'M01', '7', 101);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values (11, 'Entity', 'Entity', 'ENT', 1, 'epm_entitymembertree', 't_epm_entitymembertree', '1', 1);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values (12, 'Account', 'Account', 'ACC', 1, 'epm_accountmembertree', 't_epm_accountmembertree', '1', 2);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values (13, 'Period', 'Period', 'P', 1, 'epm_periodmembertree', 't_epm_periodmembertree', '1', 3);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values (14, 'BudgetPeriod', 'Budget period', 'BP', 1, 'epm_budgetperiodmembertree', 't_epm_budgetperiodmembertree', '1', 4);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values (15, 'Year', 'Year', 'Y', 1, 'epm_yearmembertree', 't_epm_yearmembertree', '1', 5);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values (16, 'Version', 'Version', 'V', 1, 'epm_versionmembertree', 't_epm_versionmembertree', '1', 6);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values (17, 'DataType', 'Data type', 'DT', 1, 'epm_datatypemembertree', 't_epm_datatypemembertree', '1', 7);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values (18, 'AuditTrail', 'Audit trail', 'AT', 1, 'epm_audittrailmembertree', 't_epm_audittrailmembertree', '1', 8);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values (19, 'ChangeType', 'Change type', 'CT', 1, 'epm_changetypemembertree', 't_epm_changetypemembertree', '1', 9);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values (20, 'Currency', 'Currency', 'C', 1, 'epm_currencymembertree', 't_epm_currencymembertree', '1', 10);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values (21, 'Metric', 'Metric', 'M', 1, 'epm_metricmembertree', 't_epm_metricmembertree', '1', 11);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values (22, 'InternalCompany', 'Internal company', 'IC', 1, 'epm_icmembertree', 't_epm_icmembertree', '1', 12);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values (23, 'Scenario', 'Scenario', 'S', 1, 'epm_scenariomembertree', 't_epm_scenariomembertree', '1', 13);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values (24, 'Project', 'Project', 'PJ', 1, 'epm_userdefinedmembertree', 't_epm_userdefinedmembertree', '0', 14);
insert into t_epm_entitymembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (1101, 'Entity', 'Entity', 'Entity', 1, 11, 0, 1, '0', 'Entity', 1, '0'),
    (1102, 'E01', 'Head office', 'E01', 1, 11, 1101, 2, '0', 'Entity!E01', 1, '0'),
    (1103, 'E0101', 'Sales dept', 'E0101', 1, 11, 1102, 3, '1', 'Entity!E01!E0101', 1, '0'),
    (1104, 'E0102', 'R&D dept', 'E0102', 1, 11, 1102, 3, '1', 'Entity!E01!E0102', 2, '0'),
    (1105, 'E02', 'Branch', 'E02', 1, 11, 1101, 2, '1', 'Entity!E02', 2, '0');
insert into t_epm_accountmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype, fdatasetid) values
    (1201, 'Account', 'Account', 'Account', 1, 12, 0, 1, '0', 'Account', 1, '0', null),
    (1202, 'A01', 'Expenses', 'A01', 1, 12, 1201, 2, '0', 'Account!A01', 1, '0', 41),
    (1203, 'A0101', 'Travel', 'A0101', 1, 12, 1202, 3, '1', 'Account!A01!A0101', 1, '0', 41),
    (1204, 'A0102', 'Office', 'A0102', 1, 12, 1202, 3, '1', 'Account!A01!A0102', 2, '0', 41),
    (1205, 'A02', 'Revenue', 'A02', 1, 12, 1201, 2, '1', 'Account!A02', 2, '0', null);
insert into t_epm_periodmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (1301, 'Period', 'Period', 'Period', 1, 13, 0, 1, '0', 'Period', 1, '0'),
    (1302, 'Q1', 'Quarter 1', 'Q1', 1, 13, 1301, 2, '0', 'Period!Q1', 1, '0'),
    (1303, 'M_M01', 'January', 'M_M01', 1, 13, 1302, 3, '1', 'Period!Q1!M_M01', 1, '0'),
    (1304, 'M_M02', 'February', 'M_M02', 1, 13, 1302, 3, '1', 'Period!Q1!M_M02', 2, '0'),
    (1305, 'M_M03', 'March', 'M_M03', 1, 13, 1302, 3, '1', 'Period!Q1!M_M03', 3, '0');
insert into t_epm_budgetperiodmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (1401, 'BudgetPeriod', 'Budget period', 'BudgetPeriod', 1, 14, 0, 1, '0', 'BudgetPeriod', 1, '0'),
    (1402, 'FY2024', '2024', 'FY2024', 1, 14, 1401, 2, '0', 'BudgetPeriod!FY2024', 1, '0'),
    (1403, 'FY2024.M01', '2024 January', 'FY2024.M01', 1, 14, 1402, 3, '1', 'BudgetPeriod!FY2024!FY2024.M01', 1, '0'),
    (1404, 'FY2024.M02', '2024 February', 'FY2024.M02', 1, 14, 1402, 3, '1', 'BudgetPeriod!FY2024!FY2024.M02', 2, '0'),
    (1405, 'FY2024.M03', '2024 March', 'FY2024.M03', 1, 14, 1402, 3, '1', 'BudgetPeriod!FY2024!FY2024.M03', 3, '0');
insert into t_epm_yearmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (1501, 'Year', 'Year', 'Year', 1, 15, 0, 1, '0', 'Year', 1, '0'),
    (1502, 'Years', 'All years', 'Years', 1, 15, 1501, 2, '0', 'Year!Years', 1, '0'),
    (1503, 'FY2024', '2024', 'FY2024', 1, 15, 1502, 3, '1', 'Year!Years!FY2024', 1, '0'),
    (1504, 'FY2025', '2025', 'FY2025', 1, 15, 1502, 3, '1', 'Year!Years!FY2025', 2, '0'),
    (1505, 'FY2026', '2026', 'FY2026', 1, 15, 1502, 3, '1', 'Year!Years!FY2026', 3, '0');
insert into t_epm_versionmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (1601, 'Version', 'Version', 'Version', 1, 16, 0, 1, '0', 'Version', 1, '0'),
    (1602, 'Budgets', 'Budget versions', 'Budgets', 1, 16, 1601, 2, '0', 'Version!Budgets', 1, '0'),
    (1603, 'V01', 'Original budget', 'V01', 1, 16, 1602, 3, '1', 'Version!Budgets!V01', 1, '0'),
    (1604, 'V02', 'Adjusted budget', 'V02', 1, 16, 1602, 3, '1', 'Version!Budgets!V02', 2, '0'),
    (1605, 'Actual', 'Actual', 'Actual', 1, 16, 1601, 2, '1', 'Version!Actual', 2, '0');
insert into t_epm_datatypemembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (1701, 'DataType', 'Data type', 'DataType', 1, 17, 0, 1, '0', 'DataType', 1, '0'),
    (1702, 'BudgetData', 'Budget data', 'BudgetData', 1, 17, 1701, 2, '0', 'DataType!BudgetData', 1, '0'),
    (1703, 'Budget', 'Budget', 'Budget', 1, 17, 1702, 3, '1', 'DataType!BudgetData!Budget', 1, '0'),
    (1704, 'Forecast', 'Forecast', 'Forecast', 1, 17, 1702, 3, '1', 'DataType!BudgetData!Forecast', 2, '0'),
    (1705, 'Actual', 'Actual', 'Actual', 1, 17, 1701, 2, '1', 'DataType!Actual', 2, '0');
insert into t_epm_audittrailmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (1801, 'AuditTrail', 'Audit trail', 'AuditTrail', 1, 18, 0, 1, '0', 'AuditTrail', 1, '0'),
    (1802, 'ATTotal', 'Audit trail total', 'ATTotal', 1, 18, 1801, 2, '0', 'AuditTrail!ATTotal', 1, '0'),
    (1803, 'EntityInput', 'Entity input', 'EntityInput', 1, 18, 1802, 3, '1', 'AuditTrail!ATTotal!EntityInput', 1, '0'),
    (1804, 'Adjustment', 'Adjustment', 'Adjustment', 1, 18, 1802, 3, '1', 'AuditTrail!ATTotal!Adjustment', 2, '0'),
    (1805, 'ATOther', 'Other', 'ATOther', 1, 18, 1801, 2, '1', 'AuditTrail!ATOther', 2, '0');
insert into t_epm_changetypemembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (1901, 'ChangeType', 'Change type', 'ChangeType', 1, 19, 0, 1, '0', 'ChangeType', 1, '0'),
    (1902, 'ControlChanges', 'Control changes', 'ControlChanges', 1, 19, 1901, 2, '0', 'ChangeType!ControlChanges', 1, '0'),
    (1903, 'Occupation', 'Occupation', 'Occupation', 1, 19, 1902, 3, '1', 'ChangeType!ControlChanges!Occupation', 1, '0'),
    (1904, 'Execution', 'Execution', 'Execution', 1, 19, 1902, 3, '1', 'ChangeType!ControlChanges!Execution', 2, '0'),
    (1905, 'CurrentPeriod', 'Current period', 'CurrentPeriod', 1, 19, 1901, 2, '1', 'ChangeType!CurrentPeriod', 2, '0');
insert into t_epm_currencymembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (2001, 'Currency', 'Currency', 'Currency', 1, 20, 0, 1, '0', 'Currency', 1, '0'),
    (2002, 'CurrencyTotal', 'All currencies', 'CurrencyTotal', 1, 20, 2001, 2, '0', 'Currency!CurrencyTotal', 1, '0'),
    (2003, 'CNY', 'Yuan', 'CNY', 1, 20, 2002, 3, '1', 'Currency!CurrencyTotal!CNY', 1, '0'),
    (2004, 'USD', 'US dollar', 'USD', 1, 20, 2002, 3, '1', 'Currency!CurrencyTotal!USD', 2, '0'),
    (2005, 'EUR', 'Euro', 'EUR', 1, 20, 2001, 2, '1', 'Currency!EUR', 2, '0');
insert into t_epm_metricmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (2101, 'Metric', 'Metric', 'Metric', 1, 21, 0, 1, '0', 'Metric', 1, '0'),
    (2102, 'Money', 'Money', 'Money', 1, 21, 2101, 2, '0', 'Metric!Money', 1, '0'),
    (2103, 'Amount', 'Amount', 'Amount', 1, 21, 2102, 3, '1', 'Metric!Money!Amount', 1, '0'),
    (2104, 'Price', 'Price', 'Price', 1, 21, 2102, 3, '1', 'Metric!Money!Price', 2, '0'),
    (2105, 'Quantity', 'Quantity', 'Quantity', 1, 21, 2101, 2, '1', 'Metric!Quantity', 2, '0');
insert into t_epm_icmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (2201, 'InternalCompany', 'Internal company', 'InternalCompany', 1, 22, 0, 1, '0', 'InternalCompany', 1, '0'),
    (2202, 'ICEntity', 'Internal companies', 'ICEntity', 1, 22, 2201, 2, '0', 'InternalCompany!ICEntity', 1, '0'),
    (2203, 'IC01', 'Company 1', 'IC01', 1, 22, 2202, 3, '1', 'InternalCompany!ICEntity!IC01', 1, '0'),
    (2204, 'IC02', 'Company 2', 'IC02', 1, 22, 2202, 3, '1', 'InternalCompany!ICEntity!IC02', 2, '0'),
    (2205, 'ICNone', 'No internal company', 'ICNone', 1, 22, 2201, 2, '1', 'InternalCompany!ICNone', 2, '0');
insert into t_epm_scenariomembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (2301, 'Scenario', 'Scenario', 'Scenario', 1, 23, 0, 1, '0', 'Scenario', 1, '0'),
    (2302, 'Plans', 'Plans', 'Plans', 1, 23, 2301, 2, '0', 'Scenario!Plans', 1, '0'),
    (2303, 'Base', 'Base', 'Base', 1, 23, 2302, 3, '1', 'Scenario!Plans!Base', 1, '0'),
    (2304, 'Best', 'Best', 'Best', 1, 23, 2302, 3, '1', 'Scenario!Plans!Best', 2, '0'),
    (2305, 'Worst', 'Worst', 'Worst', 1, 23, 2301, 2, '1', 'Scenario!Worst', 2, '0');
insert into t_epm_userdefinedmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (2401, 'Project', 'Project', 'Project', 1, 24, 0, 1, '0', 'Project', 1, '0'),
    (2402, 'PJ01', 'Project group', 'PJ01', 1, 24, 2401, 2, '0', 'Project!PJ01', 1, '0'),
    (2403, 'PJ0101', 'Project A', 'PJ0101', 1, 24, 2402, 3, '1', 'Project!PJ01!PJ0101', 1, '0'),
    (2404, 'PJ0102', 'Project B', 'PJ0102', 1, 24, 2402, 3, '1', 'Project!PJ01!PJ0102', 2, '0'),
    (2405, 'PJ02', 'Project C', 'PJ02', 1, 24, 2401, 2, '1', 'Project!PJ02', 2, '0');
insert into t_eb_dimensionview (fid, fnumber, fname, fmodel, fdimension) values (31, 'EntityView', 'Entity budget view', 1, 11);
insert into t_eb_viewmember (fid, fnumber, fname, fmodelid, fdimensionid, fviewid, fmemberid, fparentid, flevel, fisleaf, flongnumber, fdseq) values
    (3101, 'Entity', 'Entity', 1, 11, 31, 1101, 0, 1, '0', 'Entity', 1),
    (3102, 'E01', 'Head office', 1, 11, 31, 1102, 3101, 2, '0', 'Entity!E01', 1),
    (3103, 'E0101', 'Sales dept', 1, 11, 31, 1103, 3102, 3, '1', 'Entity!E01!E0101', 1);
insert into t_eb_businessmodel (fid, fnumber, fname, fmodel) values (51, 'AunnalBudget', 'Annual budget', 1);
insert into t_eb_businessmodelview (fentryid, fid, fseq, fdimension, fview) values (5101, 51, 1, 11, 31);
insert into t_eb_dataset (fid, fnumber, fname, fmodel, fbusinessmodel) values (41, 'DS01', 'Budget dataset', 1, 51);
insert into t_eb_datasetdim (fentryid, fid, fseq, fdimension) values
    (4101, 41, 1, 11),
    (4102, 41, 2, 12),
    (4103, 41, 3, 14),
    (4104, 41, 4, 16),
    (4105, 41, 5, 17),
    (4106, 41, 6, 18),
    (4107, 41, 7, 19),
    (4108, 41, 8, 20),
    (4109, 41, 9, 21),
    (4110, 41, 10, 22),
    (4111, 41, 11, 24);
insert into t_perm_permitem (fid, fnumber, fname) values ('47150e89000000ac', 'view', 'Query'),
    ('47156aff000000ac', 'new', 'New'), ('4715a0df000000ac', 'modify', 'Modify'), ('4730fc9f000003ae', 'import', 'Import'),
    ('4730fc9f000004ae', 'export', 'Export'), ('4730fc9f000019ae', 'execute', 'Execute');
-- End of the model cache sample.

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

-- ==== OLAP cubes (ShrekQueryImpl, the OLAP layer) ====
-- Model M02 of the EB application (report type 1): no datasets, the model is itself the cube 'EB_M02'.
insert into t_eb_model (fid, fnumber, fname, fshownumber, freporttype, fcreatorid) values (9501, 'EB_M02', 'EB budget model', 'M02', '1', 101);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values
    (9511, 'Entity', 'Entity', 'ENT', 9501, 'epm_entitymembertree', 't_epm_entitymembertree', '1', 1),
    (9512, 'Account', 'Account', 'ACC', 9501, 'epm_accountmembertree', 't_epm_accountmembertree', '1', 2),
    (9513, 'BudgetPeriod', 'Budget period', 'BP', 9501, 'epm_budgetperiodmembertree', 't_epm_budgetperiodmembertree', '1', 3);
insert into t_epm_entitymembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (951101, 'Entity', 'Entity', 'Entity', 9501, 9511, 0, 1, '0', 'Entity', 1, '0'),
    (951102, 'E01', 'Head office', 'E01', 9501, 9511, 951101, 2, '1', 'Entity!E01', 1, '0'),
    (951103, 'E02', 'Branch', 'E02', 9501, 9511, 951101, 2, '1', 'Entity!E02', 2, '0');
insert into t_epm_accountmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (951201, 'Account', 'Account', 'Account', 9501, 9512, 0, 1, '0', 'Account', 1, '0'),
    (951202, 'A01', 'Expenses', 'A01', 9501, 9512, 951201, 2, '1', 'Account!A01', 1, '0'),
    (951203, 'A02', 'Revenue', 'A02', 9501, 9512, 951201, 2, '1', 'Account!A02', 2, '0');
insert into t_epm_budgetperiodmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (951301, 'BudgetPeriod', 'Budget period', 'BudgetPeriod', 9501, 9513, 0, 1, '0', 'BudgetPeriod', 1, '0'),
    (951302, 'FY2024.M01', '2024 January', 'FY2024.M01', 9501, 9513, 951301, 2, '1', 'BudgetPeriod!FY2024.M01', 1, '0'),
    (951303, 'FY2024.M02', '2024 February', 'FY2024.M02', 9501, 9513, 951301, 2, '1', 'BudgetPeriod!FY2024.M02', 2, '0');
-- Cells (members "Dimension=Member" sorted by dimension; measure FMONEY) of the EB model's cube and of dataset
-- DS01's cube 'DS01_41'. E0102 is outside the Entity view of DS01's business model; A02 belongs to no dataset.
insert into t_olap_cell (fcube, fmembers, fmeasure, fvalue) values
    ('EB_M02', 'Account=A01;BudgetPeriod=FY2024.M01;Entity=E01', 'FMONEY', 1000),
    ('EB_M02', 'Account=A02;BudgetPeriod=FY2024.M01;Entity=E01', 'FMONEY', 250),
    ('EB_M02', 'Account=A01;BudgetPeriod=FY2024.M02;Entity=E02', 'FMONEY', 300),
    ('DS01_41', 'Account=A0101;AuditTrail=EntityInput;BudgetPeriod=FY2024.M01;ChangeType=CurrentPeriod;Currency=CNY;DataType=Budget;Entity=E0101;InternalCompany=ICNone;Metric=Amount;Project=PJ0101;Version=V01', 'FMONEY', 1200),
    ('DS01_41', 'Account=A0102;AuditTrail=EntityInput;BudgetPeriod=FY2024.M01;ChangeType=CurrentPeriod;Currency=CNY;DataType=Budget;Entity=E0101;InternalCompany=ICNone;Metric=Amount;Project=PJ0101;Version=V01', 'FMONEY', 300),
    ('DS01_41', 'Account=A0101;AuditTrail=EntityInput;BudgetPeriod=FY2024.M02;ChangeType=CurrentPeriod;Currency=CNY;DataType=Budget;Entity=E0101;InternalCompany=ICNone;Metric=Amount;Project=PJ0102;Version=V01', 'FMONEY', 800),
    ('DS01_41', 'Account=A0101;AuditTrail=EntityInput;BudgetPeriod=FY2024.M01;ChangeType=CurrentPeriod;Currency=CNY;DataType=Budget;Entity=E0102;InternalCompany=ICNone;Metric=Amount;Project=PJ0101;Version=V01', 'FMONEY', 500),
    ('DS01_41', 'Account=A02;AuditTrail=EntityInput;BudgetPeriod=FY2024.M01;ChangeType=CurrentPeriod;Currency=CNY;DataType=Budget;Entity=E0101;InternalCompany=ICNone;Metric=Amount;Project=PJ0101;Version=V01', 'FMONEY', 2000);
-- End of the OLAP cubes.

-- ==== cube open API (ModelQueryApi, ICubeCheckApi, EPMDataSourceApi) ====
-- A data set of the second model, M02 (see the OLAP cubes above), so that a data set is looked up within its model.
insert into t_eb_dataset (fid, fnumber, fname, fmodel) values (42, 'DS02', 'Expense dataset', 9501);
-- App bgmd; admin may query and export report queries of M01 in it, planner may only query them.
insert into t_meta_bizapp (fid, fnumber, fname) values ('APP_BGMD', 'bgmd', 'Budget management');
insert into t_perm_userpermdetail (fentryid, fid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid, fuserid, fdimtype, fdimid) values
    ('8001', '8000', 0, '10', '47150e89000000ac', 'eb_reportquery_new', 'APP_BGMD', '1', 0, 101, 'epm_model', 1),
    ('8002', '8000', 1, '10', '4730fc9f000004ae', 'eb_reportquery_new', 'APP_BGMD', '1', 0, 101, 'epm_model', 1),
    ('8003', '8010', 0, '10', '47150e89000000ac', 'eb_reportquery_new', 'APP_BGMD', '1', 0, 102, 'epm_model', 1);
-- The EPM basic services' data sources: one of app eb, one of another app.
insert into t_epbs_datasource (fid, fappnum, fnumber, fname, ftype, furl) values
    (8101, 'eb', 'ERP01', 'ERP ledger', 'jdbc', 'jdbc:h2:mem:erp'),
    (8102, 'bcm', 'CONSOL', 'Consolidation', 'api', 'http://localhost/consol');
-- End of the cube open API sample.

-- ==== permission upgrades (ImportExportPermUpService, DataIntegrationExcutePermService) ====
-- Query grants on import/export forms of M01: to role 21001 (analysis templates), to role 21002 (RPA schemes and an
-- unrelated form), to planner on decomposition tasks, and one to planner outside a model (not migrated); planner
-- holds role 21001 on M01.
insert into t_perm_rolepermdetial (fentryid, fid, fseq, fcontrolmode, fpermitemid, finheritmode, fentitytypeid, fbizappid, froleid) values
    ('21011', '21010', 0, '', '47150e89000000ac', '', 'eb_analyserpttemplatelist', 'APP_BGMD', '21001'),
    ('21021', '21020', 0, '', '47150e89000000ac', '', 'eb_rpa_scheme', 'APP_BGMD', '21002'),
    ('21022', '21020', 1, '', '47150e89000000ac', '', 'eb_other', 'APP_BGMD', '21002');
insert into t_perm_userrole (fid, fuserid, froleid, fdimtype, fdimid) values ('21030', 102, '21001', 'epm_model', 1);
-- Modify grants on integration schemes (to admin and planner) and a query grant, with their permission headers.
insert into t_perm_userperm (fid) values ('8000'), ('8010'), ('21100'), ('21110');
insert into t_bos_entityobject (fid, fnumber, fname) values ('eb_integrationlist', 'eb_integrationlist', 'Integration schemes'),
    ('eb_integrationoutlist_nbg', 'eb_integrationoutlist_nbg', 'Integration output schemes');
insert into t_perm_userpermdetail (fentryid, fid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid, fuserid, fdimtype, fdimid) values
    ('21041', '8010', 1, '10', '47150e89000000ac', 'eb_mydecompose_task', 'APP_BGMD', '1', 0, 102, 'epm_model', 1),
    ('21042', '8010', 2, '10', '47150e89000000ac', 'eb_rpa_scheme', 'APP_BGMD', '1', 0, 102, 'bos_org', 1),
    ('21101', '21100', 0, '10', '4715a0df000000ac', 'eb_integrationlist', 'APP_BGMD', '1', 0, 101, 'epm_model', 1),
    ('21111', '21110', 0, '10', '4715a0df000000ac', 'eb_integrationoutlist_nbg', 'APP_BGMD', '1', 0, 102, 'epm_model', 1),
    ('21112', '21110', 1, '10', '47150e89000000ac', 'eb_integrationlist', 'APP_BGMD', '1', 0, 102, 'epm_model', 1);
-- Permission control of the dimension member and relation APIs is on: admin may modify members and query, add and
-- delete relations of M01; planner may only query relations.
insert into t_eb_param (fid, fmodel, fnumber, fvalue) values (21201, 0, 'DIM_MEMBER_API_PERM', '1'), (21202, 0, 'DIM_RELATION_API_PERM', '1');
insert into t_perm_userpermdetail (fentryid, fid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid, fuserid, fdimtype, fdimid) values
    ('21211', '21210', 0, '10', '4715a0df000000ac', 'epm_dimensionmanager', 'APP_BGMD', '1', 0, 101, 'epm_model', 1),
    ('21212', '21210', 1, '10', '47150e89000000ac', 'epm_dimensionrelationlist', 'APP_BGMD', '1', 0, 101, 'epm_model', 1),
    ('21213', '21210', 2, '10', '0=KX5+QVF5+R', 'epm_dimensionrelationlist', 'APP_BGMD', '1', 0, 101, 'epm_model', 1),
    ('21214', '21210', 3, '10', '1/P6FIA7+4L7', 'epm_dimensionrelationlist', 'APP_BGMD', '1', 0, 101, 'epm_model', 1),
    ('21221', '8010', 3, '10', '47150e89000000ac', 'epm_dimensionrelationlist', 'APP_BGMD', '1', 0, 102, 'epm_model', 1);
insert into t_perm_userperm (fid) values ('21210');
-- Repeated member permission records of M01 on Account (data group): two of planner, three of admin; planner's
-- management record on Account is no repeat.
insert into t_eb_membpermmain (fid, fmodelid, fbizctrlrangeid, fuid, fpermgroup, fdimnums) values (21301, 1, 51, 102, '1', 'ACC'),
    (21302, 1, 51, 102, '1', 'ACC'), (21303, 1, 51, 101, '1', 'ACC'), (21304, 1, 51, 101, '1', 'ACC'), (21305, 1, 51, 101, '1', 'ACC'),
    (21306, 1, 0, 102, '2', 'ACC');
insert into t_eb_membpermdetail (fentryid, fid, fmemberids, fpermtype) values (21311, 21301, '1201,', '1'),
    (21312, 21302, '1201,', '1'), (21313, 21302, '1202,', '2'), (21314, 21303, '1202,', '1'), (21315, 21305, '1202,', '1'),
    (21316, 21306, '1201,', '4');
-- End of the permission upgrades.

-- Cross-checks of model M01 on dataset DS01's cells of FY2024.M03, version V02, data type Actual (E0101; projects PJ0101,
-- PJ0102). EX01 fails on PJ0101 (900 < 600 + 400), EX02 holds on both, EX03 fails on both.
insert into t_eb_reporttemplate (fid, fnumber, fname, fmodel) values (30001, 'RT01', 'Expense report', 1);
insert into t_eb_examine (fid, fnumber, fname, fmodel, fleftformula, foperator, frightformula) values
    (30011, 'EX01', 'Revenue covers expenses', 1, '[Account.A02]', '>=', '[Account.A0101]+[Account.A0102]'),
    (30012, 'EX02', 'Travel less office below revenue', 1, '[Account.A0101]-[Account.A0102]', '<', '[Account.A02]'),
    (30013, 'EX03', 'Travel equals office', 1, '[Account.A0101]', '=', '[Account.A0102]');
insert into t_olap_cell (fcube, fmembers, fmeasure, fvalue) values
    ('DS01_41', 'Account=A0101;AuditTrail=EntityInput;BudgetPeriod=FY2024.M03;ChangeType=CurrentPeriod;Currency=CNY;DataType=Actual;Entity=E0101;InternalCompany=ICNone;Metric=Amount;Project=PJ0101;Version=V02', 'FMONEY', 600),
    ('DS01_41', 'Account=A0102;AuditTrail=EntityInput;BudgetPeriod=FY2024.M03;ChangeType=CurrentPeriod;Currency=CNY;DataType=Actual;Entity=E0101;InternalCompany=ICNone;Metric=Amount;Project=PJ0101;Version=V02', 'FMONEY', 400),
    ('DS01_41', 'Account=A02;AuditTrail=EntityInput;BudgetPeriod=FY2024.M03;ChangeType=CurrentPeriod;Currency=CNY;DataType=Actual;Entity=E0101;InternalCompany=ICNone;Metric=Amount;Project=PJ0101;Version=V02', 'FMONEY', 900),
    ('DS01_41', 'Account=A0101;AuditTrail=EntityInput;BudgetPeriod=FY2024.M03;ChangeType=CurrentPeriod;Currency=CNY;DataType=Actual;Entity=E0101;InternalCompany=ICNone;Metric=Amount;Project=PJ0102;Version=V02', 'FMONEY', 100),
    ('DS01_41', 'Account=A0102;AuditTrail=EntityInput;BudgetPeriod=FY2024.M03;ChangeType=CurrentPeriod;Currency=CNY;DataType=Actual;Entity=E0101;InternalCompany=ICNone;Metric=Amount;Project=PJ0102;Version=V02', 'FMONEY', 50),
    ('DS01_41', 'Account=A02;AuditTrail=EntityInput;BudgetPeriod=FY2024.M03;ChangeType=CurrentPeriod;Currency=CNY;DataType=Actual;Entity=E0101;InternalCompany=ICNone;Metric=Amount;Project=PJ0102;Version=V02', 'FMONEY', 200);
-- End of the cross-checks.

-- Relation schemes of M01: REL01 Entity -> Project (E0101: PJ0101, PJ0102; E0102: PJ02);
-- REL02 BudgetPeriod -> Entity by its region (custom property REGION) -> Account; REL03 disabled and distributed by
-- the group. Entity has the property REGION (North, South), Project the property GRADE (no value yet). Organisations
-- bound to Entity members under other names: E01 (administrative and business), E0101 (administrative), E0102 (cost
-- centre), E02 (business).
insert into t_epm_dimensionrelation (fid, fnumber, fname, fmodel, fenable) values (22001, 'REL01', 'Entity projects', 1, '1'),
    (22002, 'REL02', 'Regional accounts', 1, '1'), (22003, 'REL03', 'Group accounts', 1, '0');
insert into t_epm_dimensionrelationentry (fentryid, fid, fseq, fdimension, fdimproperty) values (22011, 22001, 1, 11, 0),
    (22012, 22001, 2, 24, 0), (22013, 22002, 1, 14, 0), (22014, 22002, 2, 11, 22101), (22015, 22002, 3, 12, 0),
    (22016, 22003, 1, 11, 0), (22017, 22003, 2, 12, 0);
insert into t_eb_customproperty (fid, fnumber, fname, fmodel, fdimension) values (22101, 'REGION', 'Region', 1, 11),
    (22102, 'GRADE', 'Grade', 1, 24);
insert into t_eb_custompropertyvalue (fid, fnumber, fname, fproperty, fsource, fdseq) values
    (22111, 'North', 'North region', 22101, '0', 2), (22112, 'South', 'South region', 22101, '0', 3);
insert into t_eb_dimmemberrelation (fmodel, frelationid, fdimension1, fdimension2, fdimension3) values
    (1, 22001, 1103, 2403, null), (1, 22001, 1103, 2404, null), (1, 22001, 1104, 2405, null),
    (1, 22002, 1403, 22111, 1203), (1, 22002, 1404, 22111, 1204), (1, 22002, 1403, 22112, 1205);
insert into t_eb_erpmappingrelation (fid, fmodel, fentitynumber, fnumber) values (22201, 1, 'epm_dimensionrelation', 'REL03');
insert into t_bos_org (fid, fnumber, fname, fadminorg, fbusinessorg, fcostcenter) values
    (22301, 'ORG01', 'Head office group', '1', '1', '0'), (22302, 'ORG0101', 'Sales department', '1', '0', '0'),
    (22303, 'CC01', 'R&D centre', '0', '0', '1'), (22304, 'ORG02', 'North branch', '0', '1', '0');
update t_epm_entitymembertree set forg = 22301 where fid = 1102;
update t_epm_entitymembertree set forg = 22302 where fid = 1103;
update t_epm_entitymembertree set forg = 22303 where fid = 1104;
update t_epm_entitymembertree set forg = 22304 where fid = 1105;
-- End of the dimension relations.
-- Member permissions of M01: admin manages the model; Entity and Account are under permission control,
-- Entity with Project as a combined-control group; planner may give Entity E01 and E0101 (management group);
-- analyst has no permission yet.
insert into t_bos_user (fid, fnumber, fname) values (20001, 'analyst', 'Budget analyst');
insert into t_eb_modelmanager (fid, fmodelid, fuserid) values (20011, 1, 101);
insert into t_eb_permctrldim (fid, fmodelid, fbizmodelid, fdimnums) values (20021, 1, 0, 'Entity'), (20022, 1, 0, 'Account'),
    (20023, 1, 0, 'Entity,Project');
insert into t_eb_membpermmain (fid, fmodelid, fbizctrlrangeid, fuid, fpermgroup, fdimnums) values (20031, 1, 0, 102, '2', 'ENT');
insert into t_eb_membpermdetail (fentryid, fid, fmemberids, fpermtype) values (20041, 20031, '1102,', '4'), (20042, 20031, '1103,', '4');

-- VersionCopyApiService: Amount is aggregated up its parents (copied at leaves only); pages of at
-- most 2 cells; a data lock on the Actual version of E0101; a copy run still in progress at 37.58%.
update t_epm_metricmembertree set faggoprt = '+' where fid = 2103;
insert into t_eb_param (fid, fmodel, fnumber, fvalue) values (29001, 0, 'VERSION_COPY_DATA_CNT', '2');
insert into t_eb_datalock (fid, fmodel, fmembers) values (29002, 1, 'Version=Actual;Entity=E0101');
insert into t_eb_versioncopyrecord (fid, fmodel, fstatus, fmsg, fschemetype) values (29003, 1, '1', '37.58%', '2');
-- End of the version copy sample.

-- Budget control. Orgs (numbered as their Entity members); two business bills of another module
-- (an expense bill with entries, on model M01 and its business model 51; a payment bill of header fields, on the EB
-- model M02), their registrations, control settings and manager flags, and what bills have taken (control records).
insert into t_bos_org (fid, fnumber, fname) values (24001, 'E0101', 'Sales dept'), (24002, 'E0102', 'R&D dept'),
    (24003, 'E01', 'Head office'), (24004, 'E02', 'Branch');
create table if not exists t_biz_expensebill (fid bigint primary key, fbillno varchar(50), forg bigint, fbizdate date);
comment on column t_biz_expensebill.forg is '->bos_org';
create table if not exists t_biz_expensebillentry (fentryid bigint primary key, fid bigint, fseq int,
    fbudgetitem varchar(100), fproject varchar(100), famount decimal(19,6));
comment on table t_biz_expensebillentry is 'biz_expensebill.entryentity';
create table if not exists t_biz_paybill (fid bigint primary key, fbillno varchar(50), forg bigint, fbizdate date,
    fitem varchar(100), famount decimal(19,6));
comment on column t_biz_paybill.forg is '->bos_org';
insert into t_biz_expensebill (fid, fbillno, forg, fbizdate) values (24501, 'EXP-001', 24001, '2024-01-15'),
    (24502, 'EXP-002', 24001, '2024-02-10'), (24503, 'EXP-003', 24002, '2024-01-20');
insert into t_biz_expensebillentry (fentryid, fid, fseq, fbudgetitem, fproject, famount) values
    (24511, 24501, 1, 'A0101', 'PJ0101', 200), (24521, 24502, 1, 'A0101', 'PJ0102', 100),
    (24522, 24502, 2, 'A0102', 'PJ0101', 50), (24531, 24503, 1, 'A0101', 'PJ0101', 700);
insert into t_biz_paybill (fid, fbillno, forg, fbizdate, fitem, famount) values
    (24601, 'PAY-001', 24003, '2024-01-05', 'A01', 400), (24602, 'PAY-002', 24004, '2024-02-01', 'A01', 100);
insert into t_eb_bgregister (fid, fbillentity, fmodel, fbizmodel, forgfield, fdatefield, famountfield, fbillentry, foperations) values
    (24101, 'biz_expensebill', 1, 51, 'org', 'bizdate', 'entryentity.amount', 'entryentity', 'submit,audit'),
    (24102, 'biz_paybill', 9501, 0, 'org', 'bizdate', 'amount', null, 'audit');
insert into t_eb_bgregisterdim (fentryid, fid, fseq, fdimension, ffield, fmember) values
    (24111, 24101, 1, 'Entity', 'org', null), (24112, 24101, 2, 'Account', 'entryentity.budgetitem', null),
    (24113, 24101, 3, 'BudgetPeriod', 'bizdate', null), (24114, 24101, 4, 'Project', 'entryentity.project', null),
    (24115, 24101, 5, 'Version', null, 'V01'), (24116, 24101, 6, 'DataType', null, 'Budget'),
    (24117, 24101, 7, 'Currency', null, 'CNY'), (24118, 24101, 8, 'Metric', null, 'Amount'),
    (24119, 24101, 9, 'AuditTrail', null, 'EntityInput'),
    (24121, 24102, 1, 'Entity', 'org', null), (24122, 24102, 2, 'Account', 'item', null),
    (24123, 24102, 3, 'BudgetPeriod', 'bizdate', null);
-- E0101 by month; E01 pools its subtree (E0102 has no setting of its own); other orgs by year, past the balance allowed.
insert into t_eb_bgcontrolsetting (fid, fmodel, fbizmodel, forg, fcontroltype, fcanbeyond, fcentralized, fadjustcheck) values
    (24201, 1, 51, 'E0101', '1', '0', '0', '1'), (24202, 1, 51, 'E01', '1', '0', '1', '0'),
    (24203, 1, 51, null, '4', '1', '0', '0'), (24204, 9501, 0, null, '1', '0', '0', '0');
insert into t_eb_bgcontparam (fid, fentitynumber, forg, fcontrol, fshowbalance, fcheckmemperm, fshowbeyondmsg) values
    (24301, 'biz_expensebill', 24001, '1', '1', '0', '1'), (24302, 'biz_expensebill', 0, '1', '0', '0', '0'),
    (24303, 'biz_paybill', 0, '1', '1', '1', '0');
update t_eb_dimension set ffieldmapped = 'fprojectid' where fid = 24;
create table if not exists t_eb_cr51 (fid bigint primary key, fmodelid bigint default 0 not null,
    fentitynumber varchar(80) default ' ' not null, fbizid varchar(80) default ' ' not null,
    fbiznumber varchar(80) default ' ' not null, foperation varchar(80) default ' ' not null,
    freqorgunitid bigint default 0 not null, forgunitid bigint default 0 not null, freqaccountid bigint default 0 not null,
    faccountid bigint default 0 not null, fbgperiodid bigint default 0 not null, fcurrencyid bigint default 0 not null,
    fversionid bigint default 0 not null, fatid bigint default 0 not null, fctid bigint default 0 not null,
    fdtid bigint default 0 not null, fmetricid bigint default 0 not null, famount decimal(19,6) default 0 not null,
    fcreatetime timestamp, fcreatorid bigint default 0 not null, fruleid bigint default 0 not null,
    frefbizid varchar(80) default ' ' not null, fentryid varchar(50) default ' ' not null,
    frequestid varchar(80) default ' ' not null, fstatus char(1) default '1' not null, fprojectid bigint default 0 not null);
insert into t_eb_cr51 (fid, fmodelid, fentitynumber, fbizid, fbiznumber, foperation, freqorgunitid, forgunitid, freqaccountid,
    faccountid, fbgperiodid, fcurrencyid, fversionid, fatid, fdtid, fmetricid, fprojectid, famount, fentryid) values
    (24401, 1, 'biz_expensebill', '24501', 'EXP-001', 'submit', 1103, 1103, 1203, 1203, 1403, 2003, 1603, 1803, 1703, 2103, 2403, 200, '24511'),
    (24402, 1, 'biz_expensebill', '24502', 'EXP-002', 'submit', 1103, 1103, 1203, 1203, 1404, 2003, 1603, 1803, 1703, 2103, 2404, 100, '24521'),
    (24403, 1, 'biz_expensebill', '24502', 'EXP-002', 'submit', 1103, 1103, 1204, 1204, 1404, 2003, 1603, 1803, 1703, 2103, 2403, 50, '24522');
insert into t_eb_bgcontrolrecord (fid, fmodelid, fentitynumber, fbizid, fbiznumber, foperation, freqorgunitid, forgunitid,
    freqaccountid, faccountid, fbgperiodid, famount, fentryid) values
    (24404, 9501, 'biz_paybill', '24601', 'PAY-001', 'audit', 951102, 951102, 951202, 951202, 951302, 400, '0');
-- End of the budget control sample.

-- The basic services' calls: report queries are a form of app bgmd; planner holds the query item on model M02
-- through a role; metric Amount is a currency, Quantity a non-monetary number; integrator may write, in business
-- model AunnalBudget, Entity E0101, Accounts A0101 and A0102, and E0101 with Project PJ0101 (the Entity+Project group).
insert into t_bos_user (fid, fnumber, fname) values (31003, 'integrator', 'Integration user');
insert into t_bos_entityobject (fid, fnumber, fbizappid) values ('eb_reportquery_new', 'eb_reportquery_new', 'APP_BGMD');
insert into t_perm_userpermdetail (fentryid, fid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid, fuserid, fdimtype, fdimid) values
    ('31001', '31000', 0, '10', '47150e89000000ac', 'eb_reportquery_new', 'APP_BGMD', '2', 31002, 102, 'epm_model', 9501);
update t_epm_metricmembertree set fdatatype = '1' where fid = 2103;
update t_epm_metricmembertree set fdatatype = '2' where fid = 2105;
insert into t_eb_membpermmain (fid, fmodelid, fbizctrlrangeid, fuid, fpermgroup, fdimnums) values
    (31011, 1, 51, 31003, '1', 'ENT'), (31012, 1, 51, 31003, '1', 'ACC'), (31013, 1, 51, 31003, '1', 'ENT,PJ');
insert into t_eb_membpermdetail (fentryid, fid, fmemberids, fpermtype) values
    (31021, 31011, '1103,', '2'), (31022, 31012, '1203,', '2'), (31023, 31012, '1204,', '2'), (31024, 31013, '1103,2403,', '2');
-- End of the basic services' sample.

-- Analysis: admin may also analyse the EB model M02 (app eb), planner M01; planner reads Account A01 and
-- A0101 in business model AunnalBudget (and the root Account, by the repeated records 21301 and 21302).
insert into t_meta_bizapp (fid, fnumber, fname) values ('APP_EB', 'eb', 'Budget');
insert into t_perm_userpermdetail (fentryid, fid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid, fuserid, fdimtype, fdimid) values
    ('23001', '23000', 0, '10', '47150e89000000ac', 'epm_qinganalyse', 'APP_EB', '1', 0, 101, 'epm_model', 9501),
    ('23002', '23010', 0, '10', '47150e89000000ac', 'epm_qinganalyse', 'APP_BGMD', '1', 0, 102, 'epm_model', 1);
insert into t_eb_membpermmain (fid, fmodelid, fbizctrlrangeid, fuid, fpermgroup, fdimnums) values (23011, 1, 51, 102, '1', 'ACC');
insert into t_eb_membpermdetail (fentryid, fid, fmemberids, fpermtype) values (23012, 23011, '1202,', '1'), (23013, 23011, '1203,', '1');
-- End of the analysis sample.

-- Control records. M01 keeps its records in its business model's table and controls Entity,
-- Account, BudgetPeriod and Project; two budget models (report type 7) still in the old layout, records in
-- t_eb_cr<model id>, each with one business model; control rules, two of M01 and one of M02 without a number.
insert into t_eb_bgmcontroldimension (fid, fmodel, fbasedatafield) values (26001, 1, 51), (26002, 26100, 26101),
    (26003, 26200, 26201);
insert into t_eb_bgmcontroldimentry (fentryid, fid, fseq, fdimension) values (26011, 26001, 1, 11), (26012, 26001, 2, 12),
    (26013, 26001, 3, 14), (26014, 26001, 4, 24);
insert into t_eb_model (fid, fnumber, fname, fshownumber, freporttype, fcreatorid) values
    (26100, 'EB_M26A', 'Old layout model A', 'M26A', '7', 101), (26200, 'EB_M26B', 'Old layout model B', 'M26B', '7', 101);
create table if not exists t_eb_cr26100 (fid bigint primary key, fmodelid bigint default 0 not null,
    fentitynumber varchar(80) default ' ' not null, fbizid varchar(80) default ' ' not null,
    fbiznumber varchar(80) default ' ' not null, foperation varchar(80) default ' ' not null,
    forgunitid bigint default 0 not null, faccountid bigint default 0 not null, famount decimal(19,6) default 0 not null,
    fcreatetime timestamp, fentryid bigint default 0 not null, fprojectid bigint default 0 not null);
create table if not exists t_eb_cr26200 (fid bigint primary key, fmodelid bigint default 0 not null,
    fbizid varchar(80) default ' ' not null, fbiznumber varchar(80) default ' ' not null, famount decimal(19,6) default 0 not null);
insert into t_eb_cr26100 (fid, fmodelid, fentitynumber, fbizid, fbiznumber, foperation, forgunitid, faccountid, famount,
    fcreatetime, fentryid, fprojectid) values
    (26121, 26100, 'biz_expensebill', '26131', 'EXP-A1', 'submit', 26141, 26151, 120, '2024-01-10 09:00:00', 26132, 26161),
    (26122, 26100, 'biz_expensebill', '26133', 'EXP-A2', 'audit', 26141, 26152, 80, '2024-01-11 09:00:00', 26134, 0);
insert into t_eb_cr26200 (fid, fmodelid, fbizid, fbiznumber, famount) values (26221, 26200, '26231', 'PAY-B1', 60);
insert into t_eb_bgcontrolindex (fid, fmodel, ftable) values (26171, 26100, 't_eb_cr26100'), (26271, 26200, 't_eb_cr26200');
insert into t_eb_controlrule (fid, fmodel, fnumber, fname) values (26501, 1, 'CR002', 'Travel rule'),
    (26502, 1, null, 'Office rule'), (26503, 1, ' ', 'Project rule'), (26504, 9501, null, 'Payment rule');
-- Records of three bills by admin and planner on M01's version V02 (the budget-control samples read V01).
insert into t_eb_cr51 (fid, fmodelid, fentitynumber, fbizid, fbiznumber, foperation, forgunitid, faccountid, fbgperiodid,
    fversionid, fcreatetime, fcreatorid, fprojectid, famount, fentryid, frefbizid) values
    (26061, 1, 'biz_expensebill', '26071', 'EXP-261', 'submit', 1103, 1203, 1403, 1604, '2024-01-08 10:00:00', 101, 2403, 150, '26072', ' '),
    (26062, 1, 'biz_expensebill', '26073', 'EXP-262', 'audit', 1104, 1204, 1404, 1604, '2024-02-03 11:00:00', 102, 2404, 90, '26074', ' '),
    (26063, 1, 'biz_paybill', '26075', 'PAY-261', 'audit', 1105, 1203, 1405, 1604, '2024-03-01 09:30:00', 101, 0, 300, '0', '26071');
-- M01's record table was made with the wide FENTRYID.
insert into t_eb_updaterecord (fid, fsign, fdesc, fversion, fupdated) values (26901, 'sign_feid51', '', '1.0', '1');
-- End of the control records.

-- Expense bills that request budget: EXP-101 and EXP-102 on E0101's January budget of A0101/PJ0101
-- (1200, of which EXP-001 holds 200), EXP-103 past what they leave, EXP-104 on E02 (no budget; its setting lets it pass).
insert into t_biz_expensebill (fid, fbillno, forg, fbizdate) values (25001, 'EXP-101', 24001, '2024-01-20'),
    (25002, 'EXP-102', 24001, '2024-01-22'), (25003, 'EXP-103', 24001, '2024-01-25'), (25004, 'EXP-104', 24004, '2024-03-05');
insert into t_biz_expensebillentry (fentryid, fid, fseq, fbudgetitem, fproject, famount) values
    (25011, 25001, 1, 'A0101', 'PJ0101', 600), (25012, 25001, 2, 'A0102', 'PJ0101', 100),
    (25021, 25002, 1, 'A0101', 'PJ0101', 300), (25031, 25003, 1, 'A0101', 'PJ0101', 200),
    (25041, 25004, 1, 'A0101', 'PJ0101', 150);
-- End of the budget request sample.

-- Adjustment bills. Code rules of the bill entities; the app bgm; admin (department Sales dept)
-- may create, edit, submit, withdraw and delete adjust and transfer bills of M01, planner (R&D dept) may create and
-- submit adjust bills; on M01 the reducing rows of submitted bills occupy budget.
insert into t_bas_coderule (fentity, fprefix) values ('eb_adjustbill', 'TZ-'), ('eb_adjpstbill', 'TJ-'),
    ('bgm_adjustbill', 'BTZ-'), ('bgm_adjpstbill', 'BTJ-');
insert into t_meta_bizapp (fid, fnumber, fname) values ('APP_BGM', 'bgm', 'Overall budget');
insert into t_bos_userentry (fentryid, fid, fseq, fdpt, fposition) values (27001, 101, 1, 24001, 'Manager'),
    (27002, 102, 1, 24002, 'Planner');
insert into t_perm_userpermdetail (fentryid, fid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid, fuserid, fdimtype, fdimid) values
    ('27011', '27010', 0, '10', '47156aff000000ac', 'bgm_adjustbill', 'APP_BGM', '1', 0, 101, 'epm_model', 1),
    ('27012', '27010', 1, '10', '4715a0df000000ac', 'bgm_adjustbill', 'APP_BGM', '1', 0, 101, 'epm_model', 1),
    ('27013', '27010', 2, '10', '804f6478000000ac', 'bgm_adjustbill', 'APP_BGM', '1', 0, 101, 'epm_model', 1),
    ('27014', '27010', 3, '10', '80513207000000ac', 'bgm_adjustbill', 'APP_BGM', '1', 0, 101, 'epm_model', 1),
    ('27015', '27010', 4, '10', '4715e1f1000000ac', 'bgm_adjustbill', 'APP_BGM', '1', 0, 101, 'epm_model', 1),
    ('27016', '27010', 5, '10', '47156aff000000ac', 'bgm_adjpstbill', 'APP_BGM', '1', 0, 101, 'epm_model', 1),
    ('27017', '27010', 6, '10', '4715a0df000000ac', 'bgm_adjpstbill', 'APP_BGM', '1', 0, 101, 'epm_model', 1),
    ('27018', '27010', 7, '10', '804f6478000000ac', 'bgm_adjpstbill', 'APP_BGM', '1', 0, 101, 'epm_model', 1),
    ('27019', '27010', 8, '10', '80513207000000ac', 'bgm_adjpstbill', 'APP_BGM', '1', 0, 101, 'epm_model', 1),
    ('27020', '27010', 9, '10', '4715e1f1000000ac', 'bgm_adjpstbill', 'APP_BGM', '1', 0, 101, 'epm_model', 1),
    ('27021', '27020', 0, '10', '47156aff000000ac', 'bgm_adjustbill', 'APP_BGM', '1', 0, 102, 'epm_model', 1),
    ('27022', '27020', 1, '10', '804f6478000000ac', 'bgm_adjustbill', 'APP_BGM', '1', 0, 102, 'epm_model', 1);
insert into t_eb_controlparamset (fid, fmodel, fbilltype, fparam, fvalue) values (27031, 1, '1', 'openreducebill', '1'),
    (27032, 1, '2', 'openreducebill', '1');
-- Business model AunnalBudget reads Project in a view of all its members (rows must be in a view).
insert into t_eb_dimensionview (fid, fnumber, fname, fmodel, fdimension) values (27041, 'ProjectView', 'Project view', 1, 24);
insert into t_eb_viewmember (fid, fnumber, fname, fmodelid, fdimensionid, fviewid, fmemberid, fparentid, flevel, fisleaf, flongnumber, fdseq) values
    (27042, 'Project', 'Project', 1, 24, 27041, 2401, 0, 1, '0', 'Project', 1),
    (27043, 'PJ01', 'Project group', 1, 24, 27041, 2402, 27042, 2, '0', 'Project!PJ01', 1),
    (27044, 'PJ0101', 'Project A', 1, 24, 27041, 2403, 27043, 3, '1', 'Project!PJ01!PJ0101', 1),
    (27045, 'PJ0102', 'Project B', 1, 24, 27041, 2404, 27043, 3, '1', 'Project!PJ01!PJ0102', 2),
    (27046, 'PJ02', 'Project C', 1, 24, 27041, 2405, 27042, 2, '1', 'Project!PJ02', 2);
insert into t_eb_businessmodelview (fentryid, fid, fseq, fdimension, fview) values (27047, 51, 2, 24, 27041);
-- Model M03 of the EB application (its own cube EB_M03) with the dimensions its adjustment bills name;
-- users may operate and audit the bills of others; balances of its adjustment bills are checked by month, none may go
-- past them.
insert into t_eb_model (fid, fnumber, fname, fshownumber, freporttype, fcreatorid) values (27100, 'EB_M03', 'EB expense model', 'M03', '1', 101);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values
    (27101, 'Entity', 'Entity', 'ENT', 27100, 'epm_entitymembertree', 't_epm_entitymembertree', '1', 1),
    (27102, 'Account', 'Account', 'ACC', 27100, 'epm_accountmembertree', 't_epm_accountmembertree', '1', 2),
    (27103, 'Period', 'Period', 'P', 27100, 'epm_periodmembertree', 't_epm_periodmembertree', '1', 3),
    (27104, 'Year', 'Year', 'Y', 27100, 'epm_yearmembertree', 't_epm_yearmembertree', '1', 4),
    (27105, 'Version', 'Version', 'V', 27100, 'epm_versionmembertree', 't_epm_versionmembertree', '1', 5),
    (27106, 'DataType', 'DataType', 'DT', 27100, 'epm_datatypemembertree', 't_epm_datatypemembertree', '1', 6),
    (27107, 'ChangeType', 'ChangeType', 'CT', 27100, 'epm_changetypemembertree', 't_epm_changetypemembertree', '1', 7),
    (27108, 'Currency', 'Currency', 'C', 27100, 'epm_currencymembertree', 't_epm_currencymembertree', '1', 8),
    (27109, 'AuditTrail', 'AuditTrail', 'AT', 27100, 'epm_audittrailmembertree', 't_epm_audittrailmembertree', '1', 9);
insert into t_epm_entitymembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (27110, 'Entity', 'Entity', 'Entity', 27100, 27101, 0, 1, '0', 'Entity', 1, '0'),
    (27111, 'E01', 'Head office', 'E01', 27100, 27101, 27110, 2, '1', 'Entity!E01', 1, '0'),
    (27112, 'E02', 'Branch', 'E02', 27100, 27101, 27110, 2, '1', 'Entity!E02', 2, '0');
insert into t_epm_accountmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (27120, 'Account', 'Account', 'Account', 27100, 27102, 0, 1, '0', 'Account', 1, '0'),
    (27121, 'A01', 'Expenses', 'A01', 27100, 27102, 27120, 2, '1', 'Account!A01', 1, '0'),
    (27122, 'A02', 'Revenue', 'A02', 27100, 27102, 27120, 2, '1', 'Account!A02', 2, '0');
insert into t_epm_periodmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (27130, 'Period', 'Period', 'Period', 27100, 27103, 0, 1, '0', 'Period', 1, '0'),
    (27131, 'Q1', 'Quarter 1', 'Q1', 27100, 27103, 27130, 2, '0', 'Period!Q1', 1, '0'),
    (27132, 'M_M01', 'January', 'M_M01', 27100, 27103, 27131, 3, '1', 'Period!Q1!M_M01', 2, '0'),
    (27133, 'M_M02', 'February', 'M_M02', 27100, 27103, 27131, 3, '1', 'Period!Q1!M_M02', 3, '0');
insert into t_epm_yearmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (27140, 'Year', 'Year', 'Year', 27100, 27104, 0, 1, '0', 'Year', 1, '0'),
    (27141, 'FY2024', '2024', 'FY2024', 27100, 27104, 27140, 2, '1', 'Year!FY2024', 1, '0');
insert into t_epm_versionmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (27150, 'Version', 'Version', 'Version', 27100, 27105, 0, 1, '0', 'Version', 1, '0'),
    (27151, 'V01', 'Original budget', 'V01', 27100, 27105, 27150, 2, '1', 'Version!V01', 1, '0');
insert into t_epm_datatypemembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (27160, 'DataType', 'DataType', 'DataType', 27100, 27106, 0, 1, '0', 'DataType', 1, '0'),
    (27161, 'Budget', 'Budget', 'Budget', 27100, 27106, 27160, 2, '1', 'DataType!Budget', 1, '0');
insert into t_epm_changetypemembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (27170, 'ChangeType', 'ChangeType', 'ChangeType', 27100, 27107, 0, 1, '0', 'ChangeType', 1, '0'),
    (27171, 'CurrentPeriod', 'Current period', 'CurrentPeriod', 27100, 27107, 27170, 2, '1', 'ChangeType!CurrentPeriod', 1, '0');
insert into t_epm_currencymembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (27180, 'Currency', 'Currency', 'Currency', 27100, 27108, 0, 1, '0', 'Currency', 1, '0'),
    (27181, 'CNY', 'Yuan', 'CNY', 27100, 27108, 27180, 2, '1', 'Currency!CNY', 1, '0');
insert into t_epm_audittrailmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq, fdatatype) values
    (27190, 'AuditTrail', 'AuditTrail', 'AuditTrail', 27100, 27109, 0, 1, '0', 'AuditTrail', 1, '0'),
    (27191, 'EntityInput', 'Entity input', 'EntityInput', 27100, 27109, 27190, 2, '1', 'AuditTrail!EntityInput', 1, '0');
insert into t_olap_cell (fcube, fmembers, fmeasure, fvalue) values ('EB_M03', 'Account=A01;AuditTrail=EntityInput;ChangeType=CurrentPeriod;Currency=CNY;DataType=Budget;Entity=E01;Period=M_M01;Version=V01;Year=FY2024', 'FMONEY', 500),
    ('EB_M03', 'Account=A02;AuditTrail=EntityInput;ChangeType=CurrentPeriod;Currency=CNY;DataType=Budget;Entity=E01;Period=M_M01;Version=V01;Year=FY2024', 'FMONEY', 100);
insert into t_eb_param (fid, fmodel, fnumber, fvalue) values (27210, 27100, 'BG083', '1'), (27211, 27100, 'BG084', '1');
insert into t_eb_bgcontrolsetting (fid, fmodel, fbizmodel, forg, fcontroltype, fcanbeyond, fcentralized, fadjustcheck) values
    (27192, 27100, 0, null, '1', '0', '0', '1');
insert into t_perm_userpermdetail (fentryid, fid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid, fsource, fbizroleid, fuserid, fdimtype, fdimid) values
    ('27194', '27193', 0, '10', '47156aff000000ac', 'eb_adjustbill', 'APP_EB', '1', 0, 101, 'epm_model', 27100),
    ('27195', '27193', 1, '10', '4715a0df000000ac', 'eb_adjustbill', 'APP_EB', '1', 0, 101, 'epm_model', 27100),
    ('27196', '27193', 2, '10', '804f6478000000ac', 'eb_adjustbill', 'APP_EB', '1', 0, 101, 'epm_model', 27100),
    ('27197', '27193', 3, '10', '80513207000000ac', 'eb_adjustbill', 'APP_EB', '1', 0, 101, 'epm_model', 27100),
    ('27198', '27193', 4, '10', '4715e1f1000000ac', 'eb_adjustbill', 'APP_EB', '1', 0, 101, 'epm_model', 27100),
    ('27199', '27193', 5, '10', '47156aff000000ac', 'eb_adjpstbill', 'APP_EB', '1', 0, 101, 'epm_model', 27100),
    ('27200', '27193', 6, '10', '4715a0df000000ac', 'eb_adjpstbill', 'APP_EB', '1', 0, 101, 'epm_model', 27100),
    ('27201', '27193', 7, '10', '804f6478000000ac', 'eb_adjpstbill', 'APP_EB', '1', 0, 101, 'epm_model', 27100),
    ('27202', '27193', 8, '10', '80513207000000ac', 'eb_adjpstbill', 'APP_EB', '1', 0, 101, 'epm_model', 27100),
    ('27203', '27193', 9, '10', '4715e1f1000000ac', 'eb_adjpstbill', 'APP_EB', '1', 0, 101, 'epm_model', 27100);

-- EB model M28 (its own cube EB_M28) with a Project dimension, its consolidation model, a project
-- bill of another module (entries: cost org, budget item, project member id and number, cost period, amount)
-- registered for control, its form name; its business model reads Project in a view.
insert into t_eb_model (fid, fnumber, fname, fshownumber, freporttype, fcreatorid) values (28001, 'EB_M28', 'EB project model', 'M28', '1', 101);
insert into t_eb_dimension (fid, fnumber, fname, fshortnumber, fmodelid, fmembermodel, fmembertable, fissysdimension, fdseq) values
    (28011, 'Entity', 'Entity', 'ENT', 28001, 'epm_entitymembertree', 't_epm_entitymembertree', '1', 1),
    (28012, 'Account', 'Account', 'ACC', 28001, 'epm_accountmembertree', 't_epm_accountmembertree', '1', 2),
    (28013, 'Year', 'Year', 'Y', 28001, 'epm_yearmembertree', 't_epm_yearmembertree', '1', 3),
    (28014, 'Period', 'Period', 'P', 28001, 'epm_periodmembertree', 't_epm_periodmembertree', '1', 4),
    (28015, 'Version', 'Version', 'V', 28001, 'epm_versionmembertree', 't_epm_versionmembertree', '1', 5),
    (28016, 'DataType', 'Data type', 'DT', 28001, 'epm_datatypemembertree', 't_epm_datatypemembertree', '1', 6),
    (28017, 'AuditTrail', 'Audit trail', 'AT', 28001, 'epm_audittrailmembertree', 't_epm_audittrailmembertree', '1', 7),
    (28018, 'ChangeType', 'Change type', 'CT', 28001, 'epm_changetypemembertree', 't_epm_changetypemembertree', '1', 8),
    (28019, 'Currency', 'Currency', 'C', 28001, 'epm_currencymembertree', 't_epm_currencymembertree', '1', 9),
    (28020, 'Project', 'Project', 'PJ', 28001, 'epm_userdefinedmembertree', 't_epm_userdefinedmembertree', '0', 10);
insert into t_epm_entitymembertree (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq) values
    (28101, 'Entity', 'Entity', 28001, 28011, 0, 1, '0', 'Entity', 1), (28102, 'E01', 'Head office', 28001, 28011, 28101, 2, '0', 'Entity!E01', 1),
    (28103, 'E0101', 'Sales dept', 28001, 28011, 28102, 3, '1', 'Entity!E01!E0101', 1), (28104, 'E0102', 'R&D dept', 28001, 28011, 28102, 3, '1', 'Entity!E01!E0102', 2);
insert into t_epm_accountmembertree (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq) values
    (28111, 'Account', 'Account', 28001, 28012, 0, 1, '0', 'Account', 1), (28112, 'A01', 'Expenses', 28001, 28012, 28111, 2, '0', 'Account!A01', 1),
    (28113, 'A0101', 'Travel', 28001, 28012, 28112, 3, '1', 'Account!A01!A0101', 1), (28114, 'A0102', 'Office', 28001, 28012, 28112, 3, '1', 'Account!A01!A0102', 2);
insert into t_epm_yearmembertree (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq) values
    (28121, 'Year', 'Year', 28001, 28013, 0, 1, '0', 'Year', 1), (28122, 'FY2024', '2024', 28001, 28013, 28121, 2, '1', 'Year!FY2024', 1);
insert into t_epm_periodmembertree (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq) values
    (28131, 'Period', 'Period', 28001, 28014, 0, 1, '0', 'Period', 1), (28132, 'Q1', 'Quarter 1', 28001, 28014, 28131, 2, '0', 'Period!Q1', 1),
    (28133, 'M_M01', 'January', 28001, 28014, 28132, 3, '1', 'Period!Q1!M_M01', 1), (28134, 'M_M02', 'February', 28001, 28014, 28132, 3, '1', 'Period!Q1!M_M02', 2);
insert into t_epm_versionmembertree (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq) values
    (28141, 'Version', 'Version', 28001, 28015, 0, 1, '0', 'Version', 1), (28142, 'V01', 'Original budget', 28001, 28015, 28141, 2, '1', 'Version!V01', 1);
insert into t_epm_datatypemembertree (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq) values
    (28151, 'DataType', 'Data type', 28001, 28016, 0, 1, '0', 'DataType', 1), (28152, 'Budget', 'Budget', 28001, 28016, 28151, 2, '1', 'DataType!Budget', 1);
insert into t_epm_audittrailmembertree (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq) values
    (28161, 'AuditTrail', 'Audit trail', 28001, 28017, 0, 1, '0', 'AuditTrail', 1), (28162, 'ATTotal', 'Audit trail total', 28001, 28017, 28161, 2, '0', 'AuditTrail!ATTotal', 1),
    (28163, 'EntityInput', 'Entity input', 28001, 28017, 28162, 3, '1', 'AuditTrail!ATTotal!EntityInput', 1);
insert into t_epm_changetypemembertree (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq) values
    (28171, 'ChangeType', 'Change type', 28001, 28018, 0, 1, '0', 'ChangeType', 1), (28172, 'CurrentPeriod', 'Current period', 28001, 28018, 28171, 2, '1', 'ChangeType!CurrentPeriod', 1);
insert into t_epm_currencymembertree (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq) values
    (28181, 'Currency', 'Currency', 28001, 28019, 0, 1, '0', 'Currency', 1), (28182, 'CNY', 'Yuan', 28001, 28019, 28181, 2, '1', 'Currency!CNY', 1);
insert into t_epm_userdefinedmembertree (fid, fnumber, fname, fshownumber, fmodelid, fdimensionid, fparentid, flevel, fisleaf, flongnumber, fdseq) values
    (28191, 'Project', 'Project', 'Project', 28001, 28020, 0, 1, '0', 'Project', 1), (28192, 'PJ01', 'Project group', 'PJ01', 28001, 28020, 28191, 2, '0', 'Project!PJ01', 1),
    (28193, 'PJ0101', 'Project A', 'PJ0101', 28001, 28020, 28192, 3, '1', 'Project!PJ01!PJ0101', 1), (28194, 'PJ0102', 'Project B', 'PJ0102', 28001, 28020, 28192, 3, '1', 'Project!PJ01!PJ0102', 2);
insert into t_eb_businessmodel (fid, fnumber, fname, fmodel) values (28051, 'PrjBudget', 'Project budget', 28001);
insert into t_eb_businessmodelview (fentryid, fid, fseq, fdimension, fview) values (28052, 28051, 1, 28020, 28031);
insert into t_eb_dimensionview (fid, fnumber, fname, fmodel, fdimension) values (28031, 'ProjectView', 'Project view', 28001, 28020);
insert into t_eb_viewmember (fid, fnumber, fname, fmodelid, fdimensionid, fviewid, fmemberid, fparentid, flevel, fisleaf, flongnumber, fdseq) values
    (28195, 'Project', 'Project', 28001, 28020, 28031, 28191, 0, 1, '0', 'Project', 1), (28196, 'PJ01', 'Project group', 28001, 28020, 28031, 28192, 28195, 2, '0', 'Project!PJ01', 1),
    (28197, 'PJ0101', 'Project A', 28001, 28020, 28031, 28193, 28196, 3, '1', 'Project!PJ01!PJ0101', 1), (28198, 'PJ0102', 'Project B', 28001, 28020, 28031, 28194, 28196, 3, '1', 'Project!PJ01!PJ0102', 2);
insert into t_bcm_model (fid, fnumber) values (28001, 'EB_M28');
insert into t_bcm_userdefinedmembertree (fid, fnumber, fname, fmodel, fdimension, fparent, flevel, fisleaf, flongnumber, fdseq) values
    (28191, 'Project', 'Project', 28001, 28020, 0, 1, '0', 'Project', 1), (28192, 'PJ01', 'Project group', 28001, 28020, 28191, 2, '1', 'Project!PJ01', 1);
insert into t_olap_cell (fcube, fmembers, fmeasure, fvalue) values
    ('EB_M28', 'Account=A0101;AuditTrail=EntityInput;ChangeType=CurrentPeriod;Currency=CNY;DataType=Budget;Entity=E0101;Period=M_M01;Project=PJ0101;Version=V01;Year=FY2024', 'FMONEY', 1000),
    ('EB_M28', 'Account=A0101;AuditTrail=EntityInput;ChangeType=CurrentPeriod;Currency=CNY;DataType=Budget;Entity=E0101;Period=M_M01;Project=PJ0102;Version=V01;Year=FY2024', 'FMONEY', 600),
    ('EB_M28', 'Account=A0102;AuditTrail=EntityInput;ChangeType=CurrentPeriod;Currency=CNY;DataType=Budget;Entity=E0101;Period=M_M01;Project=PJ0101;Version=V01;Year=FY2024', 'FMONEY', 300),
    ('EB_M28', 'Account=A0101;AuditTrail=EntityInput;ChangeType=CurrentPeriod;Currency=CNY;DataType=Budget;Entity=E0102;Period=M_M02;Project=PJ0101;Version=V01;Year=FY2024', 'FMONEY', 400);
create table if not exists t_biz_projectbill (fid bigint primary key, fbillno varchar(50), forg bigint, fbizdate date);
comment on column t_biz_projectbill.forg is '->bos_org';
create table if not exists t_biz_projectbillentry (fentryid bigint primary key, fid bigint, fseq int, fcostorg bigint,
    fbudgetitem bigint, fproject bigint, fprojectnum varchar(100), fcostperiod date, famount decimal(19,6));
comment on table t_biz_projectbill is 'biz_projectbill,biz_prjbudgetbill';
comment on table t_biz_projectbillentry is 'biz_projectbill.entryentity,biz_prjbudgetbill.entryentity';
comment on column t_biz_projectbillentry.fcostorg is '->bos_org';
comment on column t_biz_projectbillentry.fbudgetitem is '->epm_accountmembertree';
insert into t_biz_projectbill (fid, fbillno, forg, fbizdate) values (28501, 'PRJ-001', 24001, '2024-01-10'), (28502, 'PRJ-002', 24002, '2024-02-05');
insert into t_biz_projectbillentry (fentryid, fid, fseq, fcostorg, fbudgetitem, fproject, fprojectnum, fcostperiod, famount) values
    (28511, 28501, 1, 24001, 28113, 28193, 'PJ0101', '2024-01-10', 300), (28512, 28501, 2, 24001, 28113, 28194, 'PJ0102', '2024-01-20', 200),
    (28513, 28501, 3, 24001, 28114, 28193, 'PJ0101', '2024-01-15', 100), (28521, 28502, 1, 24002, 28113, 28193, 'PJ0101', '2024-02-05', -900);
insert into t_eb_bgregister (fid, fbillentity, fmodel, fbizmodel, forgfield, fdatefield, famountfield, fbillentry, foperations) values
    (28401, 'biz_projectbill', 28001, 28051, 'org', 'bizdate', 'entryentity.amount', 'entryentity', 'audit');
insert into t_eb_bgregisterdim (fentryid, fid, fseq, fdimension, ffield, fmember) values
    (28411, 28401, 1, 'Entity', 'entryentity.costorg', null), (28412, 28401, 2, 'Account', 'entryentity.budgetitem', null),
    (28413, 28401, 3, 'Year', 'entryentity.costperiod', null), (28414, 28401, 4, 'Period', 'entryentity.costperiod', null),
    (28415, 28401, 5, 'Project', 'entryentity.projectnum', null), (28416, 28401, 6, 'Version', null, 'V01'),
    (28417, 28401, 7, 'DataType', null, 'Budget'), (28418, 28401, 8, 'Currency', null, 'CNY'),
    (28419, 28401, 9, 'ChangeType', null, 'CurrentPeriod'), (28420, 28401, 10, 'AuditTrail', null, 'EntityInput');
-- The same bill on model M01 (biz_prjbudgetbill, business model AunnalBudget): PRJ-003 moves PJ0101's January and
-- PJ0102's February amounts of A0101.
insert into t_biz_projectbill (fid, fbillno, forg, fbizdate) values (28503, 'PRJ-003', 24001, '2024-01-12');
insert into t_biz_projectbillentry (fentryid, fid, fseq, fcostorg, fbudgetitem, fproject, fprojectnum, fcostperiod, famount) values
    (28531, 28503, 1, 24001, 1203, 2403, 'PJ0101', '2024-01-12', 300), (28532, 28503, 2, 24001, 1203, 2404, 'PJ0102', '2024-02-12', 100);
insert into t_eb_bgregister (fid, fbillentity, fmodel, fbizmodel, forgfield, fdatefield, famountfield, fbillentry, foperations) values
    (28402, 'biz_prjbudgetbill', 1, 51, 'org', 'bizdate', 'entryentity.amount', 'entryentity', 'audit');
insert into t_eb_bgregisterdim (fentryid, fid, fseq, fdimension, ffield, fmember) values
    (28431, 28402, 1, 'Entity', 'entryentity.costorg', null), (28432, 28402, 2, 'Account', 'entryentity.budgetitem', null),
    (28433, 28402, 3, 'BudgetPeriod', 'entryentity.costperiod', null), (28434, 28402, 4, 'Project', 'entryentity.projectnum', null),
    (28435, 28402, 5, 'Version', null, 'V01'), (28436, 28402, 6, 'DataType', null, 'Budget'), (28437, 28402, 7, 'Currency', null, 'CNY'),
    (28438, 28402, 8, 'ChangeType', null, 'CurrentPeriod'), (28439, 28402, 9, 'AuditTrail', null, 'EntityInput'),
    (28440, 28402, 10, 'Metric', null, 'Amount'), (28441, 28402, 11, 'InternalCompany', null, 'ICNone');
insert into t_bos_entityobject (fid, fnumber, fname) values ('biz_projectbill', 'biz_projectbill', 'Project approval');
-- End of the external adjustments sample.

-- Sample data: a small but real model for the README's examples and the tests.

insert into t_bos_user (fid, fnumber, fname) values (101, 'admin', 'Administrator');
insert into t_bos_user (fid, fnumber, fname) values (102, 'planner', 'Budget planner');

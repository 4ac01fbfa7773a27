-- The tables and columns that the plug-ins' own SQL names (common/task/CsvTask,
-- opplugin/group/VoucherDataUpgradeOp), no more. The host's database is made from this.
CREATE TABLE t_tcvvt_voucher (
    fid BIGINT PRIMARY KEY,
    forgid BIGINT,
    fnddm VARCHAR(4),
    fkjqj VARCHAR(10),
    fpzz VARCHAR(50),
    fpzh VARCHAR(50),
    fflh VARCHAR(50),
    fpzrq DATE,
    fflzy VARCHAR(255),
    fkmdm BIGINT,
    fjfje DECIMAL(23, 2),
    fdfje DECIMAL(23, 2),
    fwbbz VARCHAR(20),
    fwbjfje DECIMAL(23, 2),
    fwbdfje DECIMAL(23, 2),
    fshr VARCHAR(50),
    fzdr VARCHAR(50),
    fjzr VARCHAR(50),
    fcn VARCHAR(50),
    ffjs VARCHAR(20)
);

CREATE TABLE t_tcvvt_clique_account (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(50)
);

-- Tables the limiter reads its scenes from.
--
-- t_cbs_limit_scene: rate-limit scenes (SceneManager)
--   frange:             0 = NODE, 1 = THREAD, 2 = CLUSTER
--   ftype:              1 = LICENSE (max count from the licence group named by fcode without LICENCE_);
--                       any other code is a plain limit with fmax_count
--   falgorithm:         0 = COUNTER, 1 = FIXED_WINDOW, 2 = SLIDING_WINDOW
--   fwindow_time_unit,
--   flimit_time_unit:   0 = seconds, 1 = minutes, 2 = hours, 3 = days
--   flimit_enable, fwarn_enable, fis_async: '0' = off, anything else = on
--
-- T_MONITOR_RATELIMITER_SCENE: concurrency scenes (ConcurrentSceneManager)
--   fscene_type:        1 = TEMPTABLE, 0 = other
--   flimit_type:        0 = concurrent requests (the only type that is limited)
--   frange:             0 = NODE, 2 = CLUSTER (the codes of t_cbs_limit_scene)
--   ftenant_isolation, ftimeout_kill_sql, flimit_enable: '1' = on
--   fsingle_user_limit_1: '0' = on
--   flock_timeout, fslow_time, fduplicate_window_time: seconds

CREATE TABLE t_lic_group (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100)
);

CREATE TABLE t_cbs_limit_scene (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcode VARCHAR(100),
    fname VARCHAR(200),
    flimit_enable CHAR(1),
    fwarn_enable CHAR(1),
    fwarn_threshold INT,
    frange CHAR(1),
    ftype CHAR(1),
    fis_async CHAR(1),
    falgorithm CHAR(1),
    fmax_count BIGINT,
    fmax_size BIGINT,
    fwindow_time BIGINT,
    fwindow_time_unit CHAR(1),
    flimit_time BIGINT,
    flimit_time_unit CHAR(1),
    fdescription VARCHAR(500),
    finclude_package VARCHAR(500),
    fexclude_package VARCHAR(500),
    fcreated TIMESTAMP,
    fupdated TIMESTAMP
);

CREATE TABLE T_MONITOR_RATELIMITER_SCENE (
    fid BIGINT NOT NULL PRIMARY KEY,
    fscene_name VARCHAR(200),
    fscene_code VARCHAR(100),
    fscene_type INT,
    flimit_type INT,
    frange INT,
    ftenant_isolation CHAR(1),
    fconcurrency BIGINT,
    flock_timeout BIGINT,
    ftimeout_kill_sql CHAR(1),
    fsingle_user_limit_1 CHAR(1),
    fslow_time BIGINT,
    fduplicate_window_time BIGINT,
    flimit_enable CHAR(1),
    fcreated TIMESTAMP,
    fupdated TIMESTAMP
);

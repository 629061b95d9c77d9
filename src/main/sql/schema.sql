-- Database, app user and tables of the app (MariaDB >= 10.2.1).
-- Load: mysql -uroot < schema.sql, then every file of procedures/ in name order.
-- Safe to load again on an existing database: nothing here drops or overwrites data.

CREATE DATABASE IF NOT EXISTS mydb CHARACTER SET utf8mb4;

-- The credentials the Java passes to DriverManager.getConnection.
CREATE USER IF NOT EXISTS 'DB_USER'@'localhost' IDENTIFIED BY 'DB_PASSWORD';
CREATE USER IF NOT EXISTS 'DB_USER'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL ON mydb.* TO 'DB_USER'@'localhost';
GRANT ALL ON mydb.* TO 'DB_USER'@'127.0.0.1';
-- Connector/J 5.1 prepareCall reads the procedure's parameter list from mysql.proc.
GRANT SELECT ON mysql.proc TO 'DB_USER'@'localhost';
GRANT SELECT ON mysql.proc TO 'DB_USER'@'127.0.0.1';

USE mydb;

-- Media columns (image, preview, audio, file) are never NULL: the app calls getBlob(..).getBinaryStream
-- on them, and '' means "no media". Their names, `id` and `tasks_id` are fixed by the raw SQL in SQLExecutor
-- (codes 92, 93, 116, 129, 130, 131).

CREATE TABLE IF NOT EXISTS users (
    id        INT AUTO_INCREMENT PRIMARY KEY,
    name      VARCHAR(255) NOT NULL DEFAULT '',
    email     VARCHAR(255) NOT NULL,
    password  VARCHAR(255) NOT NULL DEFAULT '',
    token     VARCHAR(512) NOT NULL DEFAULT '',   -- FCM device token, '' = none
    score     INT NOT NULL DEFAULT 0,
    paypal_id VARCHAR(255) NOT NULL DEFAULT '',
    image     MEDIUMBLOB NOT NULL DEFAULT '',      -- avatar
    UNIQUE KEY uk_users_email (email)
) ENGINE=InnoDB;

-- One row: the FCM server key, returned as `FCMToken` by the login procedures.
CREATE TABLE IF NOT EXISTS settings (
    id             TINYINT PRIMARY KEY,
    fcm_server_key VARCHAR(512) NOT NULL DEFAULT ''
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS friends (
    id      INT AUTO_INCREMENT PRIMARY KEY,
    inviter INT NOT NULL,                    -- users.id of the sender
    invitee INT NOT NULL,                    -- users.id of the receiver
    status  TINYINT NOT NULL DEFAULT 0,      -- 0 pending, 1 confirmed
    UNIQUE KEY uk_friends_pair (inviter, invitee),
    KEY k_friends_invitee (invitee)
) ENGINE=InnoDB;

-- A teacher's own categories. Row id 2 (no owner) is "not selected": the app sends topic id '2' for a test
-- without topic and uses '2' as a filter; id 0 means "all" and is never stored.
CREATE TABLE IF NOT EXISTS topics (
    id      INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT NULL,
    name    VARCHAR(255) NOT NULL DEFAULT '',
    info    TEXT NOT NULL DEFAULT '',
    KEY k_topics_user (user_id)
) ENGINE=InnoDB;

-- A test. tasks_id always equals id (raw SQL 131 reads `file` of a test WHERE tasks_id = test id).
CREATE TABLE IF NOT EXISTS homework (
    id        INT AUTO_INCREMENT PRIMARY KEY,
    user_id   INT NOT NULL,                  -- owner
    topics_id INT NOT NULL DEFAULT 2,
    name      VARCHAR(255) NOT NULL DEFAULT '',
    info      TEXT NOT NULL DEFAULT '',
    youtube   VARCHAR(255) NOT NULL DEFAULT '',
    `time`    INT NULL,                      -- minutes, NULL = no timer
    price     VARCHAR(32) NULL,              -- NULL = free
    image     MEDIUMBLOB NOT NULL DEFAULT '',
    preview   MEDIUMBLOB NOT NULL DEFAULT '',
    audio     MEDIUMBLOB NOT NULL DEFAULT '',
    `file`    MEDIUMBLOB NOT NULL DEFAULT '',
    file_name VARCHAR(255) NOT NULL DEFAULT '',
    tasks_id  INT NULL,
    KEY k_homework_user (user_id),
    KEY k_homework_tasks_id (tasks_id)
) ENGINE=InnoDB;

-- The tasks of a test, in `position` order (1..n); type 1 quiz, 2 sorting, 3 words, 4 checkbox,
-- 5 sequence, 6 matching, 7 info. Each task has exactly one row in the table of its type.
CREATE TABLE IF NOT EXISTS tasks (
    id          INT AUTO_INCREMENT PRIMARY KEY,
    homework_id INT NOT NULL,
    position    INT NOT NULL DEFAULT 0,
    type        TINYINT NOT NULL,
    name        TEXT NOT NULL DEFAULT '',    -- question text, shown in the task list
    KEY k_tasks_homework (homework_id, position)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS quiz (
    id            INT AUTO_INCREMENT PRIMARY KEY,
    tasks_id      INT NOT NULL,
    quiz_question TEXT NOT NULL DEFAULT '',
    quiz_answer1  TEXT NOT NULL DEFAULT '',
    quiz_answer2  TEXT NOT NULL DEFAULT '',
    quiz_answer3  TEXT NOT NULL DEFAULT '',
    quiz_answer4  TEXT NOT NULL DEFAULT '',
    quiz_correct  VARCHAR(8) NOT NULL DEFAULT '1',   -- 1..4
    explanation   TEXT NOT NULL DEFAULT '',
    youtube       VARCHAR(255) NOT NULL DEFAULT '',
    image         MEDIUMBLOB NOT NULL DEFAULT '',
    preview       MEDIUMBLOB NOT NULL DEFAULT '',
    audio         MEDIUMBLOB NOT NULL DEFAULT '',
    `file`        MEDIUMBLOB NOT NULL DEFAULT '',
    file_name     VARCHAR(255) NOT NULL DEFAULT '',
    UNIQUE KEY uk_quiz_task (tasks_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS sorting (
    id            INT AUTO_INCREMENT PRIMARY KEY,
    tasks_id      INT NOT NULL,
    sort_question TEXT NOT NULL DEFAULT '',
    sort_answer1  TEXT NOT NULL DEFAULT '',      -- group 1 name
    sort_answer2  TEXT NOT NULL DEFAULT '',      -- group 2 name
    correct       TEXT NOT NULL DEFAULT '',      -- group (1/2) of each item, by item id order, ';'-joined
    explanation   TEXT NOT NULL DEFAULT '',
    youtube       VARCHAR(255) NOT NULL DEFAULT '',
    image         MEDIUMBLOB NOT NULL DEFAULT '',
    preview       MEDIUMBLOB NOT NULL DEFAULT '',
    audio         MEDIUMBLOB NOT NULL DEFAULT '',
    `file`        MEDIUMBLOB NOT NULL DEFAULT '',
    file_name     VARCHAR(255) NOT NULL DEFAULT '',
    UNIQUE KEY uk_sorting_task (tasks_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS sorting_tasks (
    id        INT AUTO_INCREMENT PRIMARY KEY,
    parent_id INT NOT NULL,                      -- sorting.id
    task_text TEXT NOT NULL DEFAULT '',
    KEY k_sorting_tasks_parent (parent_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS words (
    id          INT AUTO_INCREMENT PRIMARY KEY,
    tasks_id    INT NOT NULL,
    question    TEXT NOT NULL DEFAULT '',
    answer      TEXT NOT NULL DEFAULT '',
    answer_type VARCHAR(8) NOT NULL DEFAULT '0',  -- 0 text, 1 number
    explanation TEXT NOT NULL DEFAULT '',
    youtube     VARCHAR(255) NOT NULL DEFAULT '',
    image       MEDIUMBLOB NOT NULL DEFAULT '',
    preview     MEDIUMBLOB NOT NULL DEFAULT '',
    audio       MEDIUMBLOB NOT NULL DEFAULT '',
    `file`      MEDIUMBLOB NOT NULL DEFAULT '',
    file_name   VARCHAR(255) NOT NULL DEFAULT '',
    UNIQUE KEY uk_words_task (tasks_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS checkbox (
    id          INT AUTO_INCREMENT PRIMARY KEY,
    tasks_id    INT NOT NULL,
    question    TEXT NOT NULL DEFAULT '',
    correct     TEXT NOT NULL DEFAULT '',        -- ids of the correct options, ';'-joined
    explanation TEXT NOT NULL DEFAULT '',
    youtube     VARCHAR(255) NOT NULL DEFAULT '',
    image       MEDIUMBLOB NOT NULL DEFAULT '',
    preview     MEDIUMBLOB NOT NULL DEFAULT '',
    audio       MEDIUMBLOB NOT NULL DEFAULT '',
    `file`      MEDIUMBLOB NOT NULL DEFAULT '',
    file_name   VARCHAR(255) NOT NULL DEFAULT '',
    UNIQUE KEY uk_checkbox_task (tasks_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS checkbox_tasks (
    id        INT AUTO_INCREMENT PRIMARY KEY,
    parent_id INT NOT NULL,                      -- checkbox.id
    task_text TEXT NOT NULL DEFAULT '',
    KEY k_checkbox_tasks_parent (parent_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS `sequence` (
    id          INT AUTO_INCREMENT PRIMARY KEY,
    tasks_id    INT NOT NULL,
    question    TEXT NOT NULL DEFAULT '',
    correct     TEXT NOT NULL DEFAULT '',        -- item ids in the correct order, ';'-joined
    explanation TEXT NOT NULL DEFAULT '',
    youtube     VARCHAR(255) NOT NULL DEFAULT '',
    image       MEDIUMBLOB NOT NULL DEFAULT '',
    preview     MEDIUMBLOB NOT NULL DEFAULT '',
    audio       MEDIUMBLOB NOT NULL DEFAULT '',
    `file`      MEDIUMBLOB NOT NULL DEFAULT '',
    file_name   VARCHAR(255) NOT NULL DEFAULT '',
    UNIQUE KEY uk_sequence_task (tasks_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS sequence_tasks (
    id        INT AUTO_INCREMENT PRIMARY KEY,
    parent_id INT NOT NULL,                      -- sequence.id
    task_text TEXT NOT NULL DEFAULT '',
    position  INT NOT NULL DEFAULT 0,            -- 1-based place in the editor
    KEY k_sequence_tasks_parent (parent_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS matching (
    id          INT AUTO_INCREMENT PRIMARY KEY,
    tasks_id    INT NOT NULL,
    question    TEXT NOT NULL DEFAULT '',
    correct     TEXT NOT NULL DEFAULT '',        -- pair ids, ';'-joined
    explanation TEXT NOT NULL DEFAULT '',
    youtube     VARCHAR(255) NOT NULL DEFAULT '',
    image       MEDIUMBLOB NOT NULL DEFAULT '',
    preview     MEDIUMBLOB NOT NULL DEFAULT '',
    audio       MEDIUMBLOB NOT NULL DEFAULT '',
    `file`      MEDIUMBLOB NOT NULL DEFAULT '',
    file_name   VARCHAR(255) NOT NULL DEFAULT '',
    UNIQUE KEY uk_matching_task (tasks_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS matching_tasks (
    id          INT AUTO_INCREMENT PRIMARY KEY,
    parent_id   INT NOT NULL,                    -- matching.id
    task_text   TEXT NOT NULL DEFAULT '',        -- left side
    answer_text TEXT NOT NULL DEFAULT '',        -- right side
    KEY k_matching_tasks_parent (parent_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS info (
    id        INT AUTO_INCREMENT PRIMARY KEY,
    tasks_id  INT NOT NULL,
    question  TEXT NOT NULL DEFAULT '',
    youtube   VARCHAR(255) NOT NULL DEFAULT '',
    image     MEDIUMBLOB NOT NULL DEFAULT '',
    preview   MEDIUMBLOB NOT NULL DEFAULT '',
    audio     MEDIUMBLOB NOT NULL DEFAULT '',
    `file`    MEDIUMBLOB NOT NULL DEFAULT '',
    file_name VARCHAR(255) NOT NULL DEFAULT '',
    UNIQUE KEY uk_info_task (tasks_id)
) ENGINE=InnoDB;

-- A test given to a student, once per play mode (1 exam, 2 training).
-- status 1 in progress, 2 not started, 3 completed.
CREATE TABLE IF NOT EXISTS student_homework (
    id          INT AUTO_INCREMENT PRIMARY KEY,
    student_id  INT NOT NULL,
    homework_id INT NOT NULL,
    teacher_id  INT NOT NULL,
    mode        TINYINT NOT NULL DEFAULT 1,
    status      TINYINT NOT NULL DEFAULT 2,
    dt_begin    DATETIME NULL,
    dt_end      DATETIME NULL,
    UNIQUE KEY uk_student_homework (student_id, homework_id, mode),
    KEY k_student_homework_teacher (teacher_id),
    KEY k_student_homework_homework (homework_id)
) ENGINE=InnoDB;

-- One answer per student and task (exam mode only); a new answer to the same task replaces the old one.
CREATE TABLE IF NOT EXISTS results (
    id             INT AUTO_INCREMENT PRIMARY KEY,
    student_id     INT NOT NULL,
    homework_id    INT NOT NULL,
    tasks_id       INT NOT NULL,
    selected       TEXT NOT NULL DEFAULT '',
    correct_answer TEXT NOT NULL DEFAULT '',
    is_correct     TINYINT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_results_task (student_id, tasks_id),
    KEY k_results_homework (homework_id, student_id)
) ENGINE=InnoDB;

-- Tests submitted to the public store; the product id is the test id.
CREATE TABLE IF NOT EXISTS public_tests (
    id              INT AUTO_INCREMENT PRIMARY KEY,
    homework_id     INT NOT NULL,
    user_id         INT NOT NULL,                -- author
    public_topic_id INT NOT NULL DEFAULT 1,      -- 1..10
    language        TINYINT NOT NULL DEFAULT 0,  -- 0 / 1
    is_confirmed    TINYINT NOT NULL DEFAULT 0,  -- 0 under review, 1 public
    UNIQUE KEY uk_public_tests (homework_id, language)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS public_grades (
    user_id     INT NOT NULL,
    homework_id INT NOT NULL,
    grade       DECIMAL(3,1) NOT NULL,
    PRIMARY KEY (user_id, homework_id),
    KEY k_public_grades_homework (homework_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS purchases (
    id          INT AUTO_INCREMENT PRIMARY KEY,
    user_id     INT NOT NULL,
    homework_id INT NOT NULL,
    price       VARCHAR(32) NULL,                -- the test's price when bought
    dt          DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY k_purchases_homework (homework_id),
    KEY k_purchases_user (user_id)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS feedback (
    id      INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT NULL,
    `text`  TEXT NOT NULL,
    dt      DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB;

-- Seed rows (kept as they are when already present).
INSERT IGNORE INTO settings (id, fcm_server_key) VALUES (1, 'FCM_SERVER_KEY');
INSERT IGNORE INTO topics (id, user_id, name, info) VALUES (2, NULL, 'not selected', '');

USE mydb;

-- A teacher's own topics. Topic id 2 is the seeded "not selected" row (schema.sql).

DELIMITER $$

-- 47: called as CALL getTopics(<userId unquoted>); oldest first (the app selects the last one after adding).
CREATE OR REPLACE PROCEDURE getTopics(IN p_user_id VARCHAR(32))
BEGIN
    SELECT id, name FROM topics WHERE user_id = p_user_id ORDER BY id;
END$$

-- 48
CREATE OR REPLACE PROCEDURE saveTopic(IN p_name VARCHAR(255), IN p_user_id VARCHAR(32), IN p_info TEXT)
BEGIN
    INSERT INTO topics (name, user_id, info) VALUES (p_name, p_user_id, p_info);
END$$

-- 49: the topic's tests fall back to "not selected".
CREATE OR REPLACE PROCEDURE deleteTopic2(IN p_topic_id VARCHAR(32))
BEGIN
    IF p_topic_id <> '2' THEN
        UPDATE homework SET topics_id = 2 WHERE topics_id = p_topic_id;
        DELETE FROM topics WHERE id = p_topic_id;
    END IF;
END$$

-- 50
CREATE OR REPLACE PROCEDURE getTopicInfo(IN p_topic_id VARCHAR(32))
BEGIN
    SELECT info, name FROM topics WHERE id = p_topic_id;
END$$

-- 7 (ActivityShareLesson, sharing a topic): gives each of p_teacher_id's tests in topic p_topic_id, not
-- started, to the user with e-mail p_email; tests already given in that mode are kept. p_mode '2' is
-- training, anything else exam (the topic share sends no mode).
CREATE OR REPLACE PROCEDURE allowHomework_v2(IN p_email VARCHAR(255), IN p_teacher_id VARCHAR(32),
                                             IN p_topic_id VARCHAR(32), IN p_mode VARCHAR(8))
BEGIN
    INSERT IGNORE INTO student_homework (student_id, homework_id, teacher_id, mode, status)
    SELECT u.id, h.id, p_teacher_id, IF(p_mode = '2', 2, 1), 2
    FROM users u JOIN homework h ON h.user_id = p_teacher_id AND h.topics_id = p_topic_id
    WHERE u.email = p_email;
END$$

-- 51
CREATE OR REPLACE PROCEDURE saveTopicInfo(IN p_topic_id VARCHAR(32), IN p_info TEXT, IN p_name VARCHAR(255))
BEGIN
    UPDATE topics SET info = p_info, name = p_name WHERE id = p_topic_id;
END$$

DELIMITER ;

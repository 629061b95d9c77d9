USE mydb;

-- Tests given to a student (`student_homework`: one row per student, test and play mode 1 exam / 2 training;
-- status 1 in progress, 2 not started, 3 completed). Filters: '0' = all.

DELIMITER $$

-- 8 (also JDBC in FragmentStudentTests): tests given to me. `image` = the test's preview picture.
CREATE OR REPLACE PROCEDURE getUserHomeworks_v3(IN p_student_id VARCHAR(32), IN p_teacher VARCHAR(32),
                                                IN p_status VARCHAR(8), IN p_mode VARCHAR(8))
BEGIN
    SELECT h.id, h.name, u.name AS teacher, tp.name AS topic, h.preview AS image, sh.status, sh.mode
    FROM student_homework sh
    JOIN homework h ON h.id = sh.homework_id
    JOIN users u ON u.id = sh.teacher_id
    LEFT JOIN topics tp ON tp.id = h.topics_id
    WHERE sh.student_id = p_student_id
      AND (p_teacher = '0' OR sh.teacher_id = p_teacher)
      AND (p_status = '0' OR sh.status = p_status)
      AND (p_mode = '0' OR sh.mode = p_mode)
    ORDER BY sh.id DESC;
END$$

-- 134 (also JDBC in FragmentMyCompletedTests): my runs with their score. `image` = the teacher's avatar
-- (shown next to the teacher's name).
CREATE OR REPLACE PROCEDURE getUserHomeworks_v4(IN p_student_id VARCHAR(32), IN p_teacher VARCHAR(32),
                                                IN p_status VARCHAR(8), IN p_mode VARCHAR(8))
BEGIN
    SELECT h.id, h.name, u.name AS teacher, tp.name AS topic,
           (SELECT SUM(r.is_correct) FROM results r
             WHERE r.homework_id = h.id AND r.student_id = sh.student_id) AS count_correct,
           (SELECT COUNT(*) FROM tasks t WHERE t.homework_id = h.id) AS count_all,
           sh.dt_begin, sh.dt_end, u.image
    FROM student_homework sh
    JOIN homework h ON h.id = sh.homework_id
    JOIN users u ON u.id = sh.teacher_id
    LEFT JOIN topics tp ON tp.id = h.topics_id
    WHERE sh.student_id = p_student_id
      AND (p_teacher = '0' OR sh.teacher_id = p_teacher)
      AND (p_status = '0' OR sh.status = p_status)
      AND (p_mode = '0' OR sh.mode = p_mode)
    ORDER BY sh.id DESC;
END$$

-- 111: give test p_test_id to the user with e-mail p_email in play mode p_mode. One result set, three rows
-- of `result`: 1) emailNotExists / testAlreadyShared / the student's FCM token ('' = no push);
-- 2) the teacher's name; 3) the test name.
CREATE OR REPLACE PROCEDURE shareTestByEmail_v2(IN p_email VARCHAR(255), IN p_teacher_id VARCHAR(32),
                                                IN p_test_id VARCHAR(32), IN p_mode VARCHAR(8))
BEGIN
    DECLARE v_student_id INT;
    DECLARE v_result VARCHAR(512);

    SET v_student_id = (SELECT id FROM users WHERE email = p_email LIMIT 1);
    IF v_student_id IS NULL THEN
        SET v_result = 'emailNotExists';
    ELSEIF EXISTS (SELECT 1 FROM student_homework
                   WHERE student_id = v_student_id AND homework_id = p_test_id AND mode = p_mode) THEN
        SET v_result = 'testAlreadyShared';
    ELSE
        INSERT INTO student_homework (student_id, homework_id, teacher_id, mode, status)
        VALUES (v_student_id, p_test_id, p_teacher_id, p_mode, 2);
        SET v_result = (SELECT token FROM users WHERE id = v_student_id);
    END IF;

    SELECT COALESCE(v_result, '') AS result
    UNION ALL
    SELECT COALESCE((SELECT name FROM users WHERE id = p_teacher_id), '')
    UNION ALL
    SELECT COALESCE((SELECT name FROM homework WHERE id = p_test_id), '');
END$$

-- 114: the test behind a typed code; no row = unknown code. The code a student is given is the share
-- link the teacher sends (DialogShareTest, "share_test_by_code": ".../<test id>/<teacher id>/<mode>", in the
-- message with its '/' written as %2F), pasted whole or only its end; it is read as addTestByLink reads
-- the opened link: the last three '/'-parts. The test must be the teacher's own, the mode 1 or 2.
CREATE OR REPLACE PROCEDURE getTestByCode(IN p_code TEXT)
BEGIN
    DECLARE v_code TEXT DEFAULT SUBSTRING_INDEX(REPLACE(TRIM(p_code), '%2F', '/'), '/', -3);

    SELECT h.id AS homework_id, h.user_id AS teacher_id, SUBSTRING_INDEX(v_code, '/', -1) AS mode, h.name
    FROM homework h
    WHERE CAST(h.id AS CHAR) = SUBSTRING_INDEX(v_code, '/', 1)
      AND CAST(h.user_id AS CHAR) = SUBSTRING_INDEX(SUBSTRING_INDEX(v_code, '/', 2), '/', -1)
      AND SUBSTRING_INDEX(v_code, '/', -1) IN ('1', '2')
      AND v_code LIKE '%/%/%';
END$$

-- 41: `count` 0 = not given to me yet in that mode.
CREATE OR REPLACE PROCEDURE checkStudentHomework_v2(IN p_user_id VARCHAR(32), IN p_test_id VARCHAR(32),
                                                    IN p_mode VARCHAR(8))
BEGIN
    SELECT COUNT(*) AS `count`
    FROM student_homework
    WHERE student_id = p_user_id AND homework_id = p_test_id AND mode = p_mode;
END$$

-- 113: add the test to my list, not started.
CREATE OR REPLACE PROCEDURE addSharedTest(IN p_user_id VARCHAR(32), IN p_test_id VARCHAR(32),
                                          IN p_teacher_id VARCHAR(32), IN p_mode VARCHAR(8))
BEGIN
    INSERT IGNORE INTO student_homework (student_id, homework_id, teacher_id, mode, status)
    VALUES (p_user_id, p_test_id, p_teacher_id, p_mode, 2);
END$$

-- 143: share link .../testId/teacherId/mode opened by p_user_id. `name` = '1' when the test was already
-- given to me in that mode, else the test is added and `name` is its name.
CREATE OR REPLACE PROCEDURE addTestByLink(IN p_user_id VARCHAR(32), IN p_test_id VARCHAR(32),
                                          IN p_teacher_id VARCHAR(32), IN p_mode VARCHAR(8))
BEGIN
    IF EXISTS (SELECT 1 FROM student_homework
               WHERE student_id = p_user_id AND homework_id = p_test_id AND mode = p_mode) THEN
        SELECT '1' AS name;
    ELSE
        INSERT INTO student_homework (student_id, homework_id, teacher_id, mode, status)
        VALUES (p_user_id, p_test_id, p_teacher_id, p_mode, 2);
        SELECT COALESCE((SELECT name FROM homework WHERE id = p_test_id), '') AS name;
    END IF;
END$$

DELIMITER ;

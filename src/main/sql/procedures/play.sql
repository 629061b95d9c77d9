USE mydb;

-- Playing a test. Status and answers are written only in exam mode (the callers skip training mode).
-- The save*Result procedures store the answer and whether it was right, judged as the client judges
-- it (FragmentPlay*.saveTempResult): exact string equality, ignoring case for words; info is always right.

DELIMITER $$

-- 26: start (status '1', dt_begin, NULL) or end (status '3', NULL, dt_end) of the exam-mode assignment.
-- A NULL date keeps the stored begin; the end date is set on end and cleared on start.
-- One result set, three rows of `result`: 1) FCM token of the teacher who gave the test ('' = no push);
-- 2) the player's name; 3) the test name.
CREATE OR REPLACE PROCEDURE updateHomeworkStatus(IN p_test_id VARCHAR(32), IN p_user_id VARCHAR(32),
                                                 IN p_status VARCHAR(8), IN p_dt_begin VARCHAR(32),
                                                 IN p_dt_end VARCHAR(32))
BEGIN
    UPDATE student_homework
    SET status = p_status, dt_begin = COALESCE(p_dt_begin, dt_begin), dt_end = p_dt_end
    WHERE homework_id = p_test_id AND student_id = p_user_id AND mode = 1;

    SELECT COALESCE((SELECT u.token FROM student_homework sh JOIN users u ON u.id = sh.teacher_id
                     WHERE sh.homework_id = p_test_id AND sh.student_id = p_user_id AND sh.mode = 1
                     LIMIT 1),
                    (SELECT u.token FROM homework h JOIN users u ON u.id = h.user_id WHERE h.id = p_test_id),
                    '') AS result
    UNION ALL
    SELECT COALESCE((SELECT name FROM users WHERE id = p_user_id), '')
    UNION ALL
    SELECT COALESCE((SELECT name FROM homework WHERE id = p_test_id), '');
END$$

-- 64: one row per answered task, in task order; the row count is where the test resumes.
CREATE OR REPLACE PROCEDURE getCompletedTasks(IN p_test_id VARCHAR(32), IN p_user_id VARCHAR(32))
BEGIN
    SELECT r.tasks_id, r.is_correct AS completed, t.type
    FROM results r JOIN tasks t ON t.id = r.tasks_id
    WHERE r.homework_id = p_test_id AND r.student_id = p_user_id
    ORDER BY t.position, t.id;
END$$

-- The answer of one student to one task (a new answer replaces the old one), for the save*Result procedures.
CREATE OR REPLACE PROCEDURE saveResult(IN p_user_id VARCHAR(32), IN p_task_id VARCHAR(32), IN p_test_id VARCHAR(32),
                                       IN p_selected TEXT, IN p_correct TEXT, IN p_is_correct TINYINT)
BEGIN
    INSERT INTO results (student_id, homework_id, tasks_id, selected, correct_answer, is_correct)
    VALUES (p_user_id, p_test_id, p_task_id, p_selected, p_correct, p_is_correct)
    ON DUPLICATE KEY UPDATE homework_id = VALUES(homework_id), selected = VALUES(selected),
        correct_answer = VALUES(correct_answer), is_correct = VALUES(is_correct);
END$$

-- 10: selected / correct are answer numbers 1..4.
CREATE OR REPLACE PROCEDURE saveQuizResult(IN p_selected TEXT, IN p_correct TEXT, IN p_user_id VARCHAR(32),
                                           IN p_task_id VARCHAR(32), IN p_test_id VARCHAR(32))
BEGIN
    CALL saveResult(p_user_id, p_task_id, p_test_id, p_selected, p_correct, BINARY p_selected = BINARY p_correct);
END$$

-- 53: groups of the items, ';'-joined.
CREATE OR REPLACE PROCEDURE saveSortResult(IN p_selected TEXT, IN p_correct TEXT, IN p_user_id VARCHAR(32),
                                           IN p_task_id VARCHAR(32), IN p_test_id VARCHAR(32))
BEGIN
    CALL saveResult(p_user_id, p_task_id, p_test_id, p_selected, p_correct, BINARY p_selected = BINARY p_correct);
END$$

-- 69: typed answer; case does not matter (the client uses equalsIgnoreCase).
CREATE OR REPLACE PROCEDURE saveWordsResult(IN p_selected TEXT, IN p_correct TEXT, IN p_user_id VARCHAR(32),
                                            IN p_task_id VARCHAR(32), IN p_test_id VARCHAR(32))
BEGIN
    CALL saveResult(p_user_id, p_task_id, p_test_id, p_selected, p_correct,
                    BINARY LOWER(p_selected) = BINARY LOWER(p_correct));
END$$

-- 73: selected option ids, ';'-joined.
CREATE OR REPLACE PROCEDURE saveCheckboxResult(IN p_selected TEXT, IN p_correct TEXT, IN p_user_id VARCHAR(32),
                                               IN p_task_id VARCHAR(32), IN p_test_id VARCHAR(32))
BEGIN
    CALL saveResult(p_user_id, p_task_id, p_test_id, p_selected, p_correct, BINARY p_selected = BINARY p_correct);
END$$

-- 83: item ids in the chosen order, ';'-joined.
CREATE OR REPLACE PROCEDURE saveSequenceResult(IN p_selected TEXT, IN p_correct TEXT, IN p_user_id VARCHAR(32),
                                               IN p_task_id VARCHAR(32), IN p_test_id VARCHAR(32))
BEGIN
    CALL saveResult(p_user_id, p_task_id, p_test_id, p_selected, p_correct, BINARY p_selected = BINARY p_correct);
END$$

-- 106: chosen pair ids, ';'-joined.
CREATE OR REPLACE PROCEDURE saveMatchingResult(IN p_selected TEXT, IN p_correct TEXT, IN p_user_id VARCHAR(32),
                                               IN p_task_id VARCHAR(32), IN p_test_id VARCHAR(32))
BEGIN
    CALL saveResult(p_user_id, p_task_id, p_test_id, p_selected, p_correct, BINARY p_selected = BINARY p_correct);
END$$

-- 123: note the argument order (user, task, test); an info task counts as answered right.
CREATE OR REPLACE PROCEDURE saveInfoResult(IN p_user_id VARCHAR(32), IN p_task_id VARCHAR(32),
                                           IN p_test_id VARCHAR(32))
BEGIN
    CALL saveResult(p_user_id, p_task_id, p_test_id, '', '', 1);
END$$

DELIMITER ;

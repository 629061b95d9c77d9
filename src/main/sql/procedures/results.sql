USE mydb;

-- Results of given tests. count_all = number of tasks of the test (info tasks included, as in the
-- client's own count); count_correct = right answers, NULL when nothing was answered yet.

DELIMITER $$

-- 65: the student's answers in task order; `correct` '1'/'0', `image` = the task's image.
CREATE OR REPLACE PROCEDURE getHomeworkResults_v2(IN p_test_id VARCHAR(32), IN p_student_id VARCHAR(32))
BEGIN
    SELECT r.tasks_id, t.name, r.is_correct AS correct, r.selected,
           COALESCE(q.image, so.image, w.image, c.image, sq.image, m.image, i.image, '') AS image,
           t.type
    FROM results r
    JOIN tasks t ON t.id = r.tasks_id
    LEFT JOIN quiz q ON t.type = 1 AND q.tasks_id = t.id
    LEFT JOIN sorting so ON t.type = 2 AND so.tasks_id = t.id
    LEFT JOIN words w ON t.type = 3 AND w.tasks_id = t.id
    LEFT JOIN checkbox c ON t.type = 4 AND c.tasks_id = t.id
    LEFT JOIN `sequence` sq ON t.type = 5 AND sq.tasks_id = t.id
    LEFT JOIN matching m ON t.type = 6 AND m.tasks_id = t.id
    LEFT JOIN info i ON t.type = 7 AND i.tasks_id = t.id
    WHERE r.homework_id = p_test_id AND r.student_id = p_student_id
    ORDER BY t.position, t.id;
END$$

-- 137: begin and end of the student's run (the exam-mode assignment first).
CREATE OR REPLACE PROCEDURE getHomeworkPassageTime(IN p_test_id VARCHAR(32), IN p_student_id VARCHAR(32))
BEGIN
    SELECT dt_begin, dt_end
    FROM student_homework
    WHERE homework_id = p_test_id AND student_id = p_student_id
    ORDER BY mode
    LIMIT 1;
END$$

-- 14 (also JDBC in FragmentTeacherResults): the tests I gave, one row per student and assignment.
-- Filters: '0' = all; p_status '1'..'3'; p_topic a topic id. `image` = the student's avatar.
CREATE OR REPLACE PROCEDURE getResults3(IN p_teacher_id VARCHAR(32), IN p_student VARCHAR(32),
                                        IN p_status VARCHAR(8), IN p_topic VARCHAR(32))
BEGIN
    SELECT h.id, h.name AS lesson, u.name AS user, sh.student_id AS studentId, tp.name AS topic,
           (SELECT COUNT(*) FROM tasks t WHERE t.homework_id = h.id) AS count_all,
           (SELECT SUM(r.is_correct) FROM results r
             WHERE r.homework_id = h.id AND r.student_id = sh.student_id) AS count_correct,
           sh.dt_begin, sh.dt_end, u.image, sh.status
    FROM student_homework sh
    JOIN homework h ON h.id = sh.homework_id
    JOIN users u ON u.id = sh.student_id
    LEFT JOIN topics tp ON tp.id = h.topics_id
    WHERE sh.teacher_id = p_teacher_id
      AND (p_student = '0' OR sh.student_id = p_student)
      AND (p_status = '0' OR sh.status = p_status)
      AND (p_topic = '0' OR h.topics_id = p_topic)
    ORDER BY sh.id DESC;
END$$

-- 43: removes the student's answers and the assignment, so the row leaves getResults3.
CREATE OR REPLACE PROCEDURE deleteResults(IN p_test_id VARCHAR(32), IN p_student_id VARCHAR(32))
BEGIN
    DELETE FROM results WHERE homework_id = p_test_id AND student_id = p_student_id;
    DELETE FROM student_homework WHERE homework_id = p_test_id AND student_id = p_student_id;
END$$

DELIMITER ;

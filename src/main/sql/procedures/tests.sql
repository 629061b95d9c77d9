USE mydb;

-- Tests (`homework`) and their task list. Task positions are 1..n; the client's move/delete codes send
-- 0-based list indexes.

DELIMITER $$

-- 94 (also JDBC in FragmentLessons): my tests, newest first (after creating a test the app opens
-- the first row). p_topic: '0' all, '2' no topic, else a topic id.
CREATE OR REPLACE PROCEDURE getTeacherHomeworks4(IN p_user_id VARCHAR(32), IN p_topic VARCHAR(32))
BEGIN
    SELECT id, name, preview
    FROM homework
    WHERE user_id = p_user_id AND (p_topic = '0' OR topics_id = p_topic)
    ORDER BY id DESC;
END$$

-- 4: new test; answers its `id`. Empty time / price are stored as NULL (no timer / free).
CREATE OR REPLACE PROCEDURE saveHomework_v4(IN p_name VARCHAR(255), IN p_user_id VARCHAR(32),
                                            IN p_topic_id VARCHAR(32), IN p_info TEXT,
                                            IN p_youtube VARCHAR(255), IN p_time VARCHAR(32),
                                            IN p_price VARCHAR(32))
BEGIN
    DECLARE v_id INT;
    INSERT INTO homework (name, user_id, topics_id, info, youtube, `time`, price)
    VALUES (p_name, p_user_id, p_topic_id, p_info, p_youtube, NULLIF(p_time, ''), NULLIF(p_price, ''));
    SET v_id = LAST_INSERT_ID();
    UPDATE homework SET tasks_id = id WHERE id = v_id;
    SELECT v_id AS id;
END$$

-- 40: edit a test.
CREATE OR REPLACE PROCEDURE saveHomeworkInfo5(IN p_test_id VARCHAR(32), IN p_info TEXT,
                                              IN p_name VARCHAR(255), IN p_topic_id VARCHAR(32),
                                              IN p_youtube VARCHAR(255), IN p_time VARCHAR(32),
                                              IN p_price VARCHAR(32))
BEGIN
    UPDATE homework
    SET info = p_info, name = p_name, topics_id = p_topic_id, youtube = p_youtube,
        `time` = NULLIF(p_time, ''), price = NULLIF(p_price, '')
    WHERE id = p_test_id;
END$$

-- 39: `audio` is a flag: '0' = no audio.
CREATE OR REPLACE PROCEDURE getHomeworkInfo_v2(IN p_test_id VARCHAR(32))
BEGIN
    SELECT info, name, price, `time`, topics_id, youtube, image,
           IF(LENGTH(audio) > 0, '1', '0') AS audio, file_name
    FROM homework
    WHERE id = p_test_id;
END$$

-- 5: the test with its tasks, type rows, child items, assignments, results and public entries.
CREATE OR REPLACE PROCEDURE deleteHomework(IN p_test_id VARCHAR(32))
BEGIN
    DELETE c FROM sorting_tasks c JOIN sorting s ON s.id = c.parent_id JOIN tasks t ON t.id = s.tasks_id
        WHERE t.homework_id = p_test_id;
    DELETE c FROM checkbox_tasks c JOIN checkbox s ON s.id = c.parent_id JOIN tasks t ON t.id = s.tasks_id
        WHERE t.homework_id = p_test_id;
    DELETE c FROM sequence_tasks c JOIN `sequence` s ON s.id = c.parent_id JOIN tasks t ON t.id = s.tasks_id
        WHERE t.homework_id = p_test_id;
    DELETE c FROM matching_tasks c JOIN matching s ON s.id = c.parent_id JOIN tasks t ON t.id = s.tasks_id
        WHERE t.homework_id = p_test_id;
    DELETE s FROM quiz s JOIN tasks t ON t.id = s.tasks_id WHERE t.homework_id = p_test_id;
    DELETE s FROM sorting s JOIN tasks t ON t.id = s.tasks_id WHERE t.homework_id = p_test_id;
    DELETE s FROM words s JOIN tasks t ON t.id = s.tasks_id WHERE t.homework_id = p_test_id;
    DELETE s FROM checkbox s JOIN tasks t ON t.id = s.tasks_id WHERE t.homework_id = p_test_id;
    DELETE s FROM `sequence` s JOIN tasks t ON t.id = s.tasks_id WHERE t.homework_id = p_test_id;
    DELETE s FROM matching s JOIN tasks t ON t.id = s.tasks_id WHERE t.homework_id = p_test_id;
    DELETE s FROM info s JOIN tasks t ON t.id = s.tasks_id WHERE t.homework_id = p_test_id;
    DELETE FROM tasks WHERE homework_id = p_test_id;
    DELETE FROM results WHERE homework_id = p_test_id;
    DELETE FROM student_homework WHERE homework_id = p_test_id;
    DELETE FROM public_tests WHERE homework_id = p_test_id;
    DELETE FROM public_grades WHERE homework_id = p_test_id;
    DELETE FROM homework WHERE id = p_test_id;
END$$

-- The task list of a test: result set 1 of getAllTestTasks (preview comes from the task's type row).
CREATE OR REPLACE PROCEDURE getHomeworkTasks2(IN p_test_id VARCHAR(32))
BEGIN
    SELECT t.id, t.name, t.position,
           COALESCE(q.preview, so.preview, w.preview, c.preview, sq.preview, m.preview, i.preview, '') AS preview,
           t.type
    FROM tasks t
    LEFT JOIN quiz q ON t.type = 1 AND q.tasks_id = t.id
    LEFT JOIN sorting so ON t.type = 2 AND so.tasks_id = t.id
    LEFT JOIN words w ON t.type = 3 AND w.tasks_id = t.id
    LEFT JOIN checkbox c ON t.type = 4 AND c.tasks_id = t.id
    LEFT JOIN `sequence` sq ON t.type = 5 AND sq.tasks_id = t.id
    LEFT JOIN matching m ON t.type = 6 AND m.tasks_id = t.id
    LEFT JOIN info i ON t.type = 7 AND i.tasks_id = t.id
    WHERE t.homework_id = p_test_id
    ORDER BY t.position, t.id;
END$$

-- LoadTestTasks: 13 result sets, always all of them (empty ones included). Type rows in task position
-- order, child items by id (sequence items by their position).
CREATE OR REPLACE PROCEDURE getAllTestTasks(IN p_test_id VARCHAR(32))
BEGIN
    -- 1. tasks
    CALL getHomeworkTasks2(p_test_id);

    -- 2. quiz
    SELECT x.id, x.quiz_question, x.quiz_answer1, x.quiz_answer2, x.quiz_answer3, x.quiz_answer4,
           x.quiz_correct, x.explanation, x.tasks_id, x.youtube, x.file_name, x.image, x.audio, x.file
    FROM quiz x JOIN tasks t ON t.id = x.tasks_id
    WHERE t.homework_id = p_test_id
    ORDER BY t.position, t.id;

    -- 3. sorting
    SELECT x.id, x.sort_question, x.sort_answer1, x.sort_answer2, x.correct, x.tasks_id, x.youtube,
           x.file_name, x.explanation, x.image, x.audio, x.file
    FROM sorting x JOIN tasks t ON t.id = x.tasks_id
    WHERE t.homework_id = p_test_id
    ORDER BY t.position, t.id;

    -- 4. sorting items
    SELECT c.parent_id, c.id, c.task_text
    FROM sorting_tasks c JOIN sorting x ON x.id = c.parent_id JOIN tasks t ON t.id = x.tasks_id
    WHERE t.homework_id = p_test_id
    ORDER BY c.id;

    -- 5. words
    SELECT x.id, x.question, x.answer, x.answer_type, x.tasks_id, x.youtube, x.file_name, x.explanation,
           x.image, x.audio, x.file
    FROM words x JOIN tasks t ON t.id = x.tasks_id
    WHERE t.homework_id = p_test_id
    ORDER BY t.position, t.id;

    -- 6. checkbox
    SELECT x.id, x.question, x.correct, x.tasks_id, x.youtube, x.file_name, x.explanation,
           x.image, x.audio, x.file
    FROM checkbox x JOIN tasks t ON t.id = x.tasks_id
    WHERE t.homework_id = p_test_id
    ORDER BY t.position, t.id;

    -- 7. checkbox items
    SELECT c.parent_id, c.id, c.task_text
    FROM checkbox_tasks c JOIN checkbox x ON x.id = c.parent_id JOIN tasks t ON t.id = x.tasks_id
    WHERE t.homework_id = p_test_id
    ORDER BY c.id;

    -- 8. sequence
    SELECT x.id, x.question, x.correct, x.tasks_id, x.youtube, x.file_name, x.explanation,
           x.image, x.audio, x.file
    FROM `sequence` x JOIN tasks t ON t.id = x.tasks_id
    WHERE t.homework_id = p_test_id
    ORDER BY t.position, t.id;

    -- 9. sequence items (in the editor's order)
    SELECT c.parent_id, c.id, c.task_text, c.position
    FROM sequence_tasks c JOIN `sequence` x ON x.id = c.parent_id JOIN tasks t ON t.id = x.tasks_id
    WHERE t.homework_id = p_test_id
    ORDER BY c.parent_id, c.position, c.id;

    -- 10. matching
    SELECT x.id, x.question, x.correct, x.tasks_id, x.youtube, x.file_name, x.explanation,
           x.image, x.audio, x.file
    FROM matching x JOIN tasks t ON t.id = x.tasks_id
    WHERE t.homework_id = p_test_id
    ORDER BY t.position, t.id;

    -- 11. matching items
    SELECT c.parent_id, c.id, c.task_text, c.answer_text
    FROM matching_tasks c JOIN matching x ON x.id = c.parent_id JOIN tasks t ON t.id = x.tasks_id
    WHERE t.homework_id = p_test_id
    ORDER BY c.id;

    -- 12. info
    SELECT x.id, x.question, x.tasks_id, x.youtube, x.file_name, x.image, x.audio, x.file
    FROM info x JOIN tasks t ON t.id = x.tasks_id
    WHERE t.homework_id = p_test_id
    ORDER BY t.position, t.id;

    -- 13. the test itself
    SELECT info, name, `time`, price, topics_id, youtube, image, audio, file_name, file
    FROM homework
    WHERE id = p_test_id;
END$$

-- 67: drag and drop in the task list. p_from / p_to are 0-based list indexes (the task at p_from is
-- taken out and put back at index p_to); p_act ('1' down, '2' up) follows from them.
CREATE OR REPLACE PROCEDURE updateTaskPosition2(IN p_test_id VARCHAR(32), IN p_from VARCHAR(32),
                                                IN p_to VARCHAR(32), IN p_act VARCHAR(8))
BEGIN
    DECLARE v_from INT DEFAULT p_from + 1;
    DECLARE v_to INT DEFAULT p_to + 1;
    DECLARE v_task_id INT;

    -- number the tasks 1..n first
    UPDATE tasks t
    JOIN (SELECT id, ROW_NUMBER() OVER (ORDER BY position, id) AS rn FROM tasks WHERE homework_id = p_test_id) r
      ON r.id = t.id
    SET t.position = r.rn;

    SET v_task_id = (SELECT id FROM tasks WHERE homework_id = p_test_id AND position = v_from);

    IF v_task_id IS NOT NULL AND v_from <> v_to THEN
        IF v_from < v_to THEN
            UPDATE tasks SET position = position - 1
            WHERE homework_id = p_test_id AND position > v_from AND position <= v_to;
        ELSE
            UPDATE tasks SET position = position + 1
            WHERE homework_id = p_test_id AND position >= v_to AND position < v_from;
        END IF;
        UPDATE tasks SET position = v_to WHERE id = v_task_id;
    END IF;
END$$

-- 59: delete the task at 0-based index p_position with its type row, child items and answers; the
-- tasks after it move up.
CREATE OR REPLACE PROCEDURE deleteTask2(IN p_test_id VARCHAR(32), IN p_position VARCHAR(32))
BEGIN
    DECLARE v_pos INT DEFAULT p_position + 1;
    DECLARE v_task_id INT;

    UPDATE tasks t
    JOIN (SELECT id, ROW_NUMBER() OVER (ORDER BY position, id) AS rn FROM tasks WHERE homework_id = p_test_id) r
      ON r.id = t.id
    SET t.position = r.rn;

    SET v_task_id = (SELECT id FROM tasks WHERE homework_id = p_test_id AND position = v_pos);

    IF v_task_id IS NOT NULL THEN
        DELETE c FROM sorting_tasks c JOIN sorting s ON s.id = c.parent_id WHERE s.tasks_id = v_task_id;
        DELETE c FROM checkbox_tasks c JOIN checkbox s ON s.id = c.parent_id WHERE s.tasks_id = v_task_id;
        DELETE c FROM sequence_tasks c JOIN `sequence` s ON s.id = c.parent_id WHERE s.tasks_id = v_task_id;
        DELETE c FROM matching_tasks c JOIN matching s ON s.id = c.parent_id WHERE s.tasks_id = v_task_id;
        DELETE FROM quiz WHERE tasks_id = v_task_id;
        DELETE FROM sorting WHERE tasks_id = v_task_id;
        DELETE FROM words WHERE tasks_id = v_task_id;
        DELETE FROM checkbox WHERE tasks_id = v_task_id;
        DELETE FROM `sequence` WHERE tasks_id = v_task_id;
        DELETE FROM matching WHERE tasks_id = v_task_id;
        DELETE FROM info WHERE tasks_id = v_task_id;
        DELETE FROM results WHERE tasks_id = v_task_id;
        DELETE FROM tasks WHERE id = v_task_id;
        UPDATE tasks SET position = position - 1 WHERE homework_id = p_test_id AND position > v_pos;
    END IF;
END$$

-- Helper of shareTestToTeacher / copyTestByEmail_v2 (no caller in the Java): copies a ';'-joined id list,
-- replacing each old child id by its copy from copy_id_map.
CREATE OR REPLACE PROCEDURE copyRemapIds(IN p_ids TEXT, OUT p_new_ids TEXT)
BEGIN
    DECLARE v_count INT;
    DECLARE v_i INT DEFAULT 1;
    DECLARE v_token VARCHAR(64);
    DECLARE v_new_id INT;

    SET p_new_ids = '';
    IF p_ids IS NOT NULL AND p_ids <> '' THEN
        SET v_count = LENGTH(p_ids) - LENGTH(REPLACE(p_ids, ';', '')) + 1;
        WHILE v_i <= v_count DO
            SET v_token = SUBSTRING_INDEX(SUBSTRING_INDEX(p_ids, ';', v_i), ';', -1);
            SET v_new_id = (SELECT new_id FROM copy_id_map WHERE old_id = v_token);
            SET p_new_ids = CONCAT(p_new_ids, IF(v_i > 1, ';', ''), COALESCE(v_new_id, v_token));
            SET v_i = v_i + 1;
        END WHILE;
    END IF;
END$$

-- Helper (no caller in the Java): copies test p_test_id with its tasks, type rows, child items and media
-- into the account of p_user_id, named name + p_suffix. The topic is kept only for its own owner.
-- Child ids inside `correct` (checkbox, sequence, matching) are replaced by the ids of the copies.
CREATE OR REPLACE PROCEDURE copyHomework(IN p_test_id VARCHAR(32), IN p_user_id VARCHAR(32),
                                         IN p_suffix VARCHAR(255), OUT p_new_test_id INT)
BEGIN
    DECLARE v_task_id INT DEFAULT 0;
    DECLARE v_new_task_id INT;
    DECLARE v_type INT;
    DECLARE v_row_id INT;
    DECLARE v_new_row_id INT;
    DECLARE v_child_id INT;
    DECLARE v_correct TEXT;

    SET p_new_test_id = NULL;

    IF EXISTS (SELECT 1 FROM homework WHERE id = p_test_id) THEN
        CREATE TEMPORARY TABLE IF NOT EXISTS copy_id_map (old_id INT PRIMARY KEY, new_id INT NOT NULL);

        INSERT INTO homework (user_id, topics_id, name, info, youtube, `time`, price,
                              image, preview, audio, file, file_name)
        SELECT p_user_id,
               IF(EXISTS (SELECT 1 FROM topics tp WHERE tp.id = h.topics_id AND tp.user_id = p_user_id), h.topics_id, 2),
               CONCAT(h.name, p_suffix), h.info, h.youtube, h.time, h.price,
               h.image, h.preview, h.audio, h.file, h.file_name
        FROM homework h WHERE h.id = p_test_id;
        SET p_new_test_id = LAST_INSERT_ID();
        UPDATE homework SET tasks_id = id WHERE id = p_new_test_id;

        task_loop: LOOP
            SET v_task_id = (SELECT MIN(id) FROM tasks WHERE homework_id = p_test_id AND id > v_task_id);
            IF v_task_id IS NULL THEN
                LEAVE task_loop;
            END IF;

            INSERT INTO tasks (homework_id, position, type, name)
            SELECT p_new_test_id, position, type, name FROM tasks WHERE id = v_task_id;
            SET v_new_task_id = LAST_INSERT_ID();
            SET v_type = (SELECT type FROM tasks WHERE id = v_task_id);

            CASE v_type
            WHEN 1 THEN
                INSERT INTO quiz (tasks_id, quiz_question, quiz_answer1, quiz_answer2, quiz_answer3, quiz_answer4,
                                  quiz_correct, explanation, youtube, image, preview, audio, file, file_name)
                SELECT v_new_task_id, quiz_question, quiz_answer1, quiz_answer2, quiz_answer3, quiz_answer4,
                       quiz_correct, explanation, youtube, image, preview, audio, file, file_name
                FROM quiz WHERE tasks_id = v_task_id;

            WHEN 2 THEN
                SET v_row_id = (SELECT id FROM sorting WHERE tasks_id = v_task_id);
                IF v_row_id IS NOT NULL THEN
                    INSERT INTO sorting (tasks_id, sort_question, sort_answer1, sort_answer2, correct, explanation,
                                         youtube, image, preview, audio, file, file_name)
                    SELECT v_new_task_id, sort_question, sort_answer1, sort_answer2, correct, explanation,
                           youtube, image, preview, audio, file, file_name
                    FROM sorting WHERE id = v_row_id;
                    SET v_new_row_id = LAST_INSERT_ID();
                    -- `correct` holds the group of each item by item order, so the order is kept
                    SET v_child_id = 0;
                    sorting_loop: LOOP
                        SET v_child_id = (SELECT MIN(id) FROM sorting_tasks WHERE parent_id = v_row_id AND id > v_child_id);
                        IF v_child_id IS NULL THEN
                            LEAVE sorting_loop;
                        END IF;
                        INSERT INTO sorting_tasks (parent_id, task_text)
                        SELECT v_new_row_id, task_text FROM sorting_tasks WHERE id = v_child_id;
                    END LOOP;
                END IF;

            WHEN 3 THEN
                INSERT INTO words (tasks_id, question, answer, answer_type, explanation, youtube,
                                   image, preview, audio, file, file_name)
                SELECT v_new_task_id, question, answer, answer_type, explanation, youtube,
                       image, preview, audio, file, file_name
                FROM words WHERE tasks_id = v_task_id;

            WHEN 4 THEN
                SET v_row_id = (SELECT id FROM checkbox WHERE tasks_id = v_task_id);
                IF v_row_id IS NOT NULL THEN
                    INSERT INTO checkbox (tasks_id, question, correct, explanation, youtube,
                                          image, preview, audio, file, file_name)
                    SELECT v_new_task_id, question, correct, explanation, youtube,
                           image, preview, audio, file, file_name
                    FROM checkbox WHERE id = v_row_id;
                    SET v_new_row_id = LAST_INSERT_ID();
                    DELETE FROM copy_id_map;
                    SET v_child_id = 0;
                    checkbox_loop: LOOP
                        SET v_child_id = (SELECT MIN(id) FROM checkbox_tasks WHERE parent_id = v_row_id AND id > v_child_id);
                        IF v_child_id IS NULL THEN
                            LEAVE checkbox_loop;
                        END IF;
                        INSERT INTO checkbox_tasks (parent_id, task_text)
                        SELECT v_new_row_id, task_text FROM checkbox_tasks WHERE id = v_child_id;
                        INSERT INTO copy_id_map (old_id, new_id) VALUES (v_child_id, LAST_INSERT_ID());
                    END LOOP;
                    CALL copyRemapIds((SELECT correct FROM checkbox WHERE id = v_row_id), v_correct);
                    UPDATE checkbox SET correct = v_correct WHERE id = v_new_row_id;
                END IF;

            WHEN 5 THEN
                SET v_row_id = (SELECT id FROM `sequence` WHERE tasks_id = v_task_id);
                IF v_row_id IS NOT NULL THEN
                    INSERT INTO `sequence` (tasks_id, question, correct, explanation, youtube,
                                            image, preview, audio, file, file_name)
                    SELECT v_new_task_id, question, correct, explanation, youtube,
                           image, preview, audio, file, file_name
                    FROM `sequence` WHERE id = v_row_id;
                    SET v_new_row_id = LAST_INSERT_ID();
                    DELETE FROM copy_id_map;
                    SET v_child_id = 0;
                    sequence_loop: LOOP
                        SET v_child_id = (SELECT MIN(id) FROM sequence_tasks WHERE parent_id = v_row_id AND id > v_child_id);
                        IF v_child_id IS NULL THEN
                            LEAVE sequence_loop;
                        END IF;
                        INSERT INTO sequence_tasks (parent_id, task_text, position)
                        SELECT v_new_row_id, task_text, position FROM sequence_tasks WHERE id = v_child_id;
                        INSERT INTO copy_id_map (old_id, new_id) VALUES (v_child_id, LAST_INSERT_ID());
                    END LOOP;
                    CALL copyRemapIds((SELECT correct FROM `sequence` WHERE id = v_row_id), v_correct);
                    UPDATE `sequence` SET correct = v_correct WHERE id = v_new_row_id;
                END IF;

            WHEN 6 THEN
                SET v_row_id = (SELECT id FROM matching WHERE tasks_id = v_task_id);
                IF v_row_id IS NOT NULL THEN
                    INSERT INTO matching (tasks_id, question, correct, explanation, youtube,
                                          image, preview, audio, file, file_name)
                    SELECT v_new_task_id, question, correct, explanation, youtube,
                           image, preview, audio, file, file_name
                    FROM matching WHERE id = v_row_id;
                    SET v_new_row_id = LAST_INSERT_ID();
                    DELETE FROM copy_id_map;
                    SET v_child_id = 0;
                    matching_loop: LOOP
                        SET v_child_id = (SELECT MIN(id) FROM matching_tasks WHERE parent_id = v_row_id AND id > v_child_id);
                        IF v_child_id IS NULL THEN
                            LEAVE matching_loop;
                        END IF;
                        INSERT INTO matching_tasks (parent_id, task_text, answer_text)
                        SELECT v_new_row_id, task_text, answer_text FROM matching_tasks WHERE id = v_child_id;
                        INSERT INTO copy_id_map (old_id, new_id) VALUES (v_child_id, LAST_INSERT_ID());
                    END LOOP;
                    CALL copyRemapIds((SELECT correct FROM matching WHERE id = v_row_id), v_correct);
                    UPDATE matching SET correct = v_correct WHERE id = v_new_row_id;
                END IF;

            WHEN 7 THEN
                INSERT INTO info (tasks_id, question, youtube, image, preview, audio, file, file_name)
                SELECT v_new_task_id, question, youtube, image, preview, audio, file, file_name
                FROM info WHERE tasks_id = v_task_id;

            ELSE
                BEGIN
                END;
            END CASE;
        END LOOP;

        DROP TEMPORARY TABLE IF EXISTS copy_id_map;
    END IF;
END$$

-- 117: copy a test into p_user_id's own account (copy mode 0: my own copy), name + p_suffix.
CREATE OR REPLACE PROCEDURE shareTestToTeacher(IN p_test_id VARCHAR(32), IN p_user_id VARCHAR(32),
                                               IN p_suffix VARCHAR(255))
BEGIN
    DECLARE v_new_id INT;
    CALL copyHomework(p_test_id, p_user_id, p_suffix, v_new_id);
END$$

-- 147: copy a test into the account of the user with e-mail p_email. One result set, three rows of
-- `result`: 1) emailNotExists / the recipient's FCM token ('' = no push); 2) sender's name; 3) test name.
CREATE OR REPLACE PROCEDURE copyTestByEmail_v2(IN p_email VARCHAR(255), IN p_owner_id VARCHAR(32),
                                               IN p_test_id VARCHAR(32), IN p_suffix VARCHAR(255))
BEGIN
    DECLARE v_recipient_id INT;
    DECLARE v_new_id INT;
    DECLARE v_result VARCHAR(512);

    SET v_recipient_id = (SELECT id FROM users WHERE email = p_email LIMIT 1);
    IF v_recipient_id IS NULL THEN
        SET v_result = 'emailNotExists';
    ELSE
        CALL copyHomework(p_test_id, v_recipient_id, p_suffix, v_new_id);
        SET v_result = (SELECT token FROM users WHERE id = v_recipient_id);
    END IF;

    SELECT COALESCE(v_result, '') AS result
    UNION ALL
    SELECT COALESCE((SELECT name FROM users WHERE id = p_owner_id), '')
    UNION ALL
    SELECT COALESCE((SELECT name FROM homework WHERE id = p_test_id), '');
END$$

DELIMITER ;

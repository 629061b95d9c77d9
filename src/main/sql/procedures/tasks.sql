USE mydb;

-- Task editing (ActivityCreateTest fragments). A save procedure creates the `tasks` row (test, 1-based
-- position, type, name = question text) and the row in the type table, and answers the type row's `id`
-- (the target of the raw media updates 92/93/116). Update procedures take the type row id and also
-- refresh `tasks.name`.

DELIMITER $$

-- 11
CREATE OR REPLACE PROCEDURE saveQuiz4(IN p_test_id VARCHAR(32), IN p_position VARCHAR(32), IN p_type VARCHAR(8),
                                      IN p_question TEXT, IN p_answer1 TEXT, IN p_answer2 TEXT,
                                      IN p_answer3 TEXT, IN p_answer4 TEXT, IN p_correct VARCHAR(8),
                                      IN p_youtube VARCHAR(255), IN p_explanation TEXT)
BEGIN
    DECLARE v_task_id INT;
    INSERT INTO tasks (homework_id, position, type, name) VALUES (p_test_id, p_position, p_type, p_question);
    SET v_task_id = LAST_INSERT_ID();
    INSERT INTO quiz (tasks_id, quiz_question, quiz_answer1, quiz_answer2, quiz_answer3, quiz_answer4,
                      quiz_correct, youtube, explanation)
    VALUES (v_task_id, p_question, p_answer1, p_answer2, p_answer3, p_answer4, p_correct, p_youtube, p_explanation);
    SELECT LAST_INSERT_ID() AS id;
END$$

-- 13
CREATE OR REPLACE PROCEDURE updateQuiz5(IN p_question TEXT, IN p_answer1 TEXT, IN p_answer2 TEXT,
                                        IN p_answer3 TEXT, IN p_answer4 TEXT, IN p_correct VARCHAR(8),
                                        IN p_id VARCHAR(32), IN p_youtube VARCHAR(255), IN p_explanation TEXT)
BEGIN
    UPDATE quiz
    SET quiz_question = p_question, quiz_answer1 = p_answer1, quiz_answer2 = p_answer2,
        quiz_answer3 = p_answer3, quiz_answer4 = p_answer4, quiz_correct = p_correct,
        youtube = p_youtube, explanation = p_explanation
    WHERE id = p_id;
    UPDATE tasks t JOIN quiz x ON x.tasks_id = t.id SET t.name = p_question WHERE x.id = p_id;
END$$

-- 16
CREATE OR REPLACE PROCEDURE saveSorting3(IN p_test_id VARCHAR(32), IN p_position VARCHAR(32), IN p_type VARCHAR(8),
                                         IN p_question TEXT, IN p_group1 TEXT, IN p_group2 TEXT,
                                         IN p_youtube VARCHAR(255), IN p_explanation TEXT)
BEGIN
    DECLARE v_task_id INT;
    INSERT INTO tasks (homework_id, position, type, name) VALUES (p_test_id, p_position, p_type, p_question);
    SET v_task_id = LAST_INSERT_ID();
    INSERT INTO sorting (tasks_id, sort_question, sort_answer1, sort_answer2, youtube, explanation)
    VALUES (v_task_id, p_question, p_group1, p_group2, p_youtube, p_explanation);
    SELECT LAST_INSERT_ID() AS id;
END$$

-- 21
CREATE OR REPLACE PROCEDURE updateSort5(IN p_question TEXT, IN p_group1 TEXT, IN p_group2 TEXT,
                                        IN p_id VARCHAR(32), IN p_youtube VARCHAR(255), IN p_correct TEXT,
                                        IN p_explanation TEXT)
BEGIN
    UPDATE sorting
    SET sort_question = p_question, sort_answer1 = p_group1, sort_answer2 = p_group2,
        youtube = p_youtube, correct = p_correct, explanation = p_explanation
    WHERE id = p_id;
    UPDATE tasks t JOIN sorting x ON x.tasks_id = t.id SET t.name = p_question WHERE x.id = p_id;
END$$

-- 24
CREATE OR REPLACE PROCEDURE saveSortTask2(IN p_parent_id VARCHAR(32), IN p_text TEXT)
BEGIN
    INSERT INTO sorting_tasks (parent_id, task_text) VALUES (p_parent_id, p_text);
    SELECT LAST_INSERT_ID() AS id;
END$$

-- 25
CREATE OR REPLACE PROCEDURE updateSortTask2(IN p_id VARCHAR(32), IN p_text TEXT)
BEGIN
    UPDATE sorting_tasks SET task_text = p_text WHERE id = p_id;
END$$

-- 23
CREATE OR REPLACE PROCEDURE deleteSortTask(IN p_id VARCHAR(32))
BEGIN
    DELETE FROM sorting_tasks WHERE id = p_id;
END$$

-- 60
CREATE OR REPLACE PROCEDURE saveWords3(IN p_test_id VARCHAR(32), IN p_position VARCHAR(32), IN p_type VARCHAR(8),
                                       IN p_question TEXT, IN p_answer TEXT, IN p_answer_type VARCHAR(8),
                                       IN p_youtube VARCHAR(255), IN p_explanation TEXT)
BEGIN
    DECLARE v_task_id INT;
    INSERT INTO tasks (homework_id, position, type, name) VALUES (p_test_id, p_position, p_type, p_question);
    SET v_task_id = LAST_INSERT_ID();
    INSERT INTO words (tasks_id, question, answer, answer_type, youtube, explanation)
    VALUES (v_task_id, p_question, p_answer, p_answer_type, p_youtube, p_explanation);
    SELECT LAST_INSERT_ID() AS id;
END$$

-- 62
CREATE OR REPLACE PROCEDURE updateWords4(IN p_question TEXT, IN p_answer TEXT, IN p_answer_type VARCHAR(8),
                                         IN p_id VARCHAR(32), IN p_youtube VARCHAR(255), IN p_explanation TEXT)
BEGIN
    UPDATE words
    SET question = p_question, answer = p_answer, answer_type = p_answer_type,
        youtube = p_youtube, explanation = p_explanation
    WHERE id = p_id;
    UPDATE tasks t JOIN words x ON x.tasks_id = t.id SET t.name = p_question WHERE x.id = p_id;
END$$

-- 72: created with an empty `correct`; 77 follows with the option ids.
CREATE OR REPLACE PROCEDURE saveCheckbox5(IN p_test_id VARCHAR(32), IN p_position VARCHAR(32), IN p_type VARCHAR(8),
                                          IN p_question TEXT, IN p_correct TEXT,
                                          IN p_youtube VARCHAR(255), IN p_explanation TEXT)
BEGIN
    DECLARE v_task_id INT;
    INSERT INTO tasks (homework_id, position, type, name) VALUES (p_test_id, p_position, p_type, p_question);
    SET v_task_id = LAST_INSERT_ID();
    INSERT INTO checkbox (tasks_id, question, correct, youtube, explanation)
    VALUES (v_task_id, p_question, p_correct, p_youtube, p_explanation);
    SELECT LAST_INSERT_ID() AS id;
END$$

-- 77
CREATE OR REPLACE PROCEDURE updateCheckbox5(IN p_question TEXT, IN p_correct TEXT, IN p_id VARCHAR(32),
                                            IN p_youtube VARCHAR(255), IN p_explanation TEXT)
BEGIN
    UPDATE checkbox
    SET question = p_question, correct = p_correct, youtube = p_youtube, explanation = p_explanation
    WHERE id = p_id;
    UPDATE tasks t JOIN checkbox x ON x.tasks_id = t.id SET t.name = p_question WHERE x.id = p_id;
END$$

-- 78
CREATE OR REPLACE PROCEDURE saveCheckboxTask(IN p_parent_id VARCHAR(32), IN p_text TEXT)
BEGIN
    INSERT INTO checkbox_tasks (parent_id, task_text) VALUES (p_parent_id, p_text);
    SELECT LAST_INSERT_ID() AS id;
END$$

-- 79
CREATE OR REPLACE PROCEDURE updateCheckboxTask(IN p_id VARCHAR(32), IN p_text TEXT)
BEGIN
    UPDATE checkbox_tasks SET task_text = p_text WHERE id = p_id;
END$$

-- 80
CREATE OR REPLACE PROCEDURE deleteCheckboxTask(IN p_id VARCHAR(32))
BEGIN
    DELETE FROM checkbox_tasks WHERE id = p_id;
END$$

-- 82: SQLExecutor sends 6 arguments (the explanation given by the caller is not sent); 87 follows.
CREATE OR REPLACE PROCEDURE saveSequence4(IN p_test_id VARCHAR(32), IN p_position VARCHAR(32), IN p_type VARCHAR(8),
                                          IN p_question TEXT, IN p_correct TEXT, IN p_youtube VARCHAR(255))
BEGIN
    DECLARE v_task_id INT;
    INSERT INTO tasks (homework_id, position, type, name) VALUES (p_test_id, p_position, p_type, p_question);
    SET v_task_id = LAST_INSERT_ID();
    INSERT INTO `sequence` (tasks_id, question, correct, youtube)
    VALUES (v_task_id, p_question, p_correct, p_youtube);
    SELECT LAST_INSERT_ID() AS id;
END$$

-- 87
CREATE OR REPLACE PROCEDURE updateSequence5(IN p_question TEXT, IN p_correct TEXT, IN p_id VARCHAR(32),
                                            IN p_youtube VARCHAR(255), IN p_explanation TEXT)
BEGIN
    UPDATE `sequence`
    SET question = p_question, correct = p_correct, youtube = p_youtube, explanation = p_explanation
    WHERE id = p_id;
    UPDATE tasks t JOIN `sequence` x ON x.tasks_id = t.id SET t.name = p_question WHERE x.id = p_id;
END$$

-- 88
CREATE OR REPLACE PROCEDURE saveSequenceTask(IN p_parent_id VARCHAR(32), IN p_text TEXT, IN p_position VARCHAR(32))
BEGIN
    INSERT INTO sequence_tasks (parent_id, task_text, position) VALUES (p_parent_id, p_text, p_position);
    SELECT LAST_INSERT_ID() AS id;
END$$

-- 89
CREATE OR REPLACE PROCEDURE updateSequenceTask2(IN p_id VARCHAR(32), IN p_text TEXT, IN p_position VARCHAR(32))
BEGIN
    UPDATE sequence_tasks SET task_text = p_text, position = p_position WHERE id = p_id;
END$$

-- 90
CREATE OR REPLACE PROCEDURE deleteSequenceTask2(IN p_id VARCHAR(32))
BEGIN
    DELETE FROM sequence_tasks WHERE id = p_id;
END$$

-- 99: the 5th argument (commented "unit_id" in the caller) is always ''; 104 follows with `correct`.
CREATE OR REPLACE PROCEDURE saveMatching3(IN p_test_id VARCHAR(32), IN p_position VARCHAR(32), IN p_type VARCHAR(8),
                                          IN p_question TEXT, IN p_unit VARCHAR(32),
                                          IN p_youtube VARCHAR(255), IN p_explanation TEXT)
BEGIN
    DECLARE v_task_id INT;
    INSERT INTO tasks (homework_id, position, type, name) VALUES (p_test_id, p_position, p_type, p_question);
    SET v_task_id = LAST_INSERT_ID();
    INSERT INTO matching (tasks_id, question, youtube, explanation)
    VALUES (v_task_id, p_question, p_youtube, p_explanation);
    SELECT LAST_INSERT_ID() AS id;
END$$

-- 104
CREATE OR REPLACE PROCEDURE updateMatching4(IN p_question TEXT, IN p_correct TEXT, IN p_id VARCHAR(32),
                                            IN p_youtube VARCHAR(255), IN p_explanation TEXT)
BEGIN
    UPDATE matching
    SET question = p_question, correct = p_correct, youtube = p_youtube, explanation = p_explanation
    WHERE id = p_id;
    UPDATE tasks t JOIN matching x ON x.tasks_id = t.id SET t.name = p_question WHERE x.id = p_id;
END$$

-- 101
CREATE OR REPLACE PROCEDURE saveMatchingTask(IN p_parent_id VARCHAR(32), IN p_text TEXT, IN p_answer TEXT)
BEGIN
    INSERT INTO matching_tasks (parent_id, task_text, answer_text) VALUES (p_parent_id, p_text, p_answer);
    SELECT LAST_INSERT_ID() AS id;
END$$

-- 102
CREATE OR REPLACE PROCEDURE updateMatchingTask(IN p_id VARCHAR(32), IN p_text TEXT, IN p_answer TEXT)
BEGIN
    UPDATE matching_tasks SET task_text = p_text, answer_text = p_answer WHERE id = p_id;
END$$

-- 103
CREATE OR REPLACE PROCEDURE deleteMatchingTask(IN p_id VARCHAR(32))
BEGIN
    DELETE FROM matching_tasks WHERE id = p_id;
END$$

-- 119
CREATE OR REPLACE PROCEDURE saveInfo2(IN p_test_id VARCHAR(32), IN p_position VARCHAR(32), IN p_type VARCHAR(8),
                                      IN p_text TEXT, IN p_youtube VARCHAR(255))
BEGIN
    DECLARE v_task_id INT;
    INSERT INTO tasks (homework_id, position, type, name) VALUES (p_test_id, p_position, p_type, p_text);
    SET v_task_id = LAST_INSERT_ID();
    INSERT INTO info (tasks_id, question, youtube) VALUES (v_task_id, p_text, p_youtube);
    SELECT LAST_INSERT_ID() AS id;
END$$

-- 121
CREATE OR REPLACE PROCEDURE updateInfo3(IN p_text TEXT, IN p_id VARCHAR(32), IN p_youtube VARCHAR(255))
BEGIN
    UPDATE info SET question = p_text, youtube = p_youtube WHERE id = p_id;
    UPDATE tasks t JOIN info x ON x.tasks_id = t.id SET t.name = p_text WHERE x.id = p_id;
END$$

DELIMITER ;

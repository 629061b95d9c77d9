USE mydb;

-- The public store. A public test's `id` is the test id, which is also its Google Play product id.
-- `rating` = average grade (0 when ungraded), `my_grade` NULL = not graded by me, `bought` NULL = not bought.

DELIMITER $$

-- LoadPublicTest (prepareCall) and getMainAppInfo_v2: confirmed tests of one language.
CREATE OR REPLACE PROCEDURE getPublicTopicTests(IN p_language VARCHAR(8), IN p_user_id VARCHAR(32))
BEGIN
    SELECT h.id, h.name,
           COALESCE((SELECT AVG(g.grade) FROM public_grades g WHERE g.homework_id = h.id), 0) AS rating,
           p.public_topic_id,
           (SELECT g.grade FROM public_grades g WHERE g.homework_id = h.id AND g.user_id = p_user_id) AS my_grade,
           (SELECT COUNT(*) FROM public_grades g WHERE g.homework_id = h.id) AS rating_count,
           (SELECT '1' FROM purchases b WHERE b.homework_id = h.id AND b.user_id = p_user_id LIMIT 1) AS bought,
           (SELECT COUNT(*) FROM tasks t WHERE t.homework_id = h.id) AS task_count,
           h.preview
    FROM public_tests p
    JOIN homework h ON h.id = p.homework_id
    WHERE p.language = p_language AND p.is_confirmed = 1
    ORDER BY p.public_topic_id, p.id;
END$$

-- 125: submit a test for review.
CREATE OR REPLACE PROCEDURE shareTestToPublic(IN p_test_id VARCHAR(32), IN p_user_id VARCHAR(32),
                                              IN p_public_topic_id VARCHAR(8), IN p_language VARCHAR(8))
BEGIN
    INSERT IGNORE INTO public_tests (homework_id, user_id, public_topic_id, language, is_confirmed)
    VALUES (p_test_id, p_user_id, p_public_topic_id, p_language, 0);
END$$

-- 138: `is_confirmed` 1 public / 0 under review; no row = not submitted (the caller then answers "2").
CREATE OR REPLACE PROCEDURE checkPublicTest(IN p_test_id VARCHAR(32), IN p_language VARCHAR(8))
BEGIN
    SELECT is_confirmed FROM public_tests WHERE homework_id = p_test_id AND language = p_language;
END$$

-- 127: my grade of a test (again = replace); answers the new average `rating`. The 4th argument is
-- always '0' and has no known meaning.
CREATE OR REPLACE PROCEDURE gradePublicTest(IN p_user_id VARCHAR(32), IN p_test_id VARCHAR(32),
                                            IN p_grade VARCHAR(16), IN p_unused VARCHAR(8))
BEGIN
    INSERT INTO public_grades (user_id, homework_id, grade) VALUES (p_user_id, p_test_id, p_grade)
    ON DUPLICATE KEY UPDATE grade = VALUES(grade);
    SELECT COALESCE(AVG(grade), 0) AS rating FROM public_grades WHERE homework_id = p_test_id;
END$$

-- 149: p_product_id = test id.
CREATE OR REPLACE PROCEDURE buyTest(IN p_user_id VARCHAR(32), IN p_product_id VARCHAR(32))
BEGIN
    INSERT INTO purchases (user_id, homework_id, price)
    VALUES (p_user_id, p_product_id, (SELECT price FROM homework WHERE id = p_product_id));
END$$

-- 151: sales of my tests: times bought and the sum of the prices they were bought at.
CREATE OR REPLACE PROCEDURE getPurchasedTest(IN p_user_id VARCHAR(32))
BEGIN
    SELECT h.name, COUNT(*) AS buyCount, COALESCE(SUM(b.price), 0) AS buySum
    FROM purchases b
    JOIN homework h ON h.id = b.homework_id
    WHERE h.user_id = p_user_id
    GROUP BY h.id, h.name
    ORDER BY h.id;
END$$

-- 140: tests of one language waiting for review (moderator screen). `email` = the author's e-mail.
CREATE OR REPLACE PROCEDURE getPublicTopicTestsConfirmation(IN p_language VARCHAR(8), IN p_user_id VARCHAR(32))
BEGIN
    SELECT h.id, h.name,
           COALESCE((SELECT AVG(g.grade) FROM public_grades g WHERE g.homework_id = h.id), 0) AS rating,
           p.public_topic_id,
           (SELECT g.grade FROM public_grades g WHERE g.homework_id = h.id AND g.user_id = p_user_id) AS my_grade,
           (SELECT COUNT(*) FROM public_grades g WHERE g.homework_id = h.id) AS rating_count,
           u.email, h.price, h.preview
    FROM public_tests p
    JOIN homework h ON h.id = p.homework_id
    JOIN users u ON u.id = p.user_id
    WHERE p.language = p_language AND p.is_confirmed = 0
    ORDER BY p.id;
END$$

-- 141: moderator confirms (and may move to another language / topic); answers the author's `token`.
CREATE OR REPLACE PROCEDURE updatePublicTestStatus(IN p_test_id VARCHAR(32), IN p_old_language VARCHAR(8),
                                                   IN p_new_language VARCHAR(8), IN p_public_topic_id VARCHAR(8),
                                                   IN p_author_email VARCHAR(255))
BEGIN
    UPDATE IGNORE public_tests
    SET is_confirmed = 1, language = p_new_language, public_topic_id = p_public_topic_id
    WHERE homework_id = p_test_id AND language = p_old_language;
    SELECT COALESCE((SELECT token FROM users WHERE email = p_author_email LIMIT 1), '') AS token;
END$$

-- 142: removes a test from the store (admin delete: 3rd argument '1'; reject: the author's e-mail);
-- answers the author's `token`.
CREATE OR REPLACE PROCEDURE deleteTestFromPublic(IN p_test_id VARCHAR(32), IN p_language VARCHAR(8),
                                                 IN p_author VARCHAR(255))
BEGIN
    DECLARE v_token VARCHAR(512);
    SET v_token = (SELECT u.token FROM public_tests p JOIN users u ON u.id = p.user_id
                   WHERE p.homework_id = p_test_id AND p.language = p_language LIMIT 1);
    DELETE FROM public_tests WHERE homework_id = p_test_id AND language = p_language;
    SELECT COALESCE(v_token, '') AS token;
END$$

DELIMITER ;

USE mydb;

-- Friends. A friendship is one row of `friends` (inviter -> invitee), status 0 pending / 1 confirmed.

DELIMITER $$

-- 32 (also JDBC in FragmentFriends): my friendships, with the other user's data.
CREATE OR REPLACE PROCEDURE getFriends3(IN p_user_id VARCHAR(32))
BEGIN
    SELECT f.id, u.id AS friendId, u.name, f.inviter, f.status, u.email, u.image
    FROM friends f
    JOIN users u ON u.id = IF(f.inviter = p_user_id, f.invitee, f.inviter)
    WHERE f.inviter = p_user_id OR f.invitee = p_user_id
    ORDER BY f.id;
END$$

-- 33: one result set, two rows of `result`:
--   row 1: emailNotExists / friendAlreadyExist / the invitee's FCM token ('' = no push);
--   row 2: the current user's name (text of the push).
CREATE OR REPLACE PROCEDURE addFriend_v2(IN p_friend_email VARCHAR(255), IN p_user_id VARCHAR(32))
BEGIN
    DECLARE v_friend_id INT;
    DECLARE v_result VARCHAR(512);

    SET v_friend_id = (SELECT id FROM users WHERE email = p_friend_email LIMIT 1);

    IF v_friend_id IS NULL THEN
        SET v_result = 'emailNotExists';
    ELSEIF EXISTS (SELECT 1 FROM friends
                   WHERE (inviter = p_user_id AND invitee = v_friend_id)
                      OR (inviter = v_friend_id AND invitee = p_user_id)) THEN
        SET v_result = 'friendAlreadyExist';
    ELSE
        INSERT INTO friends (inviter, invitee, status) VALUES (p_user_id, v_friend_id, 0);
        SET v_result = (SELECT token FROM users WHERE id = v_friend_id);
    END IF;

    SELECT COALESCE(v_result, '') AS result
    UNION ALL
    SELECT COALESCE((SELECT name FROM users WHERE id = p_user_id), '');
END$$

-- 34: p_id = friendship row id.
CREATE OR REPLACE PROCEDURE deleteFriends(IN p_id VARCHAR(32))
BEGIN
    DELETE FROM friends WHERE id = p_id;
END$$

-- 35: p_id = friendship row id.
CREATE OR REPLACE PROCEDURE confirmFriend(IN p_id VARCHAR(32))
BEGIN
    UPDATE friends SET status = 1 WHERE id = p_id;
END$$

-- 144: invite link of p_friend_id opened by p_user_id. `isExists` '1' = already friends, else the
-- friendship is added (confirmed: the link came from the friend); `name` = the friend's name.
CREATE OR REPLACE PROCEDURE addFriendByLink(IN p_user_id VARCHAR(32), IN p_friend_id VARCHAR(32))
BEGIN
    DECLARE v_exists CHAR(1) DEFAULT '0';

    IF EXISTS (SELECT 1 FROM friends
               WHERE (inviter = p_user_id AND invitee = p_friend_id)
                  OR (inviter = p_friend_id AND invitee = p_user_id)) THEN
        SET v_exists = '1';
    ELSEIF EXISTS (SELECT 1 FROM users WHERE id = p_friend_id) THEN
        INSERT INTO friends (inviter, invitee, status) VALUES (p_friend_id, p_user_id, 1);
    END IF;

    SELECT v_exists AS isExists,
           COALESCE((SELECT name FROM users WHERE id = p_friend_id), '') AS name;
END$$

-- 132: the students I gave tests to (filter list).
CREATE OR REPLACE PROCEDURE getUsersForProvidedTests(IN p_teacher_id VARCHAR(32))
BEGIN
    SELECT DISTINCT sh.student_id, u.name
    FROM student_homework sh
    JOIN users u ON u.id = sh.student_id
    WHERE sh.teacher_id = p_teacher_id
    ORDER BY u.name;
END$$

-- 133: the teachers who gave me tests (filter list).
CREATE OR REPLACE PROCEDURE getUsersForMyCompletedTests(IN p_student_id VARCHAR(32))
BEGIN
    SELECT DISTINCT sh.teacher_id, u.name
    FROM student_homework sh
    JOIN users u ON u.id = sh.teacher_id
    WHERE sh.student_id = p_student_id
    ORDER BY u.name;
END$$

DELIMITER ;

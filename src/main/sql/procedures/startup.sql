USE mydb;

-- Start-up load (LoadMainAppInfo, prepareCall + getMoreResults): exactly 7 result sets, in this order,
-- empty ones included. p_user_id is 'null' for a guest (every list is then empty).

DELIMITER $$

CREATE OR REPLACE PROCEDURE getMainAppInfo_v2(IN p_user_id VARCHAR(32), IN p_language VARCHAR(8))
BEGIN
    -- 1. my tests
    CALL getTeacherHomeworks4(p_user_id, '0');
    -- 2. results of the tests I gave
    CALL getResults3(p_user_id, '0', '0', '0');
    -- 3. tests given to me
    CALL getUserHomeworks_v3(p_user_id, '0', '0', '0');
    -- 4. my completed tests (FragmentMyCompletedTests shows status 3 by default)
    CALL getUserHomeworks_v4(p_user_id, '0', '3', '0');
    -- 5. friends
    CALL getFriends3(p_user_id);
    -- 6. my topics
    CALL getTopics(p_user_id);
    -- 7. public tests of the chosen language
    CALL getPublicTopicTests(p_language, p_user_id);
END$$

DELIMITER ;

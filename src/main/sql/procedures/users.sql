USE mydb;

-- Users and accounts. Every argument arrives as a quoted string (see db-contract.md §1).

DELIMITER $$

-- 1: one row when e-mail and password match, none otherwise ("fail").
CREATE OR REPLACE PROCEDURE userLogin(IN p_email VARCHAR(255), IN p_password VARCHAR(255))
BEGIN
    SELECT u.id AS userId, u.name, u.token,
           (SELECT fcm_server_key FROM settings WHERE id = 1) AS FCMToken,
           u.score, u.paypal_id
    FROM users u
    WHERE u.email = p_email AND BINARY u.password = BINARY p_password;
END$$

-- 54: login of a Google account, by e-mail only.
CREATE OR REPLACE PROCEDURE userGoogleLogin(IN p_email VARCHAR(255))
BEGIN
    SELECT u.id AS userId, u.name, u.token,
           (SELECT fcm_server_key FROM settings WHERE id = 1) AS FCMToken,
           u.score, u.paypal_id
    FROM users u
    WHERE u.email = p_email;
END$$

-- 2: new user; answers its id.
CREATE OR REPLACE PROCEDURE saveUser3(IN p_email VARCHAR(255), IN p_password VARCHAR(255),
                                      IN p_name VARCHAR(255), IN p_token VARCHAR(512))
BEGIN
    INSERT INTO users (email, password, name, token) VALUES (p_email, p_password, p_name, p_token);
    SELECT LAST_INSERT_ID() AS id;
END$$

-- 30: `count` = 1 when the e-mail is registered.
CREATE OR REPLACE PROCEDURE checkUserEmail(IN p_email VARCHAR(255))
BEGIN
    SELECT COUNT(*) AS `count` FROM users WHERE email = p_email;
END$$

-- 31
CREATE OR REPLACE PROCEDURE updateUserPass(IN p_email VARCHAR(255), IN p_password VARCHAR(255))
BEGIN
    UPDATE users SET password = p_password WHERE email = p_email;
END$$

-- 6: profile of one user; `image` is the avatar ('' = none).
CREATE OR REPLACE PROCEDURE getUserInfo(IN p_user_id VARCHAR(32))
BEGIN
    SELECT name, email, password, image, paypal_id FROM users WHERE id = p_user_id;
END$$

-- 145: `result` = emailExists / nameExists / ok.
CREATE OR REPLACE PROCEDURE userRegistration(IN p_name VARCHAR(255), IN p_email VARCHAR(255))
BEGIN
    SELECT CASE
               WHEN EXISTS (SELECT 1 FROM users WHERE email = p_email) THEN 'emailExists'
               WHEN EXISTS (SELECT 1 FROM users WHERE name = p_name) THEN 'nameExists'
               ELSE 'ok'
           END AS result;
END$$

-- 146
CREATE OR REPLACE PROCEDURE updateUserToken(IN p_user_id VARCHAR(32), IN p_token VARCHAR(512))
BEGIN
    UPDATE users SET token = p_token WHERE id = p_user_id;
END$$

-- 148: adds p_delta (may be negative) and answers the new `score`.
CREATE OR REPLACE PROCEDURE updateUserScore(IN p_user_id VARCHAR(32), IN p_delta VARCHAR(32))
BEGIN
    UPDATE users SET score = score + p_delta WHERE id = p_user_id;
    SELECT score FROM users WHERE id = p_user_id;
END$$

-- 150
CREATE OR REPLACE PROCEDURE updateUserPayPal(IN p_email VARCHAR(255), IN p_paypal_id VARCHAR(255))
BEGIN
    UPDATE users SET paypal_id = p_paypal_id WHERE email = p_email;
END$$

-- 139
CREATE OR REPLACE PROCEDURE sendFeedback(IN p_user_id VARCHAR(32), IN p_text TEXT)
BEGIN
    INSERT INTO feedback (user_id, `text`) VALUES (p_user_id, p_text);
END$$

DELIMITER ;

/*
 * Gathers the package's shared constants in one class: column and field key names, request codes
 * written as numeric strings, status strings, key names, language and task-type ids, and analytics
 * event names. Every member is static with package-private access, so only classes in
 * com.welneZo.android.playground can read them. The static final String and int fields are
 * compile-time constants that the Java compiler copies into each class that uses them, so a
 * changed value takes effect only after those classes are recompiled. The last block of plain
 * static Strings is not final and starts out as null.
 */
package com.welneZo.android.playground;

public class Constants {

    /**
     * Each COLUMN_ value is case-sensitive text. Changing a quoted value changes it everywhere the
     * constant is used, while renaming a field leaves every value as it was.
     */
    static final String COLUMN_ID = "id";
    static final String COLUMN_NAME = "name";
    static final String COLUMN_EMAIL = "email";
    static final String COLUMN_TEACHER = "teacher";
    static final String COLUMN_PASSWORD = "password";
    static final String COLUMN_SELECTED = "selected";
    static final String COLUMN_YOUTUBE = "youtube";
    static final String COLUMN_QUESTION = "question";
    static final String COLUMN_TEST_PLAY_MODE = "mode";

    /**
     * These two values use camelCase ("friendId", "userId") while others such as "tasks_id" use
     * underscores, so each spelling must be kept exactly as written rather than inferred from a
     * pattern.
     */
    static final String COLUMN_FRIEND_ID = "friendId";
    static final String COLUMN_USER_ID = "userId";

    //table lesson
    static final String COLUMN_LESSON_NAME = "lesson";
    static final String COLUMN_LESSON_STATUS = "status";
    static final String COLUMN_TOPIC_NAME = "topic";

    //table tasks
    static final String COLUMN_TASK_TYPE = "type";

    //table subtasks without correct answer
    static final String COLUMN_TASK_ID = "tasks_id";
    /**
     * COLUMN_SUBTASK_TEXT holds "task_text", the same text as COLUMN_SORT_ANSWER further down, so
     * the two constants compare equal and cannot be told apart by value.
     */
    static final String COLUMN_SUBTASK_TEXT = "task_text";
    static final String COLUMN_BASE_EXPLANATION = "explanation";

    //table sorting
    static final String COLUMN_SORTING_CORRECT_ID = "correctId";

    //table subtasks with correct answer
    static final String COLUMN_SORTING_QUESTION = "sort_question";
    static final String COLUMN_SORTING_ANSWER1 = "sort_answer1";
    static final String COLUMN_SORTING_ANSWER2 = "sort_answer2";
    /**
     * COLUMN_SORTING_CORRECT and COLUMN_CORRECT in the quiz block both hold "correct". Editing one
     * leaves the other unchanged, so the two can drift apart.
     */
    static final String COLUMN_SORTING_CORRECT = "correct";

    //table words
    static final String COLUMN_WORDS_ANSWER = "answer";
    /**
     * Pairs with WORDS_ANSWER_TYPE_NUMBER further down, whose value "1" marks a number answer.
     * That value is a String, so it equals "1" but never the int 1.
     */
    static final String COLUMN_WORDS_ANSWER_TYPE = "answer_type";

    //table quiz
    static final String COLUMN_CORRECT = "correct";
    /**
     * COLUMN_ANSWER holds the same text, "answer", as COLUMN_WORDS_ANSWER above.
     */
    static final String COLUMN_ANSWER = "answer";
    static final String COLUMN_QUIZ_QUESTION = "quiz_question";
    static final String COLUMN_QUIZ_ANSWER1 = "quiz_answer1";
    static final String COLUMN_QUIZ_ANSWER2 = "quiz_answer2";
    static final String COLUMN_QUIZ_ANSWER3 = "quiz_answer3";
    static final String COLUMN_QUIZ_ANSWER4 = "quiz_answer4";
    /**
     * The quiz answer options and their correct mark carry a "quiz_" prefix, so "quiz_correct"
     * differs from the plain "correct" of COLUMN_CORRECT.
     */
    static final String COLUMN_QUIZ_CORRECT = "quiz_correct";


    //table students
    static final String COLUMN_STUDENT_ID = "studentId";
    /**
     * COLUMN_STUDENT_NAME holds "user", not "name", so it differs from COLUMN_NAME.
     */
    static final String COLUMN_STUDENT_NAME = "user";


    //table results
    static final String COLUMN_TIME_START = "dt_begin";
    static final String COLUMN_TIME_FINISH = "dt_end";


    //table matching task types
    static final String COLUMN_SORT_ANSWER_VAR1 = "sort_answer1";
    /**
     * COLUMN_SORT_ANSWER_VAR1 and VAR2 repeat the exact texts of COLUMN_SORTING_ANSWER1 and
     * COLUMN_SORTING_ANSWER2. The correct and selected keys below have texts of their own, for
     * example "correct_answer" rather than "correct".
     */
    static final String COLUMN_SORT_ANSWER_VAR2 = "sort_answer2";
    static final String COLUMN_SORT_CORRECT = "correct_answer";
    static final String COLUMN_SORT_SELECTED = "selected_answer";

    //table sequence task types
    static final String COLUMN_SORT_ANSWER = "task_text";

    /**
     * Request codes are numeric strings, not ints. Each REQUEST_ text appears only once among the
     * REQUEST_ fields, but "1" is also the value of RECORD_EXISTS and WORDS_ANSWER_TYPE_NUMBER.
     */
    static final String REQUEST_LOGIN = "1";
    static final String REQUEST_SAVE_USER = "2";
    static final String REQUEST_GET_TOPIC_LESSONS = "3";
    static final String REQUEST_SAVE_LESSON = "4";
    static final String REQUEST_DELETE_LESSON = "5";
    static final String REQUEST_GET_USER_INFO = "6";
    static final String REQUEST_SHARE_LESSON = "7";
    static final String REQUEST_GET_STUDENT_LESSONS = "8";
    static final String REQUEST_GET_LESSON_QUIZ = "9";
    static final String REQUEST_SAVE_QUIZ_RESULT = "10";
    static final String REQUEST_SAVE_QUIZ = "11";
    static final String REQUEST_DELETE_QUIZ = "12";
    static final String REQUEST_UPDATE_QUIZ = "13";
    static final String REQUEST_GET_RESULTS = "14";
    static final String REQUEST_GET_QUIZ_RESULTS = "15";
    static final String REQUEST_SAVE_SORTING = "16";
    static final String REQUEST_GET_LESSON_SORTING = "17";
    static final String REQUEST_DELETE_SORTING = "18";
    static final String REQUEST_GET_SORTING = "19";
    static final String REQUEST_GET_QUIZ = "20";
    static final String REQUEST_UPDATE_SORTING = "21";
    static final String REQUEST_GET_SORTING_TASKS = "22";
    static final String REQUEST_DELETE_SORTING_TASK = "23";
    static final String REQUEST_SAVE_SORTING_TASK = "24";
    static final String REQUEST_UPDATE_SORTING_TASK = "25";
    static final String REQUEST_UPDATE_LESSON_STATUS = "26";
    /**
     * Codes are not consecutive: this jumps from "26" to "28", and later codes skip "37", "38",
     * "42", "46", "56" and "128". A new code must not reuse a value already listed.
     */
    static final String REQUEST_GET_SORTING_ANSWERS = "28";
    static final String REQUEST_CHECK_USER_NAME = "29";
    static final String REQUEST_CHECK_USER_EMAIL = "30";
    static final String REQUEST_UPDATE_PASSWORD = "31";
    static final String REQUEST_GET_FRIENDS = "32";
    static final String REQUEST_ADD_FRIEND = "33";
    static final String REQUEST_DELETE_FRIEND = "34";
    static final String REQUEST_CONFIRM_FRIEND_INVITE = "35";
    static final String REQUEST_GET_FRIEND_INVITES = "36";
    static final String REQUEST_GET_LESSON_INFO = "39";
    static final String REQUEST_SAVE_LESSON_INFO = "40";
    static final String REQUEST_CHECK_LESSON_SHARED = "41";
    static final String REQUEST_DELETE_RESULTS = "43";
    static final String REQUEST_GET_STUDENT_FRIENDS = "44";
    static final String REQUEST_CHECK_FRIEND_EXISTS = "45";
    static final String REQUEST_GET_TOPICS = "47";
    static final String REQUEST_SAVE_TOPIC = "48";
    static final String REQUEST_DELETE_TOPIC = "49";
    static final String REQUEST_GET_TOPIC_INFO = "50";
    static final String REQUEST_SAVE_TOPIC_INFO = "51";
    static final String REQUEST_CHECK_TOPIC_SHARED_LESSONS = "52";
    static final String REQUEST_SAVE_SORT_RESULT = "53";
    static final String REQUEST_GOOGLE_LOGIN = "54";
    static final String REQUEST_GET_LESSON_TASKS = "55";
    static final String REQUEST_SAVE_TASK = "57";
    static final String REQUEST_UPDATE_TASK = "58";
    static final String REQUEST_DELETE_TASK = "59";
    static final String REQUEST_SAVE_WORDS = "60";
    static final String REQUEST_DELETE_WORDS = "61";
    static final String REQUEST_UPDATE_WORDS = "62";
    static final String REQUEST_GET_WORDS = "63";
    static final String REQUEST_GET_COUNT_COMPLETED_TASKS = "64";
    static final String REQUEST_GET_HOMEWORK_RESULTS = "65";
    static final String REQUEST_GET_QUIZ_DETAILED_RESULT = "66";
    static final String REQUEST_UPDATE_TASK_POSITION = "67";
    static final String REQUEST_GET_LESSON_WORDS = "68";
    static final String REQUEST_SAVE_WORDS_RESULTS = "69";
    static final String REQUEST_GET_WORDS_DETAILED_RESULT = "70";
    static final String REQUEST_GET_HOMEWORK_CHECKBOX = "71";
    static final String REQUEST_SAVE_CHECKBOX = "72";
    static final String REQUEST_SAVE_CHECKBOX_RESULTS = "73";
    static final String REQUEST_GET_CHECKBOX_DETAILED_RESULT = "74";
    static final String REQUEST_GET_CHECKBOX_TASKS = "75";
    static final String REQUEST_GET_CHECKBOX = "76";
    static final String REQUEST_UPDATE_CHECKBOX = "77";
    static final String REQUEST_SAVE_CHECKBOX_TASK = "78";
    static final String REQUEST_UPDATE_CHECKBOX_TASK = "79";
    static final String REQUEST_DELETE_CHECKBOX_TASK = "80";
    static final String REQUEST_GET_HOMEWORK_SEQUENCE = "81";
    static final String REQUEST_SAVE_SEQUENCE = "82";
    static final String REQUEST_SAVE_SEQUENCE_RESULTS = "83";
    static final String REQUEST_GET_SEQUENCE_DETAILED_RESULT = "84";
    static final String REQUEST_GET_SEQUENCE_TASKS = "85";
    static final String REQUEST_GET_SEQUENCE = "86";
    static final String REQUEST_UPDATE_SEQUENCE = "87";
    static final String REQUEST_SAVE_SEQUENCE_TASK = "88";
    static final String REQUEST_UPDATE_SEQUENCE_TASK = "89";
    static final String REQUEST_DELETE_SEQUENCE_TASK = "90";
    static final String REQUEST_UPDATE_SEQUENCE_TASK_POSITION = "91";
    static final String REQUEST_SAVE_IMAGE = "92";
    static final String REQUEST_SAVE_AUDIO = "93";
    static final String REQUEST_GET_LESSONS = "94";
    static final String REQUEST_UPDATE_USER = "95";
    static final String REQUEST_SAVE_INVITE_USER = "96";
    static final String REQUEST_UPDATE_USER_TYPE = "97";
    /**
     * Declaration order does not follow numeric order: "100" comes before "98" and "99", and later
     * "130" comes before "129". Reading the list top to bottom does not find the highest code,
     * which is "151".
     */
    static final String REQUEST_GET_MATCHING = "100";
    static final String REQUEST_GET_MATCHING_TASKS = "98";
    static final String REQUEST_SAVE_MATCHING = "99";
    static final String REQUEST_SAVE_MATCHING_TASK = "101";
    static final String REQUEST_UPDATE_MATCHING_TASK = "102";
    static final String REQUEST_DELETE_MATCHING_TASK = "103";
    static final String REQUEST_UPDATE_MATCHING = "104";
    static final String REQUEST_GET_HOMEWORK_MATCHING = "105";
    static final String REQUEST_SAVE_MATCHING_RESULTS = "106";
    static final String REQUEST_GET_MATCHING_DETAILED_RESULT = "107";
    static final String REQUEST_TRY_REGISTRATE = "108";
    static final String REQUEST_GET_RESULT_SORTING_TASKS = "109";
    static final String REQUEST_SHARE_TEST_BY_LINK = "110";
    static final String REQUEST_SHARE_TEST_BY_EMAIL = "111";
    static final String REQUEST_CHECK_SHARED_TEST_CODE = "112";
    static final String REQUEST_ADD_SHARED_TEST_BY_CODE = "113";
    static final String REQUEST_GET_TEST_BY_CODE = "114";
    static final String REQUEST_CHECK_LESSON_SHARED_BY_EMAIL = "115";
    static final String REQUEST_SAVE_FILE = "116";
    static final String REQUEST_COPY_TEST = "117";
    /**
     * The _v2 name holds "118", a separate code from REQUEST_CHECK_USER_EMAIL's "30".
     */
    static final String REQUEST_CHECK_USER_EMAIL_v2 = "118";
    static final String REQUEST_SAVE_INFO = "119";
    static final String REQUEST_DELETE_INFO = "120";
    static final String REQUEST_UPDATE_INFO = "121";
    static final String REQUEST_GET_INFO = "122";
    static final String REQUEST_SAVE_INFO_RESULTS = "123";
    static final String REQUEST_GET_PUBLIC_TOPICS = "124";
    static final String REQUEST_SHARE_TEST_TO_PUBLIC = "125";
    static final String REQUEST_GET_PUBLIC_TOPIC_TESTS = "126";
    static final String REQUEST_RATE_PUBLIC_TEST = "127";
    static final String REQUEST_GET_AUDIO = "130";
    static final String REQUEST_SAVE_AVATAR = "129";
    static final String REQUEST_GET_ATTACHMENT = "131";
    static final String REQUEST_GET_USERS_FOR_PROVIDED_TEST = "132";
    static final String REQUEST_GET_USERS_FOR_MY_COMPLETED_TEST = "133";
    static final String REQUEST_GET_STUDENT_COMPLETED_TESTS = "134";
    static final String REQUEST_GET_TEST_RESULTS = "135";
    static final String REQUEST_GET_PUBLIC_TOPICS_SHARE = "136";
    static final String REQUEST_GET_TEST_PASSAGE_TIME = "137";
    static final String REQUEST_CHECK_PUBLIC_TEST = "138";
    static final String REQUEST_SEND_FEEDBACK = "139";
    static final String REQUEST_GET_PUBLIC_TEST_CONFIRMATION = "140";
    static final String REQUEST_CONFIRM_PUBLIC_TEST = "141";
    static final String REQUEST_DELETE_PUBLIC_TEST = "142";
    static final String REQUEST_ADD_SHARED_TEST_BY_LINK = "143";
    static final String REQUEST_ADD_FRIEND_BY_LINK = "144";
    static final String REQUEST_CHECK_USER_REGISTRATION = "145";
    static final String REQUEST_UPDATE_USER_TOKEN = "146";
    static final String REQUEST_COPY_BY_EMAIL = "147";
    static final String REQUEST_UPDATE_SCORE = "148";
    static final String REQUEST_BUY_TEST = "149";
    static final String REQUEST_UPDATE_PAYPAL = "150";
    static final String REQUEST_GET_PURCHASED_TEST = "151";

    /**
     * NO_CONNECTION holds "failed", which differs from ANSWER_FAIL's "fail", so a check for one of
     * these strings does not match the other.
     */
    static final String NO_CONNECTION = "failed";

    /**
     * The existence flags are the strings "1" and "0", so the int values 1 and 0 match neither
     * constant.
     */
    static final String RECORD_EXISTS = "1";
    static final String RECORD_NOT_EXISTS = "0";

    static final String GOOGLE_AVTO_AUTH = "avto_auth";

    static final String AUDIO_STATE = "audio";
    static final String AUDIO_VOLUME = "audio_volume";
    static final String LOGIN = "login";
    /**
     * PASSWORD holds "password", the same text as COLUMN_PASSWORD, and LOGIN holds "login", the
     * same text as ANALYTICS_LOGIN. Each pair compares equal even though the names differ.
     */
    static final String PASSWORD = "password";
    static final String REMEMBER_ME = "rememberMe";
    static final String USER_LANGUAGE = "language";
    static final String SHOW_HINTS = "show_hints";
    static final String SHOW_CONFIRMATIONS = "show_confirms";
    static final String ANSWER_FAIL = "fail";
    static final String ANSWER_OK = "ok";

    /**
     * Language ids are ints 1 and 2, unlike the String request codes, and no constant here is
     * defined for 0.
     */
    static final int LANGUAGE_RU = 1;
    static final int LANGUAGE_ENG = 2;

    /**
     * Task type ids run from 1 to 7 with no gaps, one per kind of task. The TASK_TYPE_ strings at
     * the end of the class are separate fields with no link to these numbers in this class.
     */
    static final int TASK_QUIZ = 1;
    static final int TASK_SORTING = 2;
    static final int TASK_WORDS = 3;
    static final int TASK_CHECKBOX = 4;
    static final int TASK_SEQUENCE = 5;
    static final int TASK_MATCHING = 6;
    static final int TASK_INFO = 7;

    //Type answer for words task: 1 - number
    static final String WORDS_ANSWER_TYPE_NUMBER = "1";

    /**
     * Three key names for fingerprint sign-in. FINGERPRINT_USER_PASSWORD holds "user_password",
     * which is distinct from PASSWORD's "password".
     */
    static final String FINGERPRINT_AUTH = "fingerprint_auth";
    static final String FINGERPRINT_USER_LOGIN = "user_login";
    static final String FINGERPRINT_USER_PASSWORD = "user_password";

    /**
     * The Java names ANALYTICS_CRATE_TEST and ANALYTICS_CRATE_TASK hold the values "create_test"
     * and "create_task", so a search by value finds them and a search by name spelling does not.
     */
    static final String ANALYTICS_CRATE_TEST = "create_test";
    static final String ANALYTICS_TEST_ADDED_BY_USER = "test_added_by_user";
    static final String ANALYTICS_SHARE_TEST = "share_test";
    static final String ANALYTICS_SHARE_TEST_BY_CODE = "share_test_by_code";
    static final String ANALYTICS_SHARE_TEST_BY_EMAIL = "share_test_by_email";
    static final String ANALYTICS_SHARE_TEST_FROM_PUBLIC = "share_test_from_public";
    static final String ANALYTICS_COPY_TEST = "copy_test";
    static final String ANALYTICS_COMPLETE_TRAINING = "training_complete";
    static final String ANALYTICS_COMPLETE_TEST = "test_complete";
    static final String ANALYTICS_LOGIN = "login";
    static final String ANALYTICS_ADD_FRIEND = "add_friend";
    static final String ANALYTICS_SEND_INVITE = "send_invite";
    static final String ANALYTICS_USE_DICTAPHONE = "use_dictaphone";
    static final String ANALYTICS_COOPERATE_SEND_LINK = "cooperate_send_link";
    static final String ANALYTICS_PLAY_TEST_COOPERATE = "play_test_cooperate";
    /**
     * Each ANALYTICS_CREATE_ value names one of the seven task kinds numbered by TASK_QUIZ through
     * TASK_INFO.
     */
    static final String ANALYTICS_CREATE_QUIZ = "create_quiz";
    static final String ANALYTICS_CREATE_CHECKBOX = "create_checkbox";
    static final String ANALYTICS_CREATE_SORTING = "create_sorting";
    static final String ANALYTICS_CREATE_SEQUENCE = "create_sequence";
    static final String ANALYTICS_CREATE_MATCHING = "create_matching";
    static final String ANALYTICS_CREATE_WORDS = "create_words";
    static final String ANALYTICS_CREATE_INFO = "create_info";
    static final String ANALYTICS_CRATE_TASK = "create_task";
    static final String ANALYTICS_CHECK_TEST = "check_test";
    /**
     * Eight event names follow, each "play_public_" plus a suffix, and ANALYTICS_PLAY_PUBLIC_OTHER
     * comes last.
     */
    static final String ANALYTICS_PLAY_PUBLIC_RAJASTAN = "play_public_rajastan";
    static final String ANALYTICS_PLAY_PUBLIC_GAMES = "play_public_games";
    static final String ANALYTICS_PLAY_PUBLIC_FILMS = "play_public_films";
    static final String ANALYTICS_PLAY_PUBLIC_FACTS = "play_public_facts";
    static final String ANALYTICS_PLAY_PUBLIC_ART = "play_public_art";
    static final String ANALYTICS_PLAY_PUBLIC_NATURE = "play_public_nature";
    static final String ANALYTICS_PLAY_PUBLIC_KIDS = "play_public_kids";
    static final String ANALYTICS_PLAY_PUBLIC_OTHER = "play_public_other";

    /**
     * COLUMN_FILE_NAME sits apart from the other COLUMN_ keys but follows the same rule: it is a
     * compile-time constant with the text "file_name".
     */
    static final String COLUMN_FILE_NAME = "file_name";

    /**
     * From here the fields are static but not final and have no initializer. Each is null until
     * assigned and can be reassigned, so code that reads one before it is assigned gets null.
     */
    static String FILTER_ITEM_ALL;
    static String FILTER_ITEM_NOT_SELECTED;
    static String TASK_TYPE_QUIZ;
    static String TASK_TYPE_SORTING;
    static String TASK_TYPE_CHECKBOX;
    static String TASK_TYPE_MATCHING;
    static String TASK_TYPE_WORDS;
    static String TASK_TYPE_SEQUENCE;
    static String TASK_TYPE_INFO;
    /**
     * Being non-final, these status and mode fields are not inlined by the compiler, so every
     * reader sees the value most recently assigned at run time.
     */
    static String LESSON_STATUS_NOT_STARTED;
    static String LESSON_STATUS_IN_PROGRESS;
    static String LESSON_STATUS_COMPLETED;
    static String TEST_MODE_TRAINING;
    static String TEST_MODE_EXAM;
}

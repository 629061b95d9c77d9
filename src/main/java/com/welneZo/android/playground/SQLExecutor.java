/*
 * Runs one database request per background task. The first string picks an operation, and the
 * remaining strings become its arguments. Most operations call a stored procedure through a shared
 * plain Statement; those that move binary columns use a PreparedStatement on the same connection.
 * The connection and statement live in static fields of Data and are reused across tasks, being
 * reopened only when missing or closed. Rows that are read back become lists of TreeMap string
 * maps, with image and audio blobs gathered into InputStream lists that run in the same row order,
 * and the lists are stored in Data fields for other code to read. The task returns one value from
 * the first row, a fixed flag string, or null, and a broken link triggers one reconnect and a
 * second run of the same request.
 */
package com.welneZo.android.playground;

import android.os.AsyncTask;

import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Typed as AsyncTask<String, Void, String>: the inputs are the command code followed by its
 * arguments, no progress is published, and the String that doInBackground returns is the task's
 * result.
 */
public class SQLExecutor extends AsyncTask<String, Void, String> {

    /**
     * Copy of the arguments taken before the escaping loop rewrites them in place, so the
     * reconnect path can run the request again from the unescaped values without escaping them
     * twice. Example: an argument a'b becomes a''b inside commands, while commandsTmp still holds
     * a'b.
     */
    String[] commandsTmp;
    /**
     * Counts the runs of doInBackground on this instance, including the rerun after a reconnect.
     * Nothing in this class resets it, so the first call sees 1 and the rerun sees 2, which is
     * what caps the reruns at one.
     */
    int retryIterator = 0;

    /**
     * Picks the work with a string switch. Cases that produce a single value return it straight
     * from inside the switch. Cases that break fall through to the timing print and return null,
     * so the caller has to know, for each command, whether to read the returned string or the Data
     * fields that the case fills. A code that matches no case also ends with null.
     */
    @Override
    protected String doInBackground(String... commands) {

            // Incremented before anything else runs, so the count already includes this call when
            // the catch block below compares it with 2.
            retryIterator++;
            // clone makes a new array holding the same String references. The loop below stores
            // new strings into the commands array rather than changing the old ones, so the clone
            // keeps the original, unescaped values.
            commandsTmp = commands.clone();

            try {
                // Checked in this order so that isClosed is only called on objects that are not
                // null; the || stops at the first true test. If any one of the four checks is
                // true, both objects are replaced, because a new statement has to come from the
                // new connection.
                if (Data.connection == null || Data.statement == null || Data.connection.isClosed() || Data.statement.isClosed()) {
                    Data.connection = DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD");
                    Data.statement = Data.connection.createStatement();
                }
                // Every stored procedure call below goes through this one shared Statement. Under
                // JDBC, running a new query on a Statement closes the ResultSet it returned
                // before, so a case must finish reading rs before it runs another query on this
                // statement.
                Statement statement = Data.statement;

                // Start time for the elapsed-time print after the switch; only cases that leave
                // the switch with break reach that print.
                long t = System.currentTimeMillis();
                ResultSet rs;
                // Cleared here, once a usable connection is in hand, so a true value left by an
                // earlier failed task does not outlive a working connection.
                Data.CONNECTION_FAILED = false;
                // The switch key is read before the loop below, and that loop starts at index 1,
                // so the command code itself is never escaped or changed.
                String command = commands[0];
                // Fresh lists for each run. A case appends one map per row to resultList and, when
                // it reads blobs, one stream per row to resultImages and resultAudio in the same
                // loop pass, so index i of each list refers to the same row. A case hands the list
                // objects themselves to Data, replacing whatever the field held before.
                LinkedList<InputStream> resultImages = new LinkedList<>();
                LinkedList<TreeMap<String, String>> resultList = new LinkedList<>();
                LinkedList<InputStream> resultAudio = new LinkedList<>();

                //escape backslashes and replace single quote ' to double
                for (int i = 1; i < commands.length; i++) {
                    // Null entries are left as null; case 26 depends on this to send SQL NULL for
                    // missing optional arguments.
                    if (commands[i] != null) {
                        // Backslashes are doubled first and single quotes second, so the first
                        // pass never sees the quotes that the second pass adds. Example: it's\
                        // becomes it''s\\ before it is placed between the quotes of the CALL text.
                        // replaceAll takes a regular expression, but a lone quote has no special
                        // meaning in one.
                        commands[i] = commands[i].replace("\\", "\\\\").replaceAll("'", "''");
                    }
                }

                switch (command) {
                    //Users
                    case "1":
                        // Calls userLogin with commands[1] and commands[2]. If the first row
                        // exists, its columns fill the session fields in Data and the task returns
                        // "ok"; if there is no row, it returns "fail" and the Data fields keep
                        // their old values.
                        rs = statement.executeQuery("CALL userLogin" + "('" + commands[1]
                                + "', '" + commands[2] + "');");

                        if (rs.next()) {
                            rs.getStatement();
                            Data.userId = rs.getString("userId");
                            Data.userName = rs.getString("name");
                            // isHasFirebaseToken is true for any non-empty token text, and the
                            // same column is copied into fireBaseToken on the next line.
                            Data.isHasFirebaseToken = !rs.getString("token").equals("");
                            Data.fireBaseToken = rs.getString("token");
                            Data.fcmServerKey = rs.getString("FCMToken");
                            Data.userScore = rs.getInt("score");
                            Data.userPayPal = rs.getString("paypal_id");
                            return "ok";
                        } else {
                            return "fail";
                        }

                    case "test":
                        // walks through every result returned by the procedure
                        boolean hasResults = statement.execute("CALL testres();");
                        // Walks every result the procedure produced. For each result set it prints
                        // the id of the first row only, and it skips update counts. A result that
                        // is not a ResultSet and has an update count of -1 is the JDBC sign that
                        // nothing is left, and that ends the loop.
                        while (true) {
                            if (hasResults) {
                                // try-with-resources closes each ResultSet before getMoreResults
                                // moves on to the next result.
                                try (ResultSet resultSet = statement.getResultSet()) {
                                    if (resultSet.next()) {
                                        System.out.println(resultSet.getString("id"));
                                    }
                                }
                            } else if (statement.getUpdateCount() == -1) {
                                System.out.println("No more results to process.");
                                break;
                            }
                            // getMoreResults closes the current ResultSet and reports whether the
                            // next result is a ResultSet, which feeds the check at the top of the
                            // loop.
                            hasResults = statement.getMoreResults();
                        }
                        break;

                    case "54":
                        // Works like code 1, but passes a single argument to userGoogleLogin. It
                        // fills the same Data session fields and returns "ok" or "fail" in the
                        // same way.
                        rs = statement.executeQuery("CALL userGoogleLogin" + "('" + commands[1]
                                + "');");

                        if (rs.next()) {
                            Data.userId = rs.getString("userId");
                            Data.userName = rs.getString("name");
                            Data.isHasFirebaseToken = !rs.getString("token").equals("");
                            Data.fireBaseToken = rs.getString("token");
                            Data.fcmServerKey = rs.getString("FCMToken");
                            Data.userScore = rs.getInt("score");
                            Data.userPayPal = rs.getString("paypal_id");
                            return "ok";
                        } else {
                            return "fail";
                        }

                    case "2":
                        // Calls saveUser3 with four arguments and returns the id column of the
                        // first row. rs.next() is not tested, so if there are no rows, getString
                        // throws and the generic catch below turns that into a null result.
                        rs = statement.executeQuery("CALL saveUser3" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] +  "', '" + commands[4] + "');");

                        rs.next();
                        return rs.getString("id");

                    case "97":
                        // Passes two arguments to setUserType. Any rows that come back are
                        // ignored, and the case returns null.
                        statement.executeQuery("CALL setUserType" + "('" + commands[1]
                                + "', '" + commands[2] + "');");
                        break;

                    case "96":
                        // Passes three arguments to inviteUser and returns the id column of the
                        // first row, under the same first-row rule as code 2.
                        rs = statement.executeQuery("CALL inviteUser" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "');");

                        rs.next();
                        return rs.getString("id");

                    case "95":
                        // Passes four arguments to updateUser; nothing is read back and the result
                        // is null.
                        statement.executeQuery("CALL updateUser" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "');");
                        break;

                    case "146":
                        // Passes two arguments to updateUserToken; nothing is read back and the
                        // result is null.
                        statement.executeQuery("CALL updateUserToken" + "('" + commands[1]
                                + "', '" + commands[2] + "');");
                        break;

                    case "148":
                        // Passes two arguments to updateUserScore and returns the score column of
                        // the first row as text.
                        rs = statement.executeQuery("CALL updateUserScore" + "('" + commands[1]
                                + "', '" + commands[2] + "');");
                        rs.next();
                        return rs.getString("score");

                    //Tests
                    case "3":
                        // Calls getHomeworks with two arguments. Each row becomes a map with id
                        // and name, and the whole list replaces Data.lessonsList, so an empty
                        // result leaves an empty list there.
                        rs = statement.executeQuery("CALL getHomeworks" + "('" + commands[1]
                                + "', '" + commands[2] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("name", rs.getString("name"));
                            resultList.add(map);
                        }
                        Data.lessonsList = resultList;
                        break;

                    case "94":
                        // Works like code 3 and writes the same Data.lessonsList, but also
                        // collects each row's preview blob. Entry i of Data.testImages is the
                        // preview for entry i of Data.lessonsList.
                        rs = statement.executeQuery("CALL getTeacherHomeworks4" + "('" + commands[1]
                                + "', '" + commands[2] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("name", rs.getString("name"));
                            Blob blob = rs.getBlob("preview");
                            // Blob positions are 1-based, so (1, length) covers the whole blob.
                            // Example: a 500-byte preview gives a stream of bytes 1 through 500.
                            resultImages.add(blob.getBinaryStream(1, blob.length()));
                            resultList.add(map);
                        }
                        Data.lessonsList = resultList;
                        Data.testImages = resultImages;

                        break;

                    case "4":
                        // Calls saveHomework_v4 with commands[1] through commands[7]. It returns
                        // the first row's id, or falls to break and returns null when the
                        // procedure gives back no row.
                        rs = statement.executeQuery("CALL saveHomework_v4" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5] + "', '" + commands[6]
                                + "', '"+ commands[7]+ "');");

                        if (rs.next()) {
                            return rs.getString("id");
                        }
                        break;

                    case "5":
                        // Calls deleteHomework with the single argument in commands[1]; the result
                        // is null.
                        statement.executeQuery("CALL deleteHomework" + "('" + commands[1] + "');");
                        break;

                    case "142":
                        // Calls deleteTestFromPublic with three arguments and returns the token
                        // column of the first row.
                        rs = statement.executeQuery("CALL deleteTestFromPublic" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "');");
                        rs.next();
                        return rs.getString("token");

                    case "6":
                        // Calls getUserInfo. The image column is read twice, once as text into the
                        // map and once as a blob whose stream goes to Data.imageAvatarStream. Each
                        // row overwrites that single stream field, so with several rows only the
                        // last row's avatar is kept, while every row's map stays in
                        // Data.usersList.
                        rs = statement.executeQuery("CALL getUserInfo" + "('" + commands[1]
                                + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("name", rs.getString("name"));
                            map.put("email", rs.getString("email"));
                            map.put("password", rs.getString("password"));
                            map.put("image", rs.getString("image"));
                            map.put("paypal_id", rs.getString("paypal_id"));
                            Blob blob = rs.getBlob("image");
                            Data.imageAvatarStream = blob.getBinaryStream(1, blob.length());
                            resultList.add(map);
                        }
                        Data.usersList = resultList;
                        break;

                    case "7":
                        // Passes four arguments to allowHomework_v2; nothing is read back and the
                        // result is null.
                        statement.executeQuery("CALL allowHomework_v2" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "');");
                        break;

                    case "8":
                        // Calls getUserHomeworks_v3 with four arguments. Each row's map holds id,
                        // name, teacher, topic, status and a mode label, and its image goes into
                        // Data.availableTestImages at the same index as the map in
                        // Data.AvailableTestsList.
                        rs = statement.executeQuery("CALL getUserHomeworks_v3" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '"+ commands[4] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("name", rs.getString("name"));
                            map.put("teacher", rs.getString("teacher"));
                            map.put("topic", rs.getString("topic"));
                            Blob blob = rs.getBlob("image");
                            resultImages.add(blob.getBinaryStream(1, blob.length()));
                            map.put("status", rs.getString("status"));
                            String mode = "";
                            // Turns the numeric mode into a Constants label: 1 gives
                            // TEST_MODE_EXAM, 2 gives TEST_MODE_TRAINING, and any other value
                            // keeps the empty string. Example: a row with mode 3 is stored with
                            // mode "".
                            switch(rs.getInt("mode")) {
                                case 1:
                                    mode = Constants.TEST_MODE_EXAM;
                                    break;
                                case 2:
                                    mode = Constants.TEST_MODE_TRAINING;
                                    break;
                            }
                            map.put("mode", mode);
                            resultList.add(map);
                        }
                        Data.AvailableTestsList = resultList;
                        Data.availableTestImages = resultImages;

                        break;

                    case "134":
                        // Calls getUserHomeworks_v4. On top of the fields of code 8 it stores the
                        // correct and total counts and trimmed begin and end times, with images
                        // parallel to Data.myCompletedTestsList.
                        rs = statement.executeQuery("CALL getUserHomeworks_v4" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '"+ commands[4] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("name", rs.getString("name"));
                            map.put("teacher", rs.getString("teacher"));
                            map.put("topic", rs.getString("topic"));
                            map.put("count_correct", rs.getString("count_correct"));
                            map.put("count_all", rs.getString("count_all"));
                            // A null column becomes "". Otherwise the last two characters of the
                            // column text are cut off, so a 21-character value becomes 19
                            // characters. Text shorter than two characters throws
                            // StringIndexOutOfBoundsException, which the generic catch turns into
                            // a null result.
                            map.put("dt_begin", rs.getString("dt_begin") == null ?
                                    "": rs.getString("dt_begin").substring(0, rs.getString("dt_begin").length() - 2));
                            map.put("dt_end", rs.getString("dt_end") == null ?
                                    "": rs.getString("dt_end").substring(0, rs.getString("dt_end").length() - 2));
                            Blob blob = rs.getBlob("image");
                            resultImages.add(blob.getBinaryStream(1, blob.length()));
                            resultList.add(map);
                        }
                        Data.myCompletedTestsList = resultList;
                        Data.myCompletedTestImages = resultImages;

                        break;

                    case "9":
                        // Calls getHomeworkQuiz. Each row adds one map, one image stream and one
                        // audio stream, so Data.quizList, Data.quizImages and Data.quizAudio line
                        // up by index.
                        rs = statement.executeQuery("CALL getHomeworkQuiz" + "('" + commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("quiz_question", rs.getString("quiz_question"));
                            map.put("quiz_answer1", rs.getString("quiz_answer1"));
                            map.put("quiz_answer2", rs.getString("quiz_answer2"));
                            map.put("quiz_answer3", rs.getString("quiz_answer3"));
                            map.put("quiz_answer4", rs.getString("quiz_answer4"));
                            map.put("quiz_correct", rs.getString("quiz_correct"));
                            map.put("tasks_id", rs.getString("tasks_id"));
                            map.put("youtube", rs.getString("youtube"));

                            resultList.add(map);
                            Blob blob = rs.getBlob("image");
                            resultImages.add(blob.getBinaryStream(1, blob.length()));
                            Blob blobAudio = rs.getBlob("audio");
                            resultAudio.add(blobAudio.getBinaryStream(1, blobAudio.length()));
                        }
                        Data.quizList = resultList;
                        Data.quizImages = resultImages;
                        Data.quizAudio = resultAudio;
                        break;

                    case "10":
                        // Passes five arguments to saveQuizResult; nothing is read back and the
                        // result is null.
                        statement.executeQuery("CALL saveQuizResult" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5] + "');");
                        break;

                    case "11":
                        // Calls saveQuiz4 with commands[1] through commands[11], so the array must
                        // hold at least twelve entries. The id is read as an int and turned into
                        // text by + "", so 42 becomes "42"; if there is no row, the case returns
                        // null.
                        rs = statement.executeQuery("CALL saveQuiz4" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5] + "', '" + commands[6]
                                + "', '" + commands[7] + "', '" + commands[8] + "', '" + commands[9] + "', '" + commands[10] + "', '" + commands[11]
                                + "');");

                        if (rs.next()) {
                            return rs.getInt("id") + "";
                        }
                        break;

                    case "12":
                        // Calls deleteQuiz with commands[1]; the result is null.
                        statement.executeQuery("CALL deleteQuiz" + "('" + commands[1] + "');");
                        break;

                    //Feedback
                    case "139":
                        // Passes two arguments to sendFeedback; the result is null.
                        statement.executeQuery("CALL sendFeedback" + "('" + commands[1]
                                + "', '" + commands[2] + "');");
                        break;

                    case "13":
                        // Calls updateQuiz5 with nine arguments, commands[1] through commands[9];
                        // the result is null.
                        statement.executeQuery("CALL updateQuiz5" + "('" + commands[1] + "', '" + commands[2]
                                + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5] + "', '" + commands[6]
                                + "', '" + commands[7] + "', '" + commands[8] + "', '" + commands[9] + "');");
                        break;

                    //Results
                    case "14":
                        // Calls getResults3 with four arguments. Each row becomes a map of result
                        // fields with trimmed begin and end times, as in code 134, and each row's
                        // image blob goes to Data.testResultAvatar in the same order as
                        // Data.resultList.
                        rs = statement.executeQuery("CALL getResults3" + "('" + commands[1]
                                + "', '" + commands[2] + "','" + commands[3] + "','" + commands[4] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("lesson", rs.getString("lesson"));
                            map.put("user", rs.getString("user"));
                            map.put("studentId", rs.getString("studentId"));
                            map.put("topic", rs.getString("topic"));
                            map.put("count_all", rs.getString("count_all"));
                            map.put("count_correct", rs.getString("count_correct"));
                            map.put("dt_begin", rs.getString("dt_begin") == null ?
                                    "": rs.getString("dt_begin").substring(0, rs.getString("dt_begin").length() - 2));
                            map.put("dt_end", rs.getString("dt_end") == null ?
                                    "": rs.getString("dt_end").substring(0, rs.getString("dt_end").length() - 2));
                            Blob blob = rs.getBlob("image");
                            resultImages.add(blob.getBinaryStream(1, blob.length()));
                            map.put("status", rs.getString("status"));
                            resultList.add(map);
                        }
                        Data.resultList = resultList;
                        Data.testResultAvatar = resultImages;

                        break;

                    case "135":
                        // Calls getTestResults. It reads the same columns as code 14 except the
                        // image, and stores the maps in Data.testResults.
                        rs = statement.executeQuery("CALL getTestResults" + "('" + commands[1]
                                + "', '" + commands[2] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("lesson", rs.getString("lesson"));
                            map.put("user", rs.getString("user"));
                            map.put("studentId", rs.getString("studentId"));
                            map.put("topic", rs.getString("topic"));
                            map.put("count_all", rs.getString("count_all"));
                            map.put("count_correct", rs.getString("count_correct"));
                            map.put("dt_begin", rs.getString("dt_begin") == null ?
                                    "": rs.getString("dt_begin").substring(0, rs.getString("dt_begin").length() - 2));
                            map.put("dt_end", rs.getString("dt_end") == null ?
                                    "": rs.getString("dt_end").substring(0, rs.getString("dt_end").length() - 2));
                            map.put("status", rs.getString("status"));
                            resultList.add(map);
                        }
                        Data.testResults = resultList;

                        break;

                    case "15":
                        // Calls getResultQuiz and stores one question, selected and correct triple
                        // per row in Data.resultDetailListQuiz.
                        rs = statement.executeQuery("CALL getResultQuiz" + "('" + commands[1]
                                + "', '" + commands[2] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("question", rs.getString("question"));
                            map.put("selected", rs.getString("selected"));
                            map.put("correct", rs.getString("correct"));
                            resultList.add(map);
                        }
                        Data.resultDetailListQuiz = resultList;
                        break;

                    case "16":
                        // Calls saveSorting3 with eight arguments. It returns the new id as text,
                        // or null when there is no row.
                        rs = statement.executeQuery("CALL saveSorting3" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5] + "', '" + commands[6]
                                + "', '" + commands[7] + "', '" + commands[8] + "');");

                        if (rs.next()) {
                            return rs.getInt("id") + "";
                        }
                        break;

                    case "17":
                        // Calls getHomeworkSort. Each row adds a map plus image and audio streams
                        // at the same index to Data.sortingList, Data.sortingImages and
                        // Data.sortingAudio.
                        rs = statement.executeQuery("CALL getHomeworkSort" + "('" + commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("sort_question", rs.getString("sort_question"));
                            map.put("sort_answer1", rs.getString("sort_answer1"));
                            map.put("sort_answer2", rs.getString("sort_answer2"));
                            map.put("correct", rs.getString("correct"));
                            map.put("tasks_id", rs.getString("tasks_id"));
                            map.put("youtube", rs.getString("youtube"));

                            resultList.add(map);
                            Blob blob = rs.getBlob("image");
                            resultImages.add(blob.getBinaryStream(1, blob.length()));
                            Blob blobAudio = rs.getBlob("audio");
                            resultAudio.add(blobAudio.getBinaryStream(1, blobAudio.length()));
                        }
                        Data.sortingList = resultList;
                        Data.sortingImages = resultImages;
                        Data.sortingAudio = resultAudio;
                        break;

                    case "18":
                        // Calls deleteSort with commands[1]; the result is null.
                        statement.executeQuery("CALL deleteSort" + "('" + commands[1] + "');");
                        break;

                    case "19":
                        // Calls getSort_v2. Every row's map goes into Data.sortingList, but
                        // Data.imageFileStream and Data.isTaskHasAudio are single fields
                        // overwritten on each row, so after the loop they describe the last row.
                        // isTaskHasAudio is true whenever the audio column text is anything other
                        // than "0".
                        rs = statement.executeQuery("CALL getSort_v2" + "('" + commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("sort_question", rs.getString("sort_question"));
                            map.put("sort_answer1", rs.getString("sort_answer1"));
                            map.put("sort_answer2", rs.getString("sort_answer2"));
                            map.put("tasks_id", rs.getString("tasks_id"));
                            map.put("youtube", rs.getString("youtube"));

                            map.put("correct", rs.getString("correct"));
                            map.put("explanation", rs.getString("explanation"));
                            Blob blob = rs.getBlob("image");
                            Data.imageFileStream = blob.getBinaryStream(1, blob.length());
                            map.put("file_name", rs.getString("file_name"));
                            Data.isTaskHasAudio = !rs.getString("audio").equals("0");

                            resultList.add(map);
                        }
                        Data.sortingList = resultList;
                        break;

                    case "20":
                        // Calls getQuiz_v2 and follows the same pattern as code 19: maps go into
                        // Data.quizList, while the image stream and audio flag keep only the last
                        // row.
                        rs = statement.executeQuery("CALL getQuiz_v2" + "('" + commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("quiz_question", rs.getString("quiz_question"));
                            map.put("quiz_answer1", rs.getString("quiz_answer1"));
                            map.put("quiz_answer2", rs.getString("quiz_answer2"));
                            map.put("quiz_answer3", rs.getString("quiz_answer3"));
                            map.put("quiz_answer4", rs.getString("quiz_answer4"));
                            map.put("quiz_correct", rs.getString("quiz_correct"));
                            map.put("explanation", rs.getString("explanation"));
                            map.put("youtube", rs.getString("youtube"));
                            map.put("tasks_id", rs.getString("tasks_id"));

                            Blob blob = rs.getBlob("image");
                            Data.imageFileStream = blob.getBinaryStream(1, blob.length());
                            map.put("file_name", rs.getString("file_name"));
                            Data.isTaskHasAudio = !rs.getString("audio").equals("0");

                            resultList.add(map);
                        }
                        Data.quizList = resultList;
                        break;

                    case "21":
                        // Calls updateSort5 with seven arguments; the result is null.
                        statement.executeQuery("CALL updateSort5" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5]
                                + "', '" + commands[6] + "', '" + commands[7] + "');");
                        break;

                    case "22":
                        // Calls getSortTasks2. The action entry is set to "0" in this code rather
                        // than read from the row, so every task starts with the same action value.
                        rs = statement.executeQuery("CALL getSortTasks2" + "('" + commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("task_text", rs.getString("task_text"));
                            map.put("action", "0");
                            resultList.add(map);
                        }
                        Data.sortTasksList = resultList;
                        break;

                    case "109":
                        // Builds the same map shape as code 22 from getResultSortTasks2. Both
                        // codes write Data.sortTasksList, so the list holds whichever of the two
                        // ran last.
                        rs = statement.executeQuery("CALL getResultSortTasks2" + "('" + commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("task_text", rs.getString("task_text"));
                            map.put("action", "0");
                            resultList.add(map);
                        }
                        Data.sortTasksList = resultList;
                        break;

                    case "23":
                        // Calls deleteSortTask with commands[1]; the result is null.
                        statement.executeQuery("CALL deleteSortTask" + "('" + commands[1] + "');");
                        break;

                    case "24":
                        // Passes two arguments to saveSortTask2 and returns the id, or null when
                        // there is no row.
                        rs = statement.executeQuery("CALL saveSortTask2" + "('" + commands[1] + "', '" + commands[2] + "');");
                        if (rs.next()) {
                            return rs.getString("id");
                        }
                        break;

                    case "25":
                        // Passes two arguments to updateSortTask2; the result is null.
                        statement.executeQuery("CALL updateSortTask2" + "('" + commands[1] + "', '" + commands[2] + "');");
                        break;

                    case "26":
                        // optional arguments are passed as SQL NULL when missing
                        String quotedArg4 = commands[4] == null ? null : "'" + commands[4] + "'";
                        String quotedArg5 = commands[5] == null ? null : "'" + commands[5] + "'";
                        rs = statement.executeQuery("CALL updateHomeworkStatus" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', " + quotedArg4 + ", " + quotedArg5 + ");");
                        // Reads the first three rows in order, each from the column named result.
                        // The first is returned, and the second and third go to
                        // Data.notificationTeacherName and Data.notificationTestName. With fewer
                        // than three rows, a getString call throws and the generic catch returns
                        // null.
                        rs.next();
                        String updateStatusRes = rs.getString("result");
                        rs.next();
                        Data.notificationTeacherName = rs.getString("result");
                        rs.next();
                        Data.notificationTestName = rs.getString("result");
                        return updateStatusRes;

                    case "28":
                        // Calls getResultSortTasks with two arguments and stores the question,
                        // answers, task text and selected and correct answers of each row in
                        // Data.resultDetailListSortTask.
                        rs = statement.executeQuery("CALL getResultSortTasks" + "('" + commands[1]
                                + "', '" + commands[2] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("sort_question", rs.getString("sort_question"));
                            map.put("sort_answer1", rs.getString("sort_answer1"));
                            map.put("sort_answer2", rs.getString("sort_answer2"));
                            map.put("task_text", rs.getString("task_text"));
                            map.put("selected_answer", rs.getString("selected_answer"));
                            map.put("correct_answer", rs.getString("correct_answer"));
                            resultList.add(map);
                        }
                        Data.resultDetailListSortTask = resultList;
                        break;

                    case "29":
                        // Returns "1" only when the first row's count is exactly 1. No row, or any
                        // other count, 0 and 2 included, gives "0".
                        rs = statement.executeQuery("CALL checkUserName" + "('" + commands[1] + "');");
                        if (rs.next() && rs.getInt("count") == 1) {
                            return "1";
                        } else {
                            return "0";
                        }

                    case "30":
                        // Same rule as code 29 applied to checkUserEmail: "1" only for a count of
                        // exactly 1.
                        rs = statement.executeQuery("CALL checkUserEmail" + "('" + commands[1] + "');");
                        if (rs.next() && rs.getInt("count") == 1) {
                            return "1";
                        } else {
                            return "0";
                        }

                    case "118":
                        // Returns the first row's id as text, or "0" when checkUserEmail_v2
                        // returns no row.
                        rs = statement.executeQuery("CALL checkUserEmail_v2" + "('" + commands[1] + "');");
                        if (rs.next())
                            return rs.getInt("id") + "";
                        else
                            return "0";

                    case "31":
                        // Passes two arguments to updateUserPass; the result is null.
                        statement.executeQuery("CALL updateUserPass" + "('" + commands[1] + "', '" + commands[2] + "');");
                        break;

                    case "150":
                        // Passes two arguments to updateUserPayPal; the result is null.
                        statement.executeQuery("CALL updateUserPayPal" + "('" + commands[1] + "', '" + commands[2] + "');");
                        break;

                    case "32":
                        // Calls getFriends3. The images go into a list local to this case instead
                        // of resultImages, but they are appended in the same loop pass as the
                        // maps, so Data.friendsImages lines up with Data.friendsList.
                        rs = statement.executeQuery("CALL getFriends3" + "('" + commands[1] + "');");
                        LinkedList<InputStream> friendsImages = new LinkedList<>();

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("friendId", rs.getString("friendId"));
                            map.put("name", rs.getString("name"));
                            map.put("inviter", rs.getString("inviter"));
                            map.put("status", rs.getString("status"));
                            map.put("email", rs.getString("email"));
                            Blob blob = rs.getBlob("image");
                            resultList.add(map);
                            friendsImages.add(blob.getBinaryStream(1, blob.length()));
                        }
                        Data.friendsList = resultList;
                        Data.friendsImages = friendsImages;
                        break;

                    case "132":
                        // The student_id column is stored under the key id, so this filter list
                        // uses the same keys as code 133 does with teacher_id.
                        rs = statement.executeQuery("CALL getUsersForProvidedTests" + "('"+commands[1]+"');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("student_id"));
                            map.put("name", rs.getString("name"));

                            resultList.add(map);
                        }
                        Data.userForFilterProvidedTests = resultList;
                        break;

                    case "133":
                        // Calls getUsersForMyCompletedTests and stores teacher_id under the key id
                        // for Data.userForFilterMyCompletedTests.
                        rs = statement.executeQuery("CALL getUsersForMyCompletedTests" + "('"+commands[1]+"');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("teacher_id"));
                            map.put("name", rs.getString("name"));

                            resultList.add(map);
                        }
                        Data.userForFilterMyCompletedTests = resultList;
                        break;

                    case "33":
                        // Calls addFriend_v2. The first row's result column is returned, and the
                        // second row's result column is stored as Data.notificationTeacherName;
                        // there must be two rows for both reads to succeed.
                        rs = statement.executeQuery("CALL addFriend_v2" + "('" + commands[1] + "', '" + commands[2] + "');");
                        rs.next();
                        String result = rs.getString("result");
                        rs.next();
                        Data.notificationTeacherName = rs.getString("result");
                        return result;

                    case "34":
                        // Calls deleteFriends with commands[1]; the result is null.
                        statement.executeQuery("CALL deleteFriends" + "('" + commands[1] + "');");
                        break;

                    case "35":
                        // Calls confirmFriend with commands[1]; the result is null.
                        statement.executeQuery("CALL confirmFriend" + "('" + commands[1] + "');");
                        break;

                    case "36":
                        rs = statement.executeQuery("CALL getFriendsRequest2" + "('" + commands[1] + "');");

                        while (rs.next()) {
                            TreeMap map = new TreeMap<String, String>();
                            map.put("id", rs.getString("id"));
                            map.put("teacherId", rs.getString("teacherId"));
                            map.put("name", rs.getString("name"));
                        }
                        break;

                    case "39":
                        // Calls getHomeworkInfo_v2 and fills the lesson fields in Data from the
                        // first row only. If there is no row, those fields keep whatever values
                        // they held before.
                        rs = statement.executeQuery("CALL getHomeworkInfo_v2" + "('" + commands[1] + "');");

                        if (rs.next()) {
                            Data.lessonInfo = rs.getString("info");
                            Data.lessonName = rs.getString("name");
                            Data.lessonPrice = rs.getString("price");
                            Data.lessonTime = rs.getString("time");
                            Data.topicId = rs.getString("topics_id");
                            Data.lessonYoutube = rs.getString("youtube");
                            Blob blob = rs.getBlob("image");
                            Data.imageFileStream = blob.getBinaryStream(1, blob.length());
                            Data.isTaskHasAudio = !rs.getString("audio").equals("0");
                            Data.fileName = rs.getString("file_name");
                            System.out.println("test has audio = " + rs.getString("audio").equals("0"));
                        }
                        break;

                    case "40":
                        // Calls saveHomeworkInfo5 with seven arguments; the result is null.
                        statement.executeQuery("CALL saveHomeworkInfo5" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5]
                                + "', '" + commands[6] + "', '" + commands[7] + "');");
                        break;

                    case "41":
                        // Calls checkStudentHomework_v2 with three arguments and returns the count
                        // column of the first row as text.
                        rs = statement.executeQuery("CALL checkStudentHomework_v2" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "');");
                        rs.next();
                        return rs.getString("count");

                    case "145":
                        // Passes two arguments to userRegistration and returns the result column
                        // of the first row.
                        rs = statement.executeQuery("CALL userRegistration" + "('" + commands[1]
                                + "', '" + commands[2] + "');");
                        rs.next();
                        return rs.getString("result");

                    case "115":
                        // Calls checkStudentHomeworkByEmail with three arguments and returns the
                        // count column as text, like code 41.
                        rs = statement.executeQuery("CALL checkStudentHomeworkByEmail" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "');");
                        rs.next();
                        return rs.getString("count");

                    case "42":
                        // Calls getStudentResults with three arguments and writes Data.resultList,
                        // the same field as code 14, so the list holds whichever of the two ran
                        // last.
                        rs = statement.executeQuery("CALL getStudentResults" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("homeworkId", rs.getString("homeworkId"));
                            map.put("lesson", rs.getString("lesson"));
                            map.put("user", rs.getString("user"));
                            map.put("teacherId", rs.getString("teacherId"));
                            // Turns the numeric status into text: 0 gives "no started", 1 gives
                            // "in progress", 2 gives "completed", and any other value gives "".
                            // Example: a row with status 2 is stored as "completed".
                            switch (rs.getInt("status")) {
                                case 0:
                                    map.put("status", "no started");
                                    break;
                                case 1:
                                    map.put("status", "in progress");
                                    break;
                                case 2:
                                    map.put("status", "completed");
                                    break;
                                default:
                                    map.put("status", "");
                            }
                            resultList.add(map);
                        }
                        Data.resultList = resultList;
                        break;

                    case "43":
                        // Passes two arguments to deleteResults; the result is null.
                        statement.executeQuery("CALL deleteResults" + "('" + commands[1]
                                + "', '" + commands[2] + "');");
                        break;

                    case "45":
                        // Calls checkUserFriends with two arguments; same count rule as code 29,
                        // "1" only for exactly 1.
                        rs = statement.executeQuery("CALL checkUserFriends" + "('" + commands[1] + "' , '" + commands[2] + "');");
                        if (rs.next() && rs.getInt("count") == 1) {
                            return "1";
                        } else {
                            return "0";
                        }

                    case "47":
                        // Takes its argument from Data.userId instead of commands, and writes it
                        // without surrounding quotes.
                        rs = statement.executeQuery("CALL getTopics" + "(" + Data.userId + ");");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("name", rs.getString("name"));
                            resultList.add(map);
                        }
                        Data.topicList = resultList;
                        break;

                    case "48":
                        // Passes three arguments to saveTopic; the result is null.
                        statement.executeQuery("CALL saveTopic" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3] + "');");
                        break;

                    case "49":
                        // Calls deleteTopic2 with commands[1]; the result is null.
                        statement.executeQuery("CALL deleteTopic2" + "('" + commands[1] + "');");
                        break;

                    case "50":
                        // Calls getTopicInfo and fills Data.topicInfo and Data.topicName from the
                        // first row. If there is no row, both keep their old values.
                        rs = statement.executeQuery("CALL getTopicInfo" + "('" + commands[1] + "');");
                        if (rs.next()) {
                            Data.topicInfo = rs.getString("info");
                            Data.topicName = rs.getString("name");
                        }
                        break;

                    case "51":
                        // Passes three arguments to saveTopicInfo; the result is null.
                        statement.executeQuery("CALL saveTopicInfo" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3] + "');");
                        break;

                    case "52":
                        // Passes two arguments to checkStudentTopic and returns the count column
                        // of the first row.
                        rs = statement.executeQuery("CALL checkStudentTopic" + "('" + commands[1] + "', '" + commands[2] +"');");
                        rs.next();
                        return rs.getString("count");

                    case "55":
                        // Calls getHomeworkTasks2. Each row's preview image goes into
                        // Data.testTasksImages at the same index as its map in
                        // Data.lessonTasksList.
                        rs = statement.executeQuery("CALL getHomeworkTasks2" + "('" + commands[1] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("name", rs.getString("name"));
                            map.put("position", rs.getString("position"));
                            Blob blob = rs.getBlob("preview");
                            resultImages.add(blob.getBinaryStream(1, blob.length()));
                            String taskType = "";
                            // Maps the numeric task type to a Constants label; a type that matches
                            // none of the seven cases leaves "". Java requires case labels to be
                            // constant expressions, so the Constants.TASK_ values are compile-time
                            // int constants.
                            switch (rs.getInt("type")) {
                                case Constants.TASK_QUIZ:
                                    taskType = Constants.TASK_TYPE_QUIZ;
                                    break;
                                case Constants.TASK_SORTING:
                                    taskType = Constants.TASK_TYPE_SORTING;
                                    break;
                                case Constants.TASK_WORDS:
                                    taskType = Constants.TASK_TYPE_WORDS;
                                    break;
                                case Constants.TASK_CHECKBOX:
                                    taskType = Constants.TASK_TYPE_CHECKBOX;
                                    break;
                                case Constants.TASK_SEQUENCE:
                                    taskType = Constants.TASK_TYPE_SEQUENCE;
                                    break;
                                case Constants.TASK_MATCHING:
                                    taskType = Constants.TASK_TYPE_MATCHING;
                                    break;
                                case Constants.TASK_INFO:
                                    taskType = Constants.TASK_TYPE_INFO;
                                    break;
                            }
                            map.put("type", taskType);
                            resultList.add(map);
                        }
                        Data.lessonTasksList = resultList;
                        Data.testTasksImages = resultImages;
                        break;

                    case "57":
                        // Calls saveTask with four arguments. It returns the id as text, or null
                        // when there is no row.
                        rs = statement.executeQuery("CALL saveTask" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "');");

                        if (rs.next()) {
                            return rs.getInt("id") + "";
                        }
                        break;

                    case "58":
                        // Passes two arguments to updateTaskInfo; the result is null.
                        statement.executeQuery("CALL updateTaskInfo" + "('" + commands[1] + "', '" + commands[2] + "');");
                        break;

                    case "59":
                        // Passes two arguments to deleteTask2; the result is null.
                        statement.executeQuery("CALL deleteTask2" + "('" + commands[1] + "', '" + commands[2]  + "');");
                        break;

                    case "63":
                        // Calls getWords_v2. Maps go into Data.wordsList, while the single image
                        // stream and audio flag fields keep only the last row, as in code 19.
                        rs = statement.executeQuery("CALL getWords_v2" + "('" + commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("question", rs.getString("question"));
                            map.put("answer", rs.getString("answer"));
                            map.put("answer_type", rs.getString("answer_type"));
                            map.put("youtube", rs.getString("youtube"));
                            map.put("explanation", rs.getString("explanation"));
                            Blob blob = rs.getBlob("image");
                            Data.imageFileStream = blob.getBinaryStream(1, blob.length());
                            map.put("file_name", rs.getString("file_name"));
                            Data.isTaskHasAudio = !rs.getString("audio").equals("0");

                            resultList.add(map);
                        }
                        Data.wordsList = resultList;
                        break;

                    case "61":
                        // Calls deleteWords with commands[1]; the result is null.
                        statement.executeQuery("CALL deleteWords" + "('" + commands[1] +"');");
                        break;

                    case "60":
                        // Calls saveWords3 with eight arguments and returns the id; the first row
                        // is read without checking that it exists.
                        rs = statement.executeQuery("CALL saveWords3" + "('" + commands[1] + "', '" + commands[2] +
                                "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5] + "', '" + commands[6] + "', '" + commands[7] + "', '" + commands[8] + "');");
                        rs.next();
                        return rs.getString("id");

                    case "62":
                        // Calls updateWords4 with six arguments; the result is null.
                        statement.executeQuery("CALL updateWords4" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3]
                                + "', '" + commands[4] + "', '" + commands[5] + "', '" + commands[6] + "');");
                        break;

                    case "122":
                        // Calls getInfo_v2. Maps go into Data.infoList, and the image stream and
                        // audio flag are overwritten on each row.
                        rs = statement.executeQuery("CALL getInfo_v2" + "('" + commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("question", rs.getString("question"));
                            map.put("youtube", rs.getString("youtube"));
                            Blob blob = rs.getBlob("image");
                            Data.imageFileStream = blob.getBinaryStream(1, blob.length());
                            map.put("file_name", rs.getString("file_name"));
                            Data.isTaskHasAudio = !rs.getString("audio").equals("0");

                            resultList.add(map);
                        }
                        Data.infoList = resultList;
                        break;

                    case "120":
                        // Calls deleteInfo with commands[1]; the result is null.
                        statement.executeQuery("CALL deleteInfo" + "('" + commands[1] + "');");
                        break;

                    case "119":
                        // Calls saveInfo2 with five arguments and returns the id column of the
                        // first row.
                        rs = statement.executeQuery("CALL saveInfo2" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5] + "');");
                        rs.next();
                        return rs.getString("id");

                    case "121":
                        // Passes three arguments to updateInfo3; the result is null.
                        statement.executeQuery("CALL updateInfo3" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3] +"');");
                        break;

                    case "123":
                        // Passes three arguments to saveInfoResult; the result is null.
                        statement.executeQuery("CALL saveInfoResult" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3] + "');");
                        break;

                    case "64":
                        // Calls getCompletedTasks and stores tasks_id, completed and type as text
                        // for each row in Data.completedTasksList.
                        rs = statement.executeQuery("CALL getCompletedTasks" + "('" + commands[1] + "', '" + commands[2]  +"');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("tasks_id", rs.getString("tasks_id"));
                            map.put("completed", rs.getString("completed"));
                            map.put("type", rs.getString("type"));
                            resultList.add(map);
                        }
                        Data.completedTasksList = resultList;
                        break;

                    case "137":
                        // Calls getHomeworkPassageTime. Each row overwrites Data.startTestTime and
                        // Data.endTestTime, so the last row's times remain, and with no rows both
                        // keep their old values.
                        rs = statement.executeQuery("CALL getHomeworkPassageTime" + "('" + commands[1] + "', '" + commands[2]  +"');");

                        while (rs.next()) {
                            Data.startTestTime = rs.getString("dt_begin");
                            Data.endTestTime = rs.getString("dt_end");
                        }
                        Data.completedTasksList = resultList;
                        break;

                    case "143":
                        // Calls addTestByLink with four arguments and returns the name column of
                        // the first row.
                        rs = statement.executeQuery("CALL addTestByLink" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "');");
                        rs.next();
                        return rs.getString("name");

                    case "144":
                        // Calls addFriendByLink. Data.isRecordByLinkExists is true only when
                        // isExists reads exactly "1", and the name column is returned.
                        rs = statement.executeQuery("CALL addFriendByLink" + "('" + commands[1] + "', '" + commands[2] + "');");
                        rs.next();
                        Data.isRecordByLinkExists = rs.getString("isExists").equals("1");
                        return rs.getString("name");

                    case "65":
                        // Calls getHomeworkResults_v2. Each row's image is stored at the same
                        // index as its map in Data.lessonResultsImages and Data.lessonResults.
                        rs = statement.executeQuery("CALL getHomeworkResults_v2" + "('" + commands[1] + "', '" + commands[2] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("tasks_id", rs.getString("tasks_id"));
                            map.put("name", rs.getString("name"));
                            map.put("correct", rs.getString("correct"));
                            map.put("selected", rs.getString("selected"));

                            Blob blob = rs.getBlob("image");
                            resultImages.add(blob.getBinaryStream(1, blob.length()));

                            String type = "";
                            // Uses the same type-to-label mapping as code 55, with "" for an
                            // unknown type.
                            switch (rs.getInt("type")) {
                                case Constants.TASK_QUIZ:
                                    type = Constants.TASK_TYPE_QUIZ;
                                    break;
                                case Constants.TASK_SORTING:
                                    type = Constants.TASK_TYPE_SORTING;
                                    break;
                                case Constants.TASK_WORDS:
                                    type = Constants.TASK_TYPE_WORDS;
                                    break;
                                case Constants.TASK_CHECKBOX:
                                    type = Constants.TASK_TYPE_CHECKBOX;
                                    break;
                                case Constants.TASK_SEQUENCE:
                                    type = Constants.TASK_TYPE_SEQUENCE;
                                    break;
                                case Constants.TASK_MATCHING:
                                    type = Constants.TASK_TYPE_MATCHING;
                                    break;
                                case Constants.TASK_INFO:
                                    type = Constants.TASK_TYPE_INFO;
                                    break;
                            }
                            map.put("type", type);
                            resultList.add(map);
                        }
                        Data.lessonResults = resultList;
                        Data.lessonResultsImages = resultImages;
                        break;

                    case "66":
                        // Calls getDetailedResultQuiz and writes Data.resultDetailListQuiz, the
                        // same field as code 15, using the same three keys.
                        rs = statement.executeQuery("CALL getDetailedResultQuiz" + "('" + commands[1]
                                + "', '" + commands[2] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("question", rs.getString("question"));
                            map.put("selected", rs.getString("selected"));
                            map.put("correct", rs.getString("correct"));
                            resultList.add(map);
                        }
                        Data.resultDetailListQuiz = resultList;
                        break;

                    case "67":
                        // Prints the four arguments with the same separators used in the CALL text
                        // that follows.
                        System.out.println(""+commands[1] + "', '" + commands[2] + "', '" + commands[3]  +"', '" + commands[4]);
                        statement.executeQuery("CALL updateTaskPosition2" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3]  +"', '" + commands[4] + "');");
                        break;

                    case "68":
                        // Calls getHomeworkWords. Maps, images and audio streams are appended
                        // together on each row, so the three Data words lists line up by index.
                        rs = statement.executeQuery("CALL getHomeworkWords" + "('" + commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("question", rs.getString("question"));
                            map.put("answer", rs.getString("answer"));
                            map.put("answer_type", rs.getString("answer_type"));
                            map.put("tasks_id", rs.getString("tasks_id"));
                            map.put("youtube", rs.getString("youtube"));

                            resultList.add(map);
                            Blob blob = rs.getBlob("image");
                            resultImages.add(blob.getBinaryStream(1, blob.length()));
                            Blob blobAudio = rs.getBlob("audio");
                            resultAudio.add(blobAudio.getBinaryStream(1, blobAudio.length()));
                        }
                        Data.wordsList = resultList;
                        Data.wordsImages = resultImages;
                        Data.wordsAudio = resultAudio;
                        break;

                    case "69":
                        // Passes five arguments to saveWordsResult; the result is null.
                        statement.executeQuery("CALL saveWordsResult" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5] + "');");
                        break;

                    case "70":
                        // Calls getDetailedResultWords. The selected_answer and correct_answer
                        // columns are stored under the keys selected and correct, the same keys
                        // the quiz detail maps use.
                        rs = statement.executeQuery("CALL getDetailedResultWords" + "('" + commands[1]
                                + "', '" + commands[2] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("question", rs.getString("question"));
                            map.put("selected", rs.getString("selected_answer"));
                            map.put("correct", rs.getString("correct_answer"));
                            resultList.add(map);
                        }
                        Data.resultDetailListWords = resultList;
                        break;

                    case "72":
                        // Calls saveCheckbox5 with seven arguments. It returns the id as text, or
                        // null when there is no row.
                        rs = statement.executeQuery("CALL saveCheckbox5" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5] + "', '" + commands[6]
                                + "', '" + commands[7] + "');");

                        if (rs.next()) {
                            return rs.getInt("id") + "";
                        }
                        break;

                    case "75":
                        // Calls getCheckboxTasks. Each task map gets action "0", set in this code
                        // rather than read from the row.
                        rs = statement.executeQuery("CALL getCheckboxTasks" + "('" + commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("task_text", rs.getString("task_text"));
                            map.put("action", "0");
                            resultList.add(map);
                        }
                        Data.checkboxTasksList = resultList;
                        break;

                    case "76":
                        // Calls getCheckbox_v2. Maps go into Data.checkboxList, and the single
                        // image stream and audio flag fields keep the last row.
                        rs = statement.executeQuery("CALL getCheckbox_v2" + "('" + commands[1] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("question", rs.getString("question"));
                            map.put("correct", rs.getString("correct"));
                            map.put("youtube", rs.getString("youtube"));
                            map.put("explanation", rs.getString("explanation"));
                            Blob blob = rs.getBlob("image");
                            Data.imageFileStream = blob.getBinaryStream(1, blob.length());
                            map.put("file_name", rs.getString("file_name"));
                            Data.isTaskHasAudio = !rs.getString("audio").equals("0");

                            resultList.add(map);
                        }
                        Data.checkboxList = resultList;
                        break;

                    case "77":
                        // Calls updateCheckbox5 with five arguments; the result is null.
                        statement.executeQuery("CALL updateCheckbox5" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5] +"');");
                        break;

                    case "78":
                        // Passes two arguments to saveCheckboxTask and returns the id column of
                        // the first row.
                        rs = statement.executeQuery("CALL saveCheckboxTask" + "('" + commands[1] + "', '" + commands[2] + "');");
                        rs.next();
                        return rs.getString("id");

                    case "79":
                        // Passes two arguments to updateCheckboxTask; the result is null.
                        statement.executeQuery("CALL updateCheckboxTask" + "('" + commands[1] + "', '" + commands[2] + "');");
                        break;

                    case "80":
                        // Calls deleteCheckboxTask with commands[1]; the result is null.
                        statement.executeQuery("CALL deleteCheckboxTask" + "('" + commands[1] + "');");
                        break;

                    case "71":
                        // Calls getHomeworkCheckbox. Maps, images and audio are appended together
                        // on each row, keeping the three Data checkbox lists in step.
                        rs = statement.executeQuery("CALL getHomeworkCheckbox" + "('" + commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("question", rs.getString("question"));
                            map.put("correct", rs.getString("correct"));
                            map.put("tasks_id", rs.getString("tasks_id"));
                            map.put("youtube", rs.getString("youtube"));

                            resultList.add(map);
                            Blob blob = rs.getBlob("image");
                            resultImages.add(blob.getBinaryStream(1, blob.length()));
                            Blob blobAudio = rs.getBlob("audio");
                            resultAudio.add(blobAudio.getBinaryStream(1, blobAudio.length()));
                        }
                        Data.checkboxList = resultList;
                        Data.checkboxImages = resultImages;
                        Data.checkboxAudio = resultAudio;
                        break;

                    case "73":
                        // Passes five arguments to saveCheckboxResult; the result is null.
                        statement.executeQuery("CALL saveCheckboxResult" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5] + "');");
                        break;

                    case "74":
                        // Calls getDetailedResultCheckbox. Each map also carries the row id, in
                        // addition to the question, selected and correct keys.
                        rs = statement.executeQuery("CALL getDetailedResultCheckbox" + "('" + commands[1]
                                + "', '" + commands[2] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("question", rs.getString("question"));
                            map.put("selected", rs.getString("selected_answer"));
                            map.put("correct", rs.getString("correct_answer"));
                            map.put("id", rs.getString("id"));
                            resultList.add(map);
                        }
                        Data.resultDetailListCheckbox = resultList;
                        break;

                    case "82":
                        // Calls saveSequence4 with six arguments. It returns the id as text, or
                        // null when there is no row.
                        rs = statement.executeQuery("CALL saveSequence4" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5]
                                + "', '" + commands[6] + "');");

                        if (rs.next()) {
                            return rs.getInt("id") + "";
                        }
                        break;

                    case "85":
                        // Calls getSequenceTasks. Each task map gets action "0", set in this code
                        // rather than read from the row.
                        rs = statement.executeQuery("CALL getSequenceTasks" + "('" + commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("task_text", rs.getString("task_text"));
                            map.put("action", "0");
                            resultList.add(map);
                        }
                        Data.sequenceTasksList = resultList;
                        break;

                    case "86":
                        // Calls getSequence_v2. Maps go into Data.sequenceList, and the image
                        // stream and audio flag fields keep the last row.
                        rs = statement.executeQuery("CALL getSequence_v2" + "('" + commands[1] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("question", rs.getString("question"));
                            map.put("correct", rs.getString("correct"));
                            map.put("youtube", rs.getString("youtube"));
                            map.put("explanation", rs.getString("explanation"));
                            Blob blob = rs.getBlob("image");
                            Data.imageFileStream = blob.getBinaryStream(1, blob.length());
                            map.put("file_name", rs.getString("file_name"));
                            Data.isTaskHasAudio = !rs.getString("audio").equals("0");

                            resultList.add(map);
                        }
                        Data.sequenceList = resultList;
                        break;

                    case "87":
                        // Calls updateSequence5 with five arguments; the result is null.
                        statement.executeQuery("CALL updateSequence5" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3]
                                + "', '" + commands[4] + "', '" + commands[5] + "');");
                        break;

                    case "88":
                        // Passes three arguments to saveSequenceTask and returns the id column of
                        // the first row.
                        rs = statement.executeQuery("CALL saveSequenceTask" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "');");
                        rs.next();
                        return rs.getString("id");

                    case "89":
                        // Passes three arguments to updateSequenceTask2; the result is null.
                        statement.executeQuery("CALL updateSequenceTask2" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3] +"');");
                        break;

                    case "90":
                        // Calls deleteSequenceTask2 with commands[1]; the result is null.
                        statement.executeQuery("CALL deleteSequenceTask2" + "('" + commands[1] + "');");
                        break;

                    case "81":
                        // Calls getHomeworkSequences. Maps, images and audio streams are appended
                        // on each row, so the three Data sequence lists line up by index.
                        rs = statement.executeQuery("CALL getHomeworkSequences" + "('" + commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("question", rs.getString("question"));
                            map.put("correct", rs.getString("correct"));
                            map.put("tasks_id", rs.getString("tasks_id"));
                            map.put("youtube", rs.getString("youtube"));

                            resultList.add(map);
                            Blob blob = rs.getBlob("image");
                            resultImages.add(blob.getBinaryStream(1, blob.length()));
                            Blob blobAudio = rs.getBlob("audio");
                            resultAudio.add(blobAudio.getBinaryStream(1, blobAudio.length()));
                        }
                        Data.sequenceList = resultList;
                        Data.sequenceImages = resultImages;
                        Data.sequenceAudio = resultAudio;
                        break;

                    case "83":
                        // Passes five arguments to saveSequenceResult; the result is null.
                        statement.executeQuery("CALL saveSequenceResult" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5] + "');");
                        break;

                    case "84":
                        // Calls getDetailedResultSequence. It uses the same map shape as code 74
                        // and stores the list in Data.resultDetailListSequnce.
                        rs = statement.executeQuery("CALL getDetailedResultSequence" + "('" + commands[1]
                                + "', '" + commands[2] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("question", rs.getString("question"));
                            map.put("selected", rs.getString("selected_answer"));
                            map.put("correct", rs.getString("correct_answer"));
                            map.put("id", rs.getString("id"));
                            resultList.add(map);
                        }
                        Data.resultDetailListSequnce = resultList;
                        break;

                    case "91":
                        // Passes four arguments to updateSequenceTaskPosition; the result is null.
                        statement.executeQuery("CALL updateSequenceTaskPosition" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "');");
                        break;

                    //Files
                    case "saveFile":
                        // Calls saveFile with commands[1]; the result is null.
                        statement.executeQuery("CALL saveFile" + "('" + commands[1] + "');");
                        break;

                    case "92":
                        // Binary columns go through a PreparedStatement on the shared connection.
                        // The table name from commands[1] is added to the SQL text through
                        // quoteIdentifier, while both blobs and the id in commands[2] are bound as
                        // parameters. Data.imageFileStream, Data.imagePreviewStream and their
                        // sizes must be set before this command runs, and executeUpdate reads the
                        // streams.
                        PreparedStatement statementPref = Data.connection.prepareStatement("UPDATE " + quoteIdentifier(commands[1]) + " SET image = ?, preview = ? WHERE id = ?;");
                        statementPref.setBinaryStream(1, Data.imageFileStream, Data.imageFileSize);
                        statementPref.setBinaryStream(2, Data.imagePreviewStream, Data.imagePreviewSize);
                        statementPref.setString(3, commands[2]);
                        statementPref.executeUpdate();
                        statementPref.close();
                        break;

                    case "129":
                        // Same pattern as code 92 for one column. Data.imageAvatarStream and
                        // Data.imageAvatarSize must be set beforehand, and the row is picked by
                        // the id in commands[2].
                        PreparedStatement statementForAvatar = Data.connection.prepareStatement("UPDATE " + quoteIdentifier(commands[1]) + " SET image = ? WHERE id = ?;");
                        statementForAvatar.setBinaryStream(1, Data.imageAvatarStream, Data.imageAvatarSize);
                        statementForAvatar.setString(2, commands[2]);
                        statementForAvatar.executeUpdate();
                        statementForAvatar.close();
                        break;

                    case "93":
                        // Writes Data.audioFileStream, up to Data.audioFileSize, into the audio
                        // column of the row whose id is commands[2].
                        PreparedStatement statementForAudio = Data.connection.prepareStatement("UPDATE " + quoteIdentifier(commands[1]) + " SET audio = ? WHERE id = ?;");
                        statementForAudio.setBinaryStream(1, Data.audioFileStream, Data.audioFileSize);
                        statementForAudio.setString(2, commands[2]);
                        statementForAudio.executeUpdate();
                        statementForAudio.close();
                        break;

                    case "130":
                        ResultSet rsAudio;

                        PreparedStatement statementSelectAudio;
                        // A table named exactly homework is looked up by id; any other table is
                        // looked up by tasks_id. Only the first matching row's audio is kept, and
                        // if no row matches, Data.audioFileStream keeps its old stream.
                        if (commands[1].equals("homework")) {
                            statementSelectAudio = Data.connection.prepareStatement("SELECT audio FROM " + quoteIdentifier(commands[1]) + " WHERE id = ?;");
                        } else {
                            statementSelectAudio = Data.connection.prepareStatement("SELECT audio FROM " + quoteIdentifier(commands[1]) + " WHERE tasks_id = ?;");

                        }
                        statementSelectAudio.setString(1, commands[2]);
                        rsAudio = statementSelectAudio.executeQuery();

                        if (rsAudio.next()) {
                            Blob blob = rsAudio.getBlob("audio");
                            Data.audioFileStream = blob.getBinaryStream(1, blob.length());
                        }
                        break;

                    case "131":
                        // Reads the file blob of the first row whose tasks_id is commands[2] into
                        // Data.fileStream. If no row matches, the field is left unchanged.
                        PreparedStatement statementSelectFile = Data.connection.prepareStatement("SELECT file FROM " + quoteIdentifier(commands[1]) + " WHERE tasks_id = ?;");
                        statementSelectFile.setString(1, commands[2]);
                        ResultSet rsFile = statementSelectFile.executeQuery();
                        if (rsFile.next()) {
                            Blob blob = rsFile.getBlob("file");
                            Data.fileStream = blob.getBinaryStream(1, blob.length());
                        }
                        break;

                    case "116":
                        // The parameter order differs from the argument order: commands[3] fills
                        // file_name as parameter 2, and commands[2] is the id in parameter 3.
                        // Data.fileStream and Data.fileSize must be set beforehand.
                        PreparedStatement statementForFile = Data.connection.prepareStatement("UPDATE " + quoteIdentifier(commands[1]) + " SET file = ?, file_name = ? WHERE id = ?;");
                        statementForFile.setBinaryStream(1, Data.fileStream, Data.fileSize);
                        statementForFile.setString(2, commands[3]);
                        statementForFile.setString(3, commands[2]);
                        statementForFile.executeUpdate();
                        statementForFile.close();
                        break;

                    case "53":
                        // Passes five arguments to saveSortResult; the result is null.
                        statement.executeQuery("CALL saveSortResult" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5] + "');");
                        break;

                    case "98":
                        // Calls getMatchingTasks. The answer_text column is stored under the key
                        // answer, and action starts at "0".
                        rs = statement.executeQuery("CALL getMatchingTasks" + "('" + commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("task_text", rs.getString("task_text"));
                            map.put("answer", rs.getString("answer_text"));
                            map.put("action", "0");
                            resultList.add(map);
                        }
                        Data.matchingTasksList = resultList;
                        break;

                    case "99":
                        // Calls saveMatching3 with seven arguments. It returns the id as text, or
                        // null when there is no row.
                        rs = statement.executeQuery("CALL saveMatching3" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3]
                                + "', '" + commands[4] + "', '" + commands[5] + "', '" + commands[6] + "', '" + commands[7] + "');");
                        if (rs.next()) {
                            return rs.getInt("id") + "";
                        }
                        break;

                    case "100":
                        // Calls getMatching_v2. Maps go into Data.matchingList, and the single
                        // image stream and audio flag fields keep the last row.
                        rs = statement.executeQuery("CALL getMatching_v2" + "('" + commands[1] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("question", rs.getString("question"));
                            map.put("correct", rs.getString("correct"));
                            map.put("youtube", rs.getString("youtube"));
                            map.put("explanation", rs.getString("explanation"));
                            Blob blob = rs.getBlob("image");
                            Data.imageFileStream = blob.getBinaryStream(1, blob.length());
                            map.put("file_name", rs.getString("file_name"));
                            Data.isTaskHasAudio = !rs.getString("audio").equals("0");

                            resultList.add(map);
                        }
                        Data.matchingList = resultList;
                        break;

                    case "101":
                        // Passes three arguments to saveMatchingTask and returns the id column of
                        // the first row.
                        rs = statement.executeQuery("CALL saveMatchingTask" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3] + "');");
                        rs.next();
                        return rs.getString("id");

                    case "102":
                        // Passes three arguments to updateMatchingTask; the result is null.
                        statement.executeQuery("CALL updateMatchingTask" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3] + "');");
                        break;

                    case "103":
                        // Calls deleteMatchingTask with commands[1]; the result is null.
                        statement.executeQuery("CALL deleteMatchingTask" + "('" + commands[1] + "');");
                        break;

                    case "104":
                        // Calls updateMatching4 with five arguments; the result is null.
                        statement.executeQuery("CALL updateMatching4" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5] +"');");
                        break;

                    case "105":
                        // Calls getHomeworkMatching. Maps, images and audio are appended together
                        // on each row, keeping the three Data matching lists aligned.
                        rs = statement.executeQuery("CALL getHomeworkMatching" + "('" + commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("question", rs.getString("question"));
                            map.put("correct", rs.getString("correct"));
                            map.put("tasks_id", rs.getString("tasks_id"));
                            map.put("youtube", rs.getString("youtube"));

                            resultList.add(map);
                            Blob blob = rs.getBlob("image");
                            resultImages.add(blob.getBinaryStream(1, blob.length()));
                            Blob blobAudio = rs.getBlob("audio");
                            resultAudio.add(blobAudio.getBinaryStream(1, blobAudio.length()));
                        }
                        Data.matchingList = resultList;
                        Data.matchingImages = resultImages;
                        Data.matchingAudio = resultAudio;
                        break;

                    case "106":
                        // Passes five arguments to saveMatchingResult; the result is null.
                        statement.executeQuery("CALL saveMatchingResult" + "('" + commands[1]
                                + "', '" + commands[2] + "', '" + commands[3] + "', '" + commands[4] + "', '" + commands[5] + "');");
                        break;

                    case "107":
                        // Calls getDetailedResultMatching, with the same map shape as codes 74 and
                        // 84, and stores the list in Data.resultDetailListMatching.
                        rs = statement.executeQuery("CALL getDetailedResultMatching" + "('" + commands[1]
                                + "', '" + commands[2] + "');");

                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("question", rs.getString("question"));
                            map.put("selected", rs.getString("selected_answer"));
                            map.put("correct", rs.getString("correct_answer"));
                            map.put("id", rs.getString("id"));
                            resultList.add(map);
                        }
                        Data.resultDetailListMatching = resultList;
                        break;

                    case "110":
                        // Passes four arguments to shareTestByLink; the result is null.
                        statement.executeQuery("CALL shareTestByLink" + "('" + commands[1] + "', '" + commands[2]
                                        + "' , '" + commands[3] + "', '" + commands[4] + "');");
                        break;

                    case "111":
                        // Reads three rows in the same way as code 26: the first result is
                        // returned, and the next two fill the notification teacher and test names.
                        // There must be three rows or the generic catch returns null.
                        rs = statement.executeQuery("CALL shareTestByEmail_v2" + "('" + commands[1]
                                        + "', '" + commands[2]  + "' , '" + commands[3] + "', '" + commands[4] + "');");
                        rs.next();
                        String shareTestByEmailRes = rs.getString("result");
                        rs.next();
                        Data.notificationTeacherName = rs.getString("result");
                        rs.next();
                        Data.notificationTestName = rs.getString("result");
                        return shareTestByEmailRes;

                    case "147":
                        // Calls copyTestByEmail_v2 and uses the same three-row reading as code
                        // 111, returning the first row's result.
                        rs = statement.executeQuery("CALL copyTestByEmail_v2" + "('" + commands[1]
                                + "', '" + commands[2]  + "' , '" + commands[3] + "', '" + commands[4] + "');");
                        rs.next();
                        String copyTestByEmailRes = rs.getString("result");
                        rs.next();
                        Data.notificationTeacherName = rs.getString("result");
                        rs.next();
                        Data.notificationTestName = rs.getString("result");
                        return copyTestByEmailRes;

                    case "125":
                        // Passes four arguments to shareTestToPublic; the result is null.
                        statement.executeQuery("CALL shareTestToPublic" + "('" + commands[1] + "', '" + commands[2]
                                + "' , '" + commands[3] + "', '" + commands[4] + "');");
                        break;

                    case "138":
                        // Returns the is_confirmed column of the first row, or "2" when
                        // checkPublicTest returns no row.
                        rs = statement.executeQuery("CALL checkPublicTest" + "('" + commands[1] + "', '" + commands[2] + "');");
                        if (rs.next()) {
                            return rs.getString("is_confirmed");
                        } else {
                            return "2";
                        }

                    case "113":
                        // Passes four arguments to addSharedTest; the result is null.
                        statement.executeQuery("CALL addSharedTest" + "('" + commands[1] + "', '" + commands[2]
                                + "' , '" + commands[3] + "', '" + commands[4] + "');");
                        break;

                    case "112":
                        // Returns the code column of the first row, or "0" when
                        // checkSharedTestCode returns no row.
                        rs = statement.executeQuery("CALL checkSharedTestCode" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3] +"');");
                        if (rs.next()) {
                            return rs.getString("code");
                        } else {
                            return "0";
                        }

                    case "114":
                        // Data.sharedTestInfo is replaced only when a row exists. When the task
                        // returns "0", the field still holds the map from an earlier lookup.
                        boolean isCodeExists = false;
                        rs = statement.executeQuery("CALL getTestByCode" + "('" + commands[1] + "');");
                        if (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("homework_id", rs.getString("homework_id"));
                            map.put("teacher_id", rs.getString("teacher_id"));
                            map.put("mode", rs.getString("mode"));
                            map.put("name", rs.getString("name"));
                            Data.sharedTestInfo = map;
                            isCodeExists = true;
                        }
                        return isCodeExists ? "1" : "0";

                    case "108":
                        // Calls tryRegistration with commands[1]; the result is null.
                        statement.executeQuery("CALL tryRegistration" + "('" + commands[1] + "');");
                        break;

                    case "delete":
                        // Calls deleteSubtask with commands[1]; the result is null.
                        statement.executeQuery("CALL deleteSubtask" + "('" + commands[1] + "');");
                        break;

                    case "117":
                        // Passes three arguments to shareTestToTeacher; the result is null.
                        statement.executeQuery("CALL shareTestToTeacher" + "('" + commands[1] + "', '" + commands[2]
                                + "', '" + commands[3] + "');");
                        break;

                    case "124":
                        // Takes the language from Data.publicTestLanguage rather than from
                        // commands, so that field must be set first. The result replaces
                        // Data.publicTopicShareList.
                        rs = statement.executeQuery("CALL getPublicTopics" + "('" + Data.publicTestLanguage + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("name", rs.getString("name"));
                            resultList.add(map);
                        }
                        Data.publicTopicShareList = resultList;
                        break;

                    case "136":
                        // Calls the same procedure as code 124 but takes the language from
                        // commands[1], and fills the same Data.publicTopicShareList.
                        rs = statement.executeQuery("CALL getPublicTopics" + "('"+commands[1] + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("name", rs.getString("name"));
                            resultList.add(map);
                        }
                        Data.publicTopicShareList = resultList;
                        break;

                    case "126":
                        // Takes both arguments from Data.publicTestLanguage and Data.userId. Each
                        // row's preview is stored in Data.publicTestImages at the same index as
                        // its map in Data.publicTopicTestsList.
                        rs = statement.executeQuery("CALL getPublicTopicTests" + "('"+Data.publicTestLanguage+"', '"+ Data.userId +"');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("name", rs.getString("name"));
                            map.put("rating", rs.getString("rating"));
                            map.put("public_topic_id", rs.getString("public_topic_id"));
                            map.put("my_grade", rs.getString("my_grade"));
                            map.put("rating_count", rs.getString("rating_count"));
                            map.put("bought", rs.getString("bought"));
                            Blob blob = rs.getBlob("preview");
                            resultImages.add(blob.getBinaryStream(1, blob.length()));
                            resultList.add(map);
                        }
                        Data.publicTestImages = resultImages;
                        Data.publicTopicTestsList = resultList;
                        break;

                    case "140":
                        // Works like code 126 but also reads email and price, and stores the
                        // previews and maps in the confirmation lists.
                        rs = statement.executeQuery("CALL getPublicTopicTestsConfirmation" + "('"+Data.publicTestLanguage+"', '"+ Data.userId +"');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("id", rs.getString("id"));
                            map.put("name", rs.getString("name"));
                            map.put("rating", rs.getString("rating"));
                            map.put("public_topic_id", rs.getString("public_topic_id"));
                            map.put("my_grade", rs.getString("my_grade"));
                            map.put("rating_count", rs.getString("rating_count"));
                            map.put("email", rs.getString("email"));
                            map.put("price", rs.getString("price"));

                            Blob blob = rs.getBlob("preview");
                            resultImages.add(blob.getBinaryStream(1, blob.length()));
                            resultList.add(map);
                        }
                        Data.publicTestConfirmationImages = resultImages;
                        Data.publicTopicTestsConfirmationList = resultList;
                        break;

                    case "151":
                        // Passes Data.userId, quoted, to getPurchasedTest. Each row's name,
                        // buyCount and buySum go into Data.purchaseTestList.
                        rs = statement.executeQuery("CALL getPurchasedTest" + "('" + Data.userId + "');");
                        while (rs.next()) {
                            TreeMap<String, String> map = new TreeMap<>();
                            map.put("name", rs.getString("name"));
                            map.put("buyCount", rs.getString("buyCount"));
                            map.put("buySum", rs.getString("buySum"));
                            resultList.add(map);
                        }
                        Data.purchaseTestList = resultList;
                        break;

                    case "127":
                        // Calls gradePublicTest with four arguments and returns the rating column
                        // of the first row, or "0" when there is no row.
                        rs = statement.executeQuery("CALL gradePublicTest" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3] +"', '"+ commands[4] +"');");
                        if (rs.next()) {
                            return rs.getString("rating");
                        } else {
                            return "0";
                        }

                    case "149":
                        // Passes two arguments to buyTest; the result is null.
                        statement.executeQuery("CALL buyTest" + "('" + commands[1] + "', '" + commands[2] + "');");
                        break;

                    case "141":
                        // Calls updatePublicTestStatus with five arguments and returns the token
                        // column of the first row.
                        rs = statement.executeQuery("CALL updatePublicTestStatus" + "('" + commands[1] + "', '" + commands[2] + "', '" + commands[3] + "', '" +commands[4] +"', '"+commands[5]+"');");
                        rs.next();
                        return rs.getString("token");

                    // An unknown code runs no SQL; after the timing print the task returns null.
                    default:
                        break;
                }

                // Only cases that leave the switch with break reach this point, so cases that
                // return early print no time.
                long et = System.currentTimeMillis();
                System.out.println("request " + commands[0] + " exec time = " + (et-t));

            } catch (CommunicationsException ce) {
                // CommunicationsException is the MySQL driver's exception for a broken link to the
                // server. Java requires this more specific catch to come before catch Exception,
                // which would otherwise make it unreachable.
                try {
                    // reconnect and run the same request again, once
                    Data.connection = DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD");

                    // A new statement is made on the new connection, replacing the shared one that
                    // the rerun will pick up.
                    Data.statement = Data.connection.createStatement();
                    // Trace: the first run has retryIterator 1, so it reconnects and calls itself
                    // with commandsTmp, and that call's result becomes this call's result. The
                    // rerun raises the count to 2, so if it also loses the link, the check fails,
                    // CONNECTION_FAILED is set and null is returned.
                    if (retryIterator < 2)
                        return doInBackground(commandsTmp);
                    Data.CONNECTION_FAILED = true;
                } catch (SQLException se) {
                    se.printStackTrace();
                    Data.CONNECTION_FAILED = true;
                    ce.printStackTrace();
                    Data.CONNECTION_FAILED = true;
                }

            } catch (Exception e) {
                // Any other failure, such as an SQL error or a getString on a missing row, only
                // prints the stack trace. CONNECTION_FAILED keeps the value it was last given,
                // which is false once the try has passed its first statements.
                e.printStackTrace();
            }
        // Reached by break cases, by unknown codes and by every failure. A null result therefore
        // does not tell success from failure, and callers look at the Data fields or
        // CONNECTION_FAILED to tell them apart.
        return null;
    }

    /**
     * Wraps a table name in MySQL backticks and doubles any backtick inside, so that backtick
     * stays part of the name. Example: my`tab becomes `my``tab`. It is used for the table names in
     * the PreparedStatement cases, because JDBC placeholders bind values only and cannot stand for
     * identifiers.
     */
    private static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

}

/*
 * Static fields with no methods hold the app-wide state that screens and dialogs read and write
 * directly. The state covers the signed-in user, the selected topic, lesson and task, and lists of
 * fetched records stored as TreeMap rows. It also holds InputStream lists for images, audio and
 * files, MediaPlayer sound effects, billing product details and database connection settings. The
 * collections are created when the class loads, and the other fields start as null, false or 0
 * until some caller assigns them. For example, DialogShareTest reads userId, isAudioOn, mpButton
 * and the notification names from here.
 */
package com.welneZo.android.playground;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.android.billingclient.api.ProductDetails;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;

public class Data {

    /**
     * Nothing in this class assigns the preferences handle, so it reads as null until another
     * class stores one.
     */
    static SharedPreferences sPref;
    public static ActivityTeacherCabinet teacherCabinet;

    /**
     * Being static, the score resets to 0 only when the class is loaded again, that is, in a new
     * process.
     */
    public static int userScore = 0;

    public static String cooperatePlayTestLink;
    public static boolean isRecordByLinkExists = false;
    public static String shareLinkCode;
    public static Bitmap taskImage;
    public static String testFileName;
    public static String addFriendLink;

    /**
     * None of these sound players is created here, so each stays null until assigned elsewhere,
     * and calling start() before then throws a NullPointerException. DialogShareTest starts
     * mpButton only while isAudioOn is true.
     */
    static MediaPlayer mpCorrectAnswer;
    static MediaPlayer mpIncorrectAnswer;
    static MediaPlayer mpResult4;
    static MediaPlayer mpResult5;
    static MediaPlayer mpResultBad;
    static MediaPlayer mpButton;
    static MediaPlayer mpSwipe;
    static MediaPlayer mpUnpress;
    static MediaPlayer mpPublic;
    static MediaPlayer mpPlayTest;
    static MediaPlayer mpShowResult;
    public static Activity activePlayAudio;

    public static String userEmail;
    public static String userName;
    /**
     * DialogShareTest embeds userId in share links and sends it with email and public share
     * requests. It must be set before that dialog's OK button is pressed, because string
     * concatenation would put the text "null" into the link.
     */
    public static String userId;
    public static int publicTestLanguage;
    public static String topicId;
    public static String topicName;
    public static String lessonId;
    public static String lessonName;
    public static String lessonPrice;
    public static String lessonInfo;
    public static String lessonYoutube;
    public static String lessonTime;
    public static String taskId;
    public static String taskType;
    public static String userPayPal;
    public static String sharePublicTest;
    public static String myPublicTestGrade;
    public static String topicInfo;
    public static TreeMap<String,String> sharedTestInfo = new TreeMap<>();
    /**
     * Each element is one record mapping keys to string values. TreeMap iterates in sorted key
     * order, not in the order values were put in.
     */
    public static LinkedList<TreeMap<String,String>> lessonResults = new LinkedList<>();
    public static LinkedList<InputStream> lessonResultsImages = new LinkedList<>();

    public static LinkedList<TreeMap<String,String>> lessonsList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> AvailableTestsList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> myCompletedTestsList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> publicTopicShareList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> publicTopicTestsList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> publicTopicTestsConfirmationList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> lessonTasksList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> topicList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> usersList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> friendsList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> userForFilterProvidedTests = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> userForFilterMyCompletedTests = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> quizList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> wordsList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> infoList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> sortingList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> checkboxList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> sequenceList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> matchingList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> sortTasksList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> checkboxTasksList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> sequenceTasksList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> matchingTasksList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> completedTasksList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> resultList = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> testResults = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> resultDetailListQuiz = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> resultDetailListWords = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> resultDetailListCheckbox = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> resultDetailListSequnce = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> resultDetailListMatching = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> resultDetailListSort = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> resultDetailListSortTask = new LinkedList<>();
    public static LinkedList<TreeMap<String,String>> purchaseTestList = new LinkedList<>();
    /**
     * One static connection and statement are shared by every caller; this class neither opens nor
     * closes them.
     */
    static Connection connection;
    static Statement statement;
    public static String fireBaseToken;
    public static boolean isHasFirebaseToken = false;
    public static boolean isFragmentLoaded = false;

    public static LinkedList<InputStream> quizImages = new LinkedList<>();
    public static LinkedList<InputStream> wordsImages = new LinkedList<>();
    public static LinkedList<InputStream> sequenceImages = new LinkedList<>();
    public static LinkedList<InputStream> friendsImages = new LinkedList<>();
    public static LinkedList<InputStream> checkboxImages = new LinkedList<>();
    public static LinkedList<InputStream> sortingImages = new LinkedList<>();
    public static LinkedList<InputStream> matchingImages = new LinkedList<>();
    public static LinkedList<InputStream> infoImages = new LinkedList<>();

    public static LinkedList<InputStream> publicTestImages = new LinkedList<>();
    public static LinkedList<InputStream> publicTestConfirmationImages = new LinkedList<>();

    public static LinkedList<InputStream> testImages = new LinkedList<>();
    public static LinkedList<InputStream> testTasksImages = new LinkedList<>();
    public static LinkedList<InputStream> testResultAvatar = new LinkedList<>();

    public static LinkedList<InputStream> availableTestImages = new LinkedList<>();
    public static LinkedList<InputStream> myCompletedTestImages = new LinkedList<>();

    public static boolean CONNECTION_FAILED = false;
    /**
     * The URL is read once, at class load, from the "db.url" system property. If that property is
     * unset, the built-in MySQL JDBC URL is used instead, and setting the property later does not
     * change this field.
     */
    public static String urlConnection = System.getProperty("db.url", "jdbc:mysql://203.0.113.10:3306/mydb?autoReconnect=true&useSSL=false");
    public static int showResultMode;
    public static boolean isAdministratorMode = false;
    public static boolean isUserGuest;
    /**
     * Unlike the TreeMap rows above, these HashMap rows have no defined key iteration order.
     */
    public static LinkedList<HashMap<String,String>> cooperateUserList = new LinkedList<>();
    public static String notificationTeacherName;
    public static String notificationTestName;
    public static HashMap<String, String> testWithPrice = new HashMap<>();
    /**
     * Billing-library ProductDetails objects kept by string key, alongside the string-valued
     * testWithPrice map.
     */
    public static HashMap<String, ProductDetails> testWithPriceProductDetails = new HashMap<>();

    /**
     * There are two levels: every outer element is itself a list of TreeMap rows, so one entry can
     * carry a whole group of rows.
     */
    public static LinkedList<LinkedList<TreeMap<String,String>>> test_checkbox_tasks = new LinkedList<>();
    public static LinkedList<LinkedList<TreeMap<String,String>>> test_checkbox_tasks_shuffled = new LinkedList<>();

    public static LinkedList<LinkedList<TreeMap<String,String>>> test_sorting_tasks = new LinkedList<>();

    public static LinkedList<LinkedList<TreeMap<String,String>>> test_sequence_tasks = new LinkedList<>();
    public static LinkedList<LinkedList<TreeMap<String,String>>> test_sequence_tasks_shuffled = new LinkedList<>();

    public static LinkedList<LinkedList<TreeMap<String,String>>> test_matching_tasks = new LinkedList<>();
    public static HashMap<String,Object> publicTestInfo;

    //audio
    public static boolean isAudioOn = true;
    /**
     * Each of these lists holds raw InputStreams, which are consumed once read, so re-reading the
     * same stream yields no further data.
     */
    public static LinkedList<InputStream> quizAudio = new LinkedList<>();
    public static LinkedList<InputStream> wordsAudio = new LinkedList<>();
    public static LinkedList<InputStream> sequenceAudio = new LinkedList<>();
    public static LinkedList<InputStream> checkboxAudio = new LinkedList<>();
    public static LinkedList<InputStream> sortingAudio = new LinkedList<>();
    public static LinkedList<InputStream> matchingAudio = new LinkedList<>();
    public static LinkedList<InputStream> infoAudio = new LinkedList<>();
    public static InputStream audioFileStream;
    /**
     * The audio size is an int, while the generic fileSize below is a long, so only fileSize can
     * hold values above Integer.MAX_VALUE.
     */
    public static int audioFileSize;
    public static float audioVolume;
    public static boolean isTaskHasAudio = false;

    public static LinkedList<InputStream> quizFile = new LinkedList<>();
    public static LinkedList<InputStream> wordsFile = new LinkedList<>();
    public static LinkedList<InputStream> sequenceFile = new LinkedList<>();
    public static LinkedList<InputStream> checkboxFile = new LinkedList<>();
    public static LinkedList<InputStream> sortingFile = new LinkedList<>();
    public static LinkedList<InputStream> matchingFile = new LinkedList<>();
    public static LinkedList<InputStream> infoFile = new LinkedList<>();
    /**
     * This is a java.sql.Blob, which belongs to the JDBC connection that produced it.
     */
    public static Blob file;
    public static InputStream imageFileStream;
    public static InputStream testImageFileStream;
    public static InputStream testAudioFileStream;
    public static InputStream fileStream;
    public static InputStream testFileStream;
    public static long fileSize;
    public static String fileName;

    /**
     * The limit is 1024 * 1024 * 4 = 4,194,304 bytes, or 4 MiB. It is public and not final, so any
     * class can change it at run time.
     */
    public static int MAX_FILE_SIZE = 1024 * 1024 * 4;
    public static String fcmServerKey;
    public static InputStream imageAvatarStream;
    public static InputStream imagePreviewStream;
    public static int imageAvatarSize;
    public static int imagePreviewSize;
    public static int imageFileSize;
    public static String autoTestUserLogin = "1";
    public static String autoTestUserPassword = "1";

    public static boolean isUseFingerprintAuth = false;
    public static boolean isUseGoogleAutoAuth = false;
    public static String startTestTime;
    public static String endTestTime;
    public static boolean isShowConfirmation;
    public static boolean isNeedUpdateBuyTestInfo = false;
    public static boolean isNeedLoadAllTests = false;
    public static boolean isShowHints;
    public static Context activContext;
}

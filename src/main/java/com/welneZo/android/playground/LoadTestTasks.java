/*
 * Loads every task of one lesson from a MySQL stored procedure on a worker thread and publishes
 * the results into the static fields of Data. Then it hands the lesson id to a callback.
 * onPreExecute shows a blocking progress dialog. doInBackground reuses or reopens Data.connection
 * and calls getAllTestTasks with commands[1]. It walks the procedure's result sets in sequence,
 * building row maps plus parallel lists of image, audio and file streams for each task type.
 * onPostExecute closes the dialog and either shows an error toast or calls startActivity.start.
 * The three steps communicate through lessonId and Data.CONNECTION_FAILED, and callers must pass
 * at least two strings.
 */
package com.welneZo.android.playground;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * Runs as an AsyncTask with String arguments and no progress or result values; everything it loads
 * goes into Data rather than the task's return value.
 */
public class LoadTestTasks extends AsyncTask<String, Void, Void> {

	/**
	 * Context for building the dialog, resolving string resources and showing the error toast.
	 */
	Activity activity;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread, so it is
	 * non-null whenever onPostExecute runs.
	 */
	ProgressDialog progressDialog;
	/**
	 * Written on the worker thread from commands[1] and read on the UI thread in onPostExecute as
	 * the argument passed to the callback.
	 */
	String lessonId;
	/**
	 * Keeps the original arguments so the reconnect path can re-run the whole load with the same
	 * lesson id.
	 */
	String[] commandsTmp;

	/**
	 * Callback that opens the lesson once loading succeeds; it receives only the lesson id, and
	 * the loaded content is read from Data.
	 */
	IStartActivity startActivity;

	public LoadTestTasks(Activity activity, IStartActivity startActivity) {
		this.activity = activity;
		this.startActivity = startActivity;
	}

	@Override
	protected void onPreExecute() {
		// Built here rather than in the constructor so it is created on the UI thread just before
		// the background work starts.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(activity.getString(R.string.dialog_loading_data));
		progressDialog.setMessage(activity.getString(R.string.dialog_wait));
		progressDialog.setIcon(R.drawable.download);
		// Not cancelable, so the back key cannot close the dialog; it stays up until onPostExecute
		// dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Void result) {
		// Dismissed before the branch, so the dialog closes whether the load succeeded or failed.
		progressDialog.dismiss();
		// doInBackground always returns null, even after a caught exception, so this runs on
		// failure too; a failed load (CONNECTION_FAILED) shows the connection error instead of
		// starting the lesson. lessonId is assigned before the try block, so it is set whenever
		// commands had at least two entries.
		if (Data.CONNECTION_FAILED)
			Toast.makeText(activity, R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
		else
			startActivity.start(lessonId);
	}

	/**
	 * Runs on a worker thread and fills Data's static lists there; the activity started from
	 * onPostExecute reads them afterwards. Only commands[1] is read; index 0 is ignored here.
	 */
	@Override
	protected Void doInBackground(String... commands) {
		commandsTmp = commands;
		long currentTime = System.currentTimeMillis();
		// Read before the try, so an argument array with fewer than two entries throws here, and
		// neither catch below handles it.
		lessonId = commands[1];
		try {
			// Opens a new connection only when none exists or the shared one or its statement has
			// been closed; otherwise the connection kept in Data from earlier loads is reused.
			if (Data.connection == null || Data.statement == null || Data.connection.isClosed() || Data.statement.isClosed()) {
				Data.connection = DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD");
				Data.statement = Data.connection.createStatement();
			}
			// A CALL with a single placeholder, bound below to the lesson id, so one round trip
			// returns every result set this method reads.
			PreparedStatement statement = Data.connection.prepareStatement("CALL getAllTestTasks(?);");

			ResultSet resultSet;
			// Cleared before any result set is read. Only a failure caught below (a failed reconnect
			// or any other error) sets it back to true.
			Data.CONNECTION_FAILED = false;

			// Parallel to testTasks: the stream at index n is the preview of the task map at index
			// n. The same index pairing holds for every section's image, audio and file lists.
			LinkedList<InputStream> testImages = new LinkedList<InputStream>();
			LinkedList<InputStream> quizImages, quizAudio, quizFiles;
			LinkedList<InputStream> sortingImages, sortingAudio, sortingFiles;
			LinkedList<InputStream> wordsImages, wordsAudio, wordsFiles;
			LinkedList<InputStream> checkboxImages, checkboxAudio, checkboxFiles;
			LinkedList<InputStream> sequenceImages, sequenceAudio, sequenceFiles;
			LinkedList<InputStream> matchingImages, matchingAudio, matchingFiles;
			LinkedList<InputStream> infoImages, infoAudio, infoFiles;

			LinkedList<TreeMap<String, String>> testTasks = new LinkedList<TreeMap<String, String>>();
			LinkedList<TreeMap<String, String>> quizList, sortingList, wordsList,
					checkboxList, sequenceList, matchingList, infoList;

			// Reset to a fresh empty list on every load; nothing in this method adds to it.
			Data.lessonResultsImages = new LinkedList<>();

			// The procedure returns its result sets in a fixed order: tasks, quiz, sorting,
			// sorting items, words, checkbox, checkbox items, sequence, sequence items,
			// matching, matching items, info and finally the lesson itself.
			statement.setString(1, commands[1]);
			// execute() positions the statement on the first result set, the task list, which
			// getResultSet then returns.
			statement.execute();
			resultSet = statement.getResultSet();
			while (resultSet.next()) {
				TreeMap<String, String> values = new TreeMap<String, String>();
				values.put("id", resultSet.getString("id"));
				values.put("name", resultSet.getString("name"));
				values.put("position", resultSet.getString("position"));
				Blob imageBlob = resultSet.getBlob("preview");
				// JDBC blob positions start at 1, so reading from 1 for length() bytes yields the
				// whole preview blob as a stream.
				InputStream imageStream = imageBlob.getBinaryStream(1, imageBlob.length());
				testImages.add(imageStream);
				String taskType = "";
				// Maps the numeric type column to a type constant: for example, 3 becomes
				// TASK_TYPE_WORDS. Any value outside 1 to 7 leaves the type as an empty string.
				switch (resultSet.getInt("type")) {
					case 1:
						taskType = Constants.TASK_TYPE_QUIZ;
						break;
					case 2:
						taskType = Constants.TASK_TYPE_SORTING;
						break;
					case 3:
						taskType = Constants.TASK_TYPE_WORDS;
						break;
					case 4:
						taskType = Constants.TASK_TYPE_CHECKBOX;
						break;
					case 5:
						taskType = Constants.TASK_TYPE_SEQUENCE;
						break;
					case 6:
						taskType = Constants.TASK_TYPE_MATCHING;
						break;
					case 7:
						taskType = Constants.TASK_TYPE_INFO;
						break;
					default:
						break;
				}

				values.put("type", taskType);
				testTasks.add(values);
			}

			// Assigned only after the loop finishes, so Data never holds a partly built task list
			// for this load.
			Data.lessonTasksList = testTasks;
			Data.testTasksImages = testImages;

			quizImages = new LinkedList<InputStream>();
			quizAudio = new LinkedList<InputStream>();
			quizFiles = new LinkedList<InputStream>();
			quizList = new LinkedList<TreeMap<String, String>>();

			// Advances to the next result set. The sequence of getMoreResults calls must match the
			// procedure's output, because each loop reads columns by name and would fail on a set
			// that lacks them.
			statement.getMoreResults();
			resultSet = statement.getResultSet();
			// Text columns go into a sorted map per question, while the three blobs become streams
			// in separate lists at the same index as the map.
			while (resultSet.next()) {
				TreeMap<String, String> values = new TreeMap<String, String>();
				values.put("id", resultSet.getString("id"));
				values.put("quiz_question", resultSet.getString("quiz_question"));
				values.put("quiz_answer1", resultSet.getString("quiz_answer1"));
				values.put("quiz_answer2", resultSet.getString("quiz_answer2"));
				values.put("quiz_answer3", resultSet.getString("quiz_answer3"));
				values.put("quiz_answer4", resultSet.getString("quiz_answer4"));
				values.put("quiz_correct", resultSet.getString("quiz_correct"));
				values.put("explanation", resultSet.getString("explanation"));
				values.put("tasks_id", resultSet.getString("tasks_id"));
				values.put("youtube", resultSet.getString("youtube"));
				values.put("file_name", resultSet.getString("file_name"));
				quizList.add(values);

				Blob imageBlob = resultSet.getBlob("image");
				InputStream imageStream = imageBlob.getBinaryStream(1, imageBlob.length());
				quizImages.add(imageStream);

				Blob audioBlob = resultSet.getBlob("audio");
				InputStream audioStream = audioBlob.getBinaryStream(1, audioBlob.length());
				quizAudio.add(audioStream);

				Blob fileBlob = resultSet.getBlob("file");
				InputStream fileStream = fileBlob.getBinaryStream(1, fileBlob.length());
				quizFiles.add(fileStream);
			}

			Data.quizList = quizList;
			Data.quizImages = quizImages;
			Data.quizAudio = quizAudio;
			// The file streams are published under the singular name quizFile; the other sections
			// follow the same naming.
			Data.quizFile = quizFiles;

			sortingImages = new LinkedList<InputStream>();
			sortingAudio = new LinkedList<InputStream>();
			sortingFiles = new LinkedList<InputStream>();
			sortingList = new LinkedList<TreeMap<String, String>>();

			statement.getMoreResults();
			resultSet = statement.getResultSet();
			while (resultSet.next()) {
				TreeMap<String, String> values = new TreeMap<String, String>();
				values.put("id", resultSet.getString("id"));
				values.put("sort_question", resultSet.getString("sort_question"));
				values.put("sort_answer1", resultSet.getString("sort_answer1"));
				values.put("sort_answer2", resultSet.getString("sort_answer2"));
				values.put("correct", resultSet.getString("correct"));
				values.put("tasks_id", resultSet.getString("tasks_id"));
				values.put("youtube", resultSet.getString("youtube"));
				values.put("file_name", resultSet.getString("file_name"));
				values.put("explanation", resultSet.getString("explanation"));
				sortingList.add(values);

				Blob imageBlob = resultSet.getBlob("image");
				InputStream imageStream = imageBlob.getBinaryStream(1, imageBlob.length());
				sortingImages.add(imageStream);

				Blob audioBlob = resultSet.getBlob("audio");
				InputStream audioStream = audioBlob.getBinaryStream(1, audioBlob.length());
				sortingAudio.add(audioStream);

				Blob fileBlob = resultSet.getBlob("file");
				InputStream fileStream = fileBlob.getBinaryStream(1, fileBlob.length());
				sortingFiles.add(fileStream);
			}

			Data.sortingList = sortingList;
			Data.sortingImages = sortingImages;
			Data.sortingAudio = sortingAudio;
			Data.sortingFile = sortingFiles;

			// Sorting items of all questions arrive in one flat set. Each item starts with action
			// "0", and they are grouped by parent_id just below.
			LinkedList<TreeMap> sorting_tasks = new LinkedList<TreeMap>();
			statement.getMoreResults();
			resultSet = statement.getResultSet();
			while (resultSet.next()) {
				TreeMap values = new TreeMap();
				values.put("parent_id", resultSet.getString("parent_id"));
				values.put("id", resultSet.getString("id"));
				values.put("task_text", resultSet.getString("task_text"));
				values.put("action", "0");
				sorting_tasks.add(values);
			}

			Data.test_sorting_tasks = new LinkedList<>();
			// Groups items per sorting question in sortingList order, so index n of
			// test_sorting_tasks belongs to question n. For example, questions with ids "5" and
			// "7" and items whose parent ids are "5", "7", "5" produce [[first, third], [second]].
			// A question with no items gets an empty list. Ids are compared as strings, and the
			// same item maps are shared, not copied.
			for (TreeMap sortingQuestion: Data.sortingList) {
				String sort_id = (String) sortingQuestion.get("id");
				LinkedList<TreeMap<String, String>> questionTasks = new LinkedList<TreeMap<String, String>>();
				for (TreeMap sort_task: sorting_tasks) {
					if (((String) sort_task.get("parent_id")).equals(sort_id)) {
						questionTasks.add(sort_task);
					}
				}
				Data.test_sorting_tasks.add(questionTasks);
			}

			wordsImages = new LinkedList<InputStream>();
			wordsAudio = new LinkedList<InputStream>();
			wordsFiles = new LinkedList<InputStream>();
			wordsList = new LinkedList<TreeMap<String, String>>();

			// Words questions carry a single answer and an answer_type instead of numbered
			// answers.
			statement.getMoreResults();
			resultSet = statement.getResultSet();
			while (resultSet.next()) {
				TreeMap<String, String> values = new TreeMap<String, String>();
				values.put("id", resultSet.getString("id"));
				values.put("question", resultSet.getString("question"));
				values.put("answer", resultSet.getString("answer"));
				values.put("answer_type", resultSet.getString("answer_type"));
				values.put("tasks_id", resultSet.getString("tasks_id"));
				values.put("youtube", resultSet.getString("youtube"));
				values.put("file_name", resultSet.getString("file_name"));
				values.put("explanation", resultSet.getString("explanation"));
				wordsList.add(values);

				Blob imageBlob = resultSet.getBlob("image");
				InputStream imageStream = imageBlob.getBinaryStream(1, imageBlob.length());
				wordsImages.add(imageStream);

				Blob audioBlob = resultSet.getBlob("audio");
				InputStream audioStream = audioBlob.getBinaryStream(1, audioBlob.length());
				wordsAudio.add(audioStream);

				Blob fileBlob = resultSet.getBlob("file");
				InputStream fileStream = fileBlob.getBinaryStream(1, fileBlob.length());
				wordsFiles.add(fileStream);
			}

			Data.wordsList = wordsList;
			Data.wordsImages = wordsImages;
			Data.wordsAudio = wordsAudio;
			Data.wordsFile = wordsFiles;

			checkboxImages = new LinkedList<InputStream>();
			checkboxAudio = new LinkedList<InputStream>();
			checkboxFiles = new LinkedList<InputStream>();
			checkboxList = new LinkedList<TreeMap<String, String>>();

			statement.getMoreResults();
			resultSet = statement.getResultSet();
			while (resultSet.next()) {
				TreeMap<String, String> values = new TreeMap<String, String>();
				values.put("id", resultSet.getString("id"));
				values.put("question", resultSet.getString("question"));
				values.put("correct", resultSet.getString("correct"));
				values.put("tasks_id", resultSet.getString("tasks_id"));
				values.put("youtube", resultSet.getString("youtube"));
				values.put("file_name", resultSet.getString("file_name"));
				values.put("explanation", resultSet.getString("explanation"));
				checkboxList.add(values);

				Blob imageBlob = resultSet.getBlob("image");
				InputStream imageStream = imageBlob.getBinaryStream(1, imageBlob.length());
				checkboxImages.add(imageStream);

				Blob audioBlob = resultSet.getBlob("audio");
				InputStream audioStream = audioBlob.getBinaryStream(1, audioBlob.length());
				checkboxAudio.add(audioStream);

				Blob fileBlob = resultSet.getBlob("file");
				InputStream fileStream = fileBlob.getBinaryStream(1, fileBlob.length());
				checkboxFiles.add(fileStream);
			}

			Data.checkboxList = checkboxList;
			Data.checkboxImages = checkboxImages;
			Data.checkboxAudio = checkboxAudio;
			Data.checkboxFile = checkboxFiles;

			// Checkbox options, grouped below by parent_id in the same way as the sorting items,
			// so test_checkbox_tasks lines up index for index with checkboxList.
			LinkedList<TreeMap> checkboxTasks = new LinkedList<TreeMap>();
			statement.getMoreResults();
			resultSet = statement.getResultSet();
			while (resultSet.next()) {
				TreeMap values = new TreeMap();
				values.put("parent_id", resultSet.getString("parent_id"));
				values.put("id", resultSet.getString("id"));
				values.put("task_text", resultSet.getString("task_text"));
				values.put("action", "0");
				checkboxTasks.add(values);
			}

			Data.test_checkbox_tasks = new LinkedList<>();
			for (TreeMap checkboxQuestion: Data.checkboxList) {
				String checkbox_id = (String) checkboxQuestion.get("id");
				LinkedList<TreeMap<String, String>> questionTasks = new LinkedList<TreeMap<String, String>>();
				for (TreeMap check_task: checkboxTasks) {
					if (((String) check_task.get("parent_id")).equals(checkbox_id)) {
						questionTasks.add(check_task);
					}
				}
				Data.test_checkbox_tasks.add(questionTasks);
			}

			sequenceImages = new LinkedList<InputStream>();
			sequenceAudio = new LinkedList<InputStream>();
			sequenceFiles = new LinkedList<InputStream>();
			sequenceList = new LinkedList<TreeMap<String, String>>();

			statement.getMoreResults();
			resultSet = statement.getResultSet();
			while (resultSet.next()) {
				TreeMap<String, String> values = new TreeMap<String, String>();
				values.put("id", resultSet.getString("id"));
				values.put("question", resultSet.getString("question"));
				values.put("correct", resultSet.getString("correct"));
				values.put("tasks_id", resultSet.getString("tasks_id"));
				values.put("youtube", resultSet.getString("youtube"));
				values.put("file_name", resultSet.getString("file_name"));
				values.put("explanation", resultSet.getString("explanation"));
				sequenceList.add(values);

				Blob imageBlob = resultSet.getBlob("image");
				InputStream imageStream = imageBlob.getBinaryStream(1, imageBlob.length());
				sequenceImages.add(imageStream);

				Blob audioBlob = resultSet.getBlob("audio");
				InputStream audioStream = audioBlob.getBinaryStream(1, audioBlob.length());
				sequenceAudio.add(audioStream);

				Blob fileBlob = resultSet.getBlob("file");
				InputStream fileStream = fileBlob.getBinaryStream(1, fileBlob.length());
				sequenceFiles.add(fileStream);
			}

			Data.sequenceList = sequenceList;
			Data.sequenceImages = sequenceImages;
			Data.sequenceAudio = sequenceAudio;
			Data.sequenceFile = sequenceFiles;

			// Sequence items also keep a position column. The grouping below preserves the order
			// in which rows arrive and does not sort by position.
			LinkedList<TreeMap> sequenceTasks = new LinkedList<TreeMap>();
			statement.getMoreResults();
			resultSet = statement.getResultSet();
			while (resultSet.next()) {
				TreeMap values = new TreeMap();
				values.put("parent_id", resultSet.getString("parent_id"));
				values.put("id", resultSet.getString("id"));
				values.put("task_text", resultSet.getString("task_text"));
				values.put("position", resultSet.getString("position"));
				values.put("action", "0");
				sequenceTasks.add(values);
			}

			Data.test_sequence_tasks = new LinkedList<>();
			for (TreeMap sequenceQuestion: Data.sequenceList) {
				String sequence_id = (String) sequenceQuestion.get("id");
				LinkedList<TreeMap<String, String>> questionTasks = new LinkedList<TreeMap<String, String>>();
				for (TreeMap sequence_task: sequenceTasks) {
					if (((String) sequence_task.get("parent_id")).equals(sequence_id)) {
						questionTasks.add(sequence_task);
					}
				}
				Data.test_sequence_tasks.add(questionTasks);
			}

			matchingImages = new LinkedList<InputStream>();
			matchingAudio = new LinkedList<InputStream>();
			matchingFiles = new LinkedList<InputStream>();
			matchingList = new LinkedList<TreeMap<String, String>>();

			statement.getMoreResults();
			resultSet = statement.getResultSet();
			while (resultSet.next()) {
				TreeMap<String, String> values = new TreeMap<String, String>();
				values.put("id", resultSet.getString("id"));
				values.put("question", resultSet.getString("question"));
				values.put("correct", resultSet.getString("correct"));
				values.put("tasks_id", resultSet.getString("tasks_id"));
				values.put("youtube", resultSet.getString("youtube"));
				values.put("file_name", resultSet.getString("file_name"));
				values.put("explanation", resultSet.getString("explanation"));
				matchingList.add(values);

				Blob imageBlob = resultSet.getBlob("image");
				InputStream imageStream = imageBlob.getBinaryStream(1, imageBlob.length());
				matchingImages.add(imageStream);

				Blob audioBlob = resultSet.getBlob("audio");
				InputStream audioStream = audioBlob.getBinaryStream(1, audioBlob.length());
				matchingAudio.add(audioStream);

				Blob fileBlob = resultSet.getBlob("file");
				InputStream fileStream = fileBlob.getBinaryStream(1, fileBlob.length());
				matchingFiles.add(fileStream);
			}

			Data.matchingList = matchingList;
			Data.matchingImages = matchingImages;
			Data.matchingAudio = matchingAudio;
			Data.matchingFile = matchingFiles;

			LinkedList<TreeMap> matchingTasks = new LinkedList<TreeMap>();
			statement.getMoreResults();
			resultSet = statement.getResultSet();
			while (resultSet.next()) {
				TreeMap values = new TreeMap();
				values.put("parent_id", resultSet.getString("parent_id"));
				values.put("id", resultSet.getString("id"));
				values.put("task_text", resultSet.getString("task_text"));
				// The answer_text column is stored under the key "answer", so readers of these
				// maps must use that key.
				values.put("answer", resultSet.getString("answer_text"));
				values.put("action", "0");
				matchingTasks.add(values);
			}

			// Same grouping as above: one list of matching pairs per matching question, in
			// matchingList order.
			Data.test_matching_tasks = new LinkedList<>();
			for (TreeMap matchingQuestion: Data.matchingList) {
				String matching_id = (String) matchingQuestion.get("id");
				LinkedList<TreeMap<String, String>> questionTasks = new LinkedList<TreeMap<String, String>>();
				for (TreeMap matching_task: matchingTasks) {
					if (((String) matching_task.get("parent_id")).equals(matching_id)) {
						questionTasks.add(matching_task);
					}
				}
				Data.test_matching_tasks.add(questionTasks);
			}

			infoImages = new LinkedList<InputStream>();
			infoAudio = new LinkedList<InputStream>();
			infoFiles = new LinkedList<InputStream>();
			infoList = new LinkedList<TreeMap<String, String>>();

			// Info entries have no correct answer or explanation column; only text, links and the
			// three media streams are kept.
			statement.getMoreResults();
			resultSet = statement.getResultSet();
			while (resultSet.next()) {
				TreeMap<String, String> values = new TreeMap<String, String>();
				values.put("id", resultSet.getString("id"));
				values.put("question", resultSet.getString("question"));
				values.put("tasks_id", resultSet.getString("tasks_id"));
				values.put("youtube", resultSet.getString("youtube"));
				values.put("file_name", resultSet.getString("file_name"));
				infoList.add(values);

				Blob imageBlob = resultSet.getBlob("image");
				InputStream imageStream = imageBlob.getBinaryStream(1, imageBlob.length());
				infoImages.add(imageStream);

				Blob audioBlob = resultSet.getBlob("audio");
				InputStream audioStream = audioBlob.getBinaryStream(1, audioBlob.length());
				infoAudio.add(audioStream);

				Blob fileBlob = resultSet.getBlob("file");
				InputStream fileStream = fileBlob.getBinaryStream(1, fileBlob.length());
				infoFiles.add(fileStream);
			}

			Data.infoList = infoList;
			Data.infoImages = infoImages;
			Data.infoAudio = infoAudio;
			Data.infoFile = infoFiles;

			// The final result set describes the lesson itself. Only its first row is read, and if
			// it is empty, every lesson field in Data keeps its value from the previous load.
			statement.getMoreResults();
			resultSet = statement.getResultSet();
			if (resultSet.next()) {
				Data.lessonInfo = resultSet.getString("info");
				Data.lessonName = resultSet.getString("name");
				Data.lessonTime = resultSet.getString("time");
				Data.lessonPrice = resultSet.getString("price");
				Data.topicId = resultSet.getString("topics_id");
				Data.lessonYoutube = resultSet.getString("youtube");
				Blob imageBlob = resultSet.getBlob("image");
				// The lesson's image, audio and file streams are stored directly in Data, without
				// lists, since there is one per lesson.
				Data.testImageFileStream = imageBlob.getBinaryStream(1, imageBlob.length());
				Blob audioBlob = resultSet.getBlob("audio");
				Data.testAudioFileStream = audioBlob.getBinaryStream(1, audioBlob.length());
				Data.testFileName = resultSet.getString("file_name");
				Blob fileBlob = resultSet.getBlob("file");
				Data.testFileStream = fileBlob.getBinaryStream(1, fileBlob.length());
			}

			// Prints the elapsed milliseconds for the whole load to standard output.
			System.out.println("get test info time = " + (System.currentTimeMillis() - currentTime));
		} catch (CommunicationsException ce) {
			// Connection dropped: reconnect and load everything again
			try {
				// Reconnects without first checking the old connection, replacing both shared
				// objects in Data.
				Data.connection = DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD");
				Data.statement = Data.connection.createStatement();
				// Re-runs the entire load with the saved arguments, rebuilding every Data list
				// from scratch; its null result becomes this call's result. If the nested call
				// also loses the connection, it reconnects and recurses again, one stack frame per
				// attempt.
				return doInBackground(commandsTmp);
			} catch (SQLException e) {
				// Prints the failed reconnect first and then, below, the original communication
				// error.
				e.printStackTrace();
				// Set when the reconnect itself fails, so onPostExecute doesn't start the lesson
				// with whatever Data held before.
				Data.CONNECTION_FAILED = true;
				ce.printStackTrace();
			}
		} catch (Exception e) {
			// Any other error is printed. Data keeps the sections already stored, so the flag is
			// set and onPostExecute doesn't start the lesson with them.
			e.printStackTrace();
			Data.CONNECTION_FAILED = true;
		}
		return null;
	}
}

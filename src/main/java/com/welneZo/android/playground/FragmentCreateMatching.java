/*
 * Provides the editing pane for a matching task: a question plus a list of pairs, each a map with
 * id, task_text, answer and an action flag ("0" in sync, "1" to insert, "2" to update). The pairs
 * live in Data.matchingTasksList, shown through AdapterMatching and changed through taskEditor
 * dialogs; deleting a stored pair queues its id in answersToDelete. saveTask writes the task row,
 * then saveAnswers inserts, updates and deletes pairs and returns their ids joined by ';' in list
 * order, which is stored as the task's correct value. Edit mode works on copies of the cached
 * pairs, and isNeedUpdateTask compares them with the cache before anything is written.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class FragmentCreateMatching extends Fragment implements ICreateTestTask
{
	TreeMap<String, String> taskInfoMap;
	ListView listView;
	FloatingActionButton fab;
	AdapterMatching adapter;
	/**
	 * Ids of stored pairs removed in this session; initData resets it and saveAnswers sends one
	 * delete per id.
	 */
	ArrayList<String> answersToDelete;
	/**
	 * Passed as taskId to taskEditor to mean a new pair; addSubtask uses it.
	 */
	String firstTask = "0";
	ActivityCreateTest activityCreateTest;
	
	/** For the framework, which re-creates the fragment with this constructor. */
	public FragmentCreateMatching()
	{
	}

	public FragmentCreateMatching(ActivityCreateTest activityCreateTest)
	{
		this.activityCreateTest = activityCreateTest;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.activity_create_matching,container,false);
		listView = view.findViewById(R.id.lvMatching);
		return view;
	}
	
	@Override
	public void initData()
	{
		ActivityCreateTest.taskTypeTableName = "matching";
		if (activityCreateTest.mode == ActivityCreateTest.MODE_ADD)
		{
			activityCreateTest.deleteMedia();
			ActivityCreateTest.baseCreateExplanation.setText("");
			ActivityCreateTest.baseQuestion.setText("");
			// Add mode starts from a fresh empty pair list, so initData must run before addSubtask
			// or isCanSaveTask touch it.
			Data.matchingTasksList = new LinkedList<>();
		}
		else if (activityCreateTest.mode == ActivityCreateTest.MODE_EDIT)
		{
			taskInfoMap = Data.matchingList.get(ActivityCreateTest.taskIterator);
			// Each pair map is copied, so dialog edits change only the working list and the cached
			// entry in test_matching_tasks stays as it was for isNeedUpdateTask to compare
			// against.
			Data.matchingTasksList = new LinkedList<>();
			for (TreeMap<String, String> pair : Data.test_matching_tasks.get(ActivityCreateTest.taskIterator))
				Data.matchingTasksList.add(new TreeMap<>(pair));
			ActivityCreateTest.taskId = taskInfoMap.get("id");
			ActivityCreateTest.baseCreateExplanation.setText(taskInfoMap.get("explanation"));
			ActivityCreateTest.baseQuestion.setText(taskInfoMap.get("question"));
			
			activityCreateTest.initMedia(Data.matchingImages.get(ActivityCreateTest.taskIterator),
					Data.matchingAudio.get(ActivityCreateTest.taskIterator),
					Data.matchingFile.get(ActivityCreateTest.taskIterator),
					taskInfoMap.get("file_name"),
					taskInfoMap.get("youtube"));
		}
		
		// Kept on the activity and handed to AdapterMatching with item_matching as the key-to-view
		// mapping.
		activityCreateTest.from = new String[]{"id", "name", "answer"};
		activityCreateTest.to = new int[]{R.id.tvTaskId, R.id.tvTask, R.id.tvAnswer};
		// Built after the list is replaced above, with this fragment passed in as well.
		adapter = new AdapterMatching(this,getContext(), Data.matchingTasksList,
				R.layout.item_matching, activityCreateTest.from, activityCreateTest.to);
		listView.setAdapter(adapter);
		listView.setDividerHeight(0);
		answersToDelete = new ArrayList<>();
	}
	
	@Override
	public void saveTask()
	{
		try
		{
			SQLExecutor sqlExecutor = new SQLExecutor();
			if (activityCreateTest.mode == ActivityCreateTest.MODE_ADD)// если создание
			{
				// The task row is written first, so its returned id is in taskId before
				// saveAnswers, which sends taskId with every inserted pair.
				String
				queryTypes[] = {
						"99",
						activityCreateTest.lessonId,
						Data.lessonTasksList.size() + "",
						"6",
						ActivityCreateTest.baseQuestion.getText().toString(),//"name",
						"",//unit_id
						ActivityCreateTest.youtubeId,
						ActivityCreateTest.baseCreateExplanation.getText().toString()};
				sqlExecutor.execute(queryTypes);
				ActivityCreateTest.taskId = sqlExecutor.get();
				//сохраняем варианты ответов
				String correctAnswers = saveAnswers();//вернёт строку с номерами правильных вариантов


				// Carries the ';'-joined pair ids as correct; a new SQLExecutor is made for it, as
				// each query here uses its own instance.
				String queryMatchingTask[] = {"104",
						ActivityCreateTest.baseQuestion.getText().toString(),
						correctAnswers,//correct - сообщаем правильные ответы
						ActivityCreateTest.taskId,
						ActivityCreateTest.youtubeId,
						ActivityCreateTest.baseCreateExplanation.getText().toString()};
				sqlExecutor = new SQLExecutor();
				sqlExecutor.execute(queryMatchingTask);




				taskInfoMap = new TreeMap<>();
				taskInfoMap.put("id", ActivityCreateTest.taskId);
				taskInfoMap.put("question", ActivityCreateTest.baseQuestion.getText().toString());
				taskInfoMap.put("explanation", ActivityCreateTest.baseCreateExplanation.getText().toString());
				taskInfoMap.put("youtube", ActivityCreateTest.isNeedUpdateYouTube ? ActivityCreateTest.youtubeId : "");
				taskInfoMap.put("file_name", ActivityCreateTest.isNeedUpdateFile ? ActivityCreateTest.attachedFileName : "");
				// The cached correct value is the same id sequence sent to the server.
				taskInfoMap.put("correct", correctAnswers);
				Data.matchingList.add(taskInfoMap);
				// One stream per media list keeps them the same length as matchingList, so
				// taskIterator indexes stay aligned.
				Data.matchingImages.add(new ByteArrayInputStream("".getBytes()));
				Data.matchingFile.add(new ByteArrayInputStream("".getBytes()));
				Data.matchingAudio.add(new ByteArrayInputStream("".getBytes()));
				Data.lessonTasksList.get(ActivityCreateTest.taskPosition).put("name", ActivityCreateTest.baseQuestion.getText().toString());
				// The working list itself is stored, so after an add the cache entry and
				// Data.matchingTasksList are the same object.
				Data.test_matching_tasks.add(Data.matchingTasksList);

				//логируем событие с помощью Firebase
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
				final Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.METHOD, "create_matching");
				mFirebaseAnalytics.logEvent("create_matching", bundle);
			}
			else if (activityCreateTest.mode == ActivityCreateTest.MODE_EDIT)// если редактирование
			{
				//узнаем, нужно ли обновлять задание (путём сравнения полей)
				if (isNeedUpdateTask())
				{
					// Pairs are written before the task update so the id sequence already reflects
					// this session's inserts and deletes.
					String correctAnswers = saveAnswers();//вернёт строку с номерами правильных вариантов


					String
					queryTypes[] = {
							"104",
							ActivityCreateTest.baseQuestion.getText().toString(),
							correctAnswers,
							ActivityCreateTest.taskId,
							ActivityCreateTest.youtubeId,
							ActivityCreateTest.baseCreateExplanation.getText().toString()};
					sqlExecutor.execute(queryTypes);




					taskInfoMap.put("question", ActivityCreateTest.baseQuestion.getText().toString());
					taskInfoMap.put("explanation", ActivityCreateTest.baseCreateExplanation.getText().toString());
					if (ActivityCreateTest.isNeedUpdateYouTube)
						taskInfoMap.put("youtube", ActivityCreateTest.youtubeId);
					if (ActivityCreateTest.isNeedUpdateFile)
						taskInfoMap.put("file_name", ActivityCreateTest.attachedFileName);
					taskInfoMap.put("correct", correctAnswers);
					Data.lessonTasksList.get(ActivityCreateTest.taskPosition).put("name", ActivityCreateTest.baseQuestion.getText().toString());
					// Remove then add at taskIterator swaps the saved working list into the cache
					// without shifting the indexes of later entries.
					Data.test_matching_tasks.remove(ActivityCreateTest.taskIterator);
					Data.test_matching_tasks.add(ActivityCreateTest.taskIterator, Data.matchingTasksList);
				}
			}
			// Reached in both modes, so media changes are saved even when isNeedUpdateTask
			// returned false.
			activityCreateTest.updateMedia(ActivityCreateTest.taskIterator);
		}
		catch (ExecutionException | InterruptedException e)
		{
			e.printStackTrace();
			// saveAnswers rethrows its failures, so a failed pair write lands here; the code after
			// it in the try, including the cache updates, is skipped.
			Toast.makeText(getContext(), R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean isCanSaveTask()
	{
		// Needs a question and at least two pairs, e.g. a list of size 1 shows the hint and
		// returns false.
		if (ActivityCreateTest.baseQuestion.getText().toString().equals(""))
		{
			Toast.makeText(getContext(), R.string.toast_question_empty, Toast.LENGTH_LONG).show();
			return false;
		}
		else if (Data.matchingTasksList.size() <= 1)
		{
			Toast.makeText(getContext(), R.string.hint_checkbox_no_tasks, Toast.LENGTH_LONG).show();
			return false;
		}
		else return true;
	}

	@Override
	public void addSubtask()
	{
		// Math.random() * 10000 cast to int gives 0 to 9999, which becomes the new pair's
		// temporary id until saveAnswers replaces it with the returned one.
		taskEditor(firstTask, "", "", (int) (Math.random() * 10000));
	}

	/**
	 * Base fields are checked first. Otherwise the pair list is compared with the cache, or the
	 * subtask flag is used.
	 */
	private boolean isNeedUpdateTask()
	{
		// Pair maps are compared by content, e.g. unchanged base fields but one pair text edited
		// makes the working list differ from the cached copy, so the result is true.
		if (activityCreateTest.isNeedUpdateBaseFields(taskInfoMap.get("question"),
				taskInfoMap.get("explanation"),
				taskInfoMap.get("youtube"),
				taskInfoMap.get("file_name")))
			return true;
		else
			return !Data.matchingTasksList.equals(Data.test_matching_tasks.get(ActivityCreateTest.taskIterator)) ||
					ActivityCreateTest.isNeedUpdateSubtasks;
	}
	
	/**
	 * Any taskId other than firstTask opens the dialog in edit mode for the pair at taskPosition.
	 */
	public void editTask(String taskId, String textFirst, String textSecond, int taskPosition)
	{
		taskEditor(taskId, textFirst, textSecond, taskPosition);
	}
	
	public void delete(int taskPosition)
	{
		// Data.isShowConfirmation decides whether a dialog asks first or the pair is removed at
		// once.
		if (Data.isShowConfirmation)//если конфирм включен - выводим окно, иначе - удаляем без подтверждения
			deleteConfirmation(taskPosition);
		else deleteTask(taskPosition);
	}

	private void deleteTask(int taskPosition)//удаляем вариант ответа
	{
		// A pair that was never saved ("1") has only a temporary id, which may be another row's.
		if (!Data.matchingTasksList.get(taskPosition).get("action").equals("1"))
		answersToDelete.add(Data.matchingTasksList.get(taskPosition).get("id"));
		// Later pairs move down one position, so list indexes taken before this call no longer
		// point at the same pairs.
		Data.matchingTasksList.remove(taskPosition);
		adapter.notifyDataSetChanged();
		// This flag makes isNeedUpdateTask return true even when base fields and pair contents
		// look unchanged.
		ActivityCreateTest.isNeedUpdateSubtasks = true;
	}

	public String saveAnswers() throws ExecutionException, InterruptedException//сохраняет варианты ответа, удаляет удалённые ответы, возвращает id вариантов по порядку
	{
		// Keyed by list position, so iteration yields ids in list order; a pair whose action is
		// none of "0", "1" or "2" gets no entry.
		TreeMap<Integer, String> idOfRightAnswers = new TreeMap<>();//коллекция с id вариантов по их позиции
		try
		{
			int i = 0;
			SQLExecutor sqlExecutor;
			for (TreeMap<String, String> task : Data.matchingTasksList)
			{
				// The returned id replaces the temporary one and action drops to "0", so a later
				// save does not insert the pair again.
				if (task.get("action").equals("1"))//1 - добавляем в БД
				{
					sqlExecutor = new SQLExecutor();
					String[] query0 = {"101", ActivityCreateTest.taskId, task.get("task_text") , task.get("answer")};
					sqlExecutor.execute(query0);
					String answerId = sqlExecutor.get();
					task.put("id", answerId);//записываем в коллекцию id добавленного варианта
					idOfRightAnswers.put(i, answerId);//заносим id варианта по его позиции
					task.put("action", "0");//убираем признак необходимости добавления
				}
				else if (task.get("action").equals("2"))//2 - обновляем данные варианта
				{
					sqlExecutor = new SQLExecutor();
					// Updates are sent by the pair's stored id; get() is called so each write
					// finishes before the next starts.
					String[] query0 = {"102", task.get("id"), task.get("task_text") , task.get("answer")};
					sqlExecutor.execute(query0);
					sqlExecutor.get();
					task.put("action", "0");//убираем признак необходимости обновления
					idOfRightAnswers.put(i, task.get("id"));
				}
				else if (task.get("action").equals("0"))//0 - данные вариантов совпадают с данными в БД
				{
					idOfRightAnswers.put(i, task.get("id"));//заносим id варианта по его позиции
				}
				i++;
			}

			//удаляем ненужные ответы
			for (String variant_id : answersToDelete)
			{
				// Deletes run only after every insert and update has returned, one query per
				// queued id.
				sqlExecutor = new SQLExecutor();
				String[] query0 = {"103", variant_id};
				sqlExecutor.execute(query0);
				sqlExecutor.get();
			}
		}
		catch (ExecutionException | InterruptedException e)
		{
			// Passed on, so saveTask writes no partial id sequence.
			e.printStackTrace();
			throw e;
		}
		

		String id_sequence = "";//здесь будем хранить строку с id вариантов через ';'
		
		//наполняем строку с id вариантов для записи в БД.
		//По ним можно будет судить не только об их правильности, но и об их позиции
		Iterator<Map.Entry<Integer, String>> iterator = idOfRightAnswers.entrySet().iterator();
		// E.g. ids 12, 15 and 9 at positions 0, 1 and 2 build "12;15;9;", trimmed below to
		// "12;15;9"; with no entries the result stays "".
		while (iterator.hasNext())
		{
			id_sequence = id_sequence + iterator.next().getValue() + ";";
		}
		if (!id_sequence.equals(""))
			id_sequence = id_sequence.substring(0, id_sequence.length() - 1);//урезаем последнюю ";"
		
		return id_sequence;
	}

	/**
	 * taskId equal to firstTask adds a new pair whose id is taskPosition; any other taskId makes
	 * taskPosition the list index of the pair to overwrite.
	 */
	public void taskEditor(final String taskId, final String textFirst, final String textSecond, final int taskPosition)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		View v = View.inflate(getContext(), R.layout.dialog_edit_matching_task, null);
		alert.setView(v);
		final EditText etTask1 = v.findViewById(R.id.etFirst);
		final EditText etTask2 = v.findViewById(R.id.etSecond);
		etTask1.setText(textFirst);
		etTask2.setText(textSecond);
		etTask1.requestFocus();
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);//появление клавы при фокусе на EditText
		// toggleSoftInput flips the keyboard state, so the matching call in the OK or Cancel
		// handler hides what this one showed.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);//появление клавы при фокусе на EditText
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				//если звук включен, проигрываем звук кнопки
				if (Data.isAudioOn)
					Data.mpButton.start();
				if (etTask1.getText().toString().equals("") || etTask2.getText().toString().equals(""))
				{
					Toast.makeText(getContext(), R.string.toast_registr_not_all_filled, Toast.LENGTH_LONG).show();
					// The dialog reopens with the original texts passed in, not with what was
					// typed.
					taskEditor(taskId, textFirst, textSecond, taskPosition);//заново вызываем диалог
				}
				else
				{
					if (taskId.equals(firstTask))//если добавление нового
					{
						TreeMap<String, String> task_map = new TreeMap<>();
						task_map.put("id", taskPosition + "");
						task_map.put("task_text", etTask1.getText().toString());
						task_map.put("answer", etTask2.getText().toString());
						task_map.put("action", "1");
						Data.matchingTasksList.add(task_map);
						adapter.notifyDataSetChanged();
						ActivityCreateTest.isNeedUpdateSubtasks = true;
					}
					else//редактирование имеющегося
					{
						Data.matchingTasksList.get(taskPosition).put("task_text", etTask1.getText().toString());
						Data.matchingTasksList.get(taskPosition).put("answer", etTask2.getText().toString());
						// A pair not yet inserted keeps "1" so it is still inserted on save; only
						// a synced "0" pair becomes "2".
						if (Data.matchingTasksList.get(taskPosition).get("action").equals("0"))
							Data.matchingTasksList.get(taskPosition).put("action", "2");
						adapter.notifyDataSetChanged();
						ActivityCreateTest.isNeedUpdateSubtasks = true;
					}
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);//прячем клавиатуру
				}
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				//если звук включен, проигрываем звук кнопки
				if (Data.isAudioOn)
					Data.mpButton.start();
				dialog.cancel();
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);//прячем клавиатуру
			}
		});
		
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Only OK removes the pair; Cancel leaves the list and answersToDelete unchanged.
	 */
	public void deleteConfirmation(final int taskPosition)//диалог подтверждения удаления
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(R.string.delete_confirmation)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						//если звук включен, проигрываем звук кнопки
						if (Data.isAudioOn)
							Data.mpButton.start();
						deleteTask(taskPosition);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						//если звук включен, проигрываем звук кнопки
						if (Data.isAudioOn)
							Data.mpButton.start();
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
}

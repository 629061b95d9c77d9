/*
 * Provides the editing pane for an information-only task inside ActivityCreateTest, which drives
 * it through the ICreateTestTask calls. initData resets or fills the activity's shared static
 * views and the etInfo field according to the activity's add or edit mode; in edit mode it reads
 * the cached row at ActivityCreateTest.taskIterator. isCanSaveTask blocks saving while the text is
 * empty. saveTask then writes through SQLExecutor, mirrors the result into the parallel Data lists
 * and the lesson task list, and finishes with updateMedia. The activity comes from the
 * one-argument constructor, and onCreateView must have run before the other calls, since they use
 * its views.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayInputStream;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class FragmentCreateInfo extends Fragment implements ICreateTestTask
{
	/**
	 * Row for the task being edited or just created; in edit mode it is the same map object held
	 * in Data.infoList, so puts on it change that cache directly.
	 */
	TreeMap<String, String> taskInfoMap;
	EditText info;
	/**
	 * Set only by the one-argument constructor; initData and saveTask read its mode on their first
	 * step, so they need it non-null.
	 */
	ActivityCreateTest activityCreateTest;
	
	/** For the framework, which re-creates the fragment with this constructor. */
	public FragmentCreateInfo()
	{
	}

	public FragmentCreateInfo(ActivityCreateTest activityCreateTest)
	{
		this.activityCreateTest = activityCreateTest;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.activity_create_info,container,false);
		// initData, saveTask and isCanSaveTask all read this field, so they rely on the view
		// having been created first.
		info = view.findViewById(R.id.etInfo);
		return view;
	}
	
	@Override
	public void initData()
	{
		ActivityCreateTest.taskTypeTableName = "info";
		// The question and explanation views are static on the activity and shared with the other
		// task panes, so each initData sets them for its own type; an info task keeps its text in
		// etInfo only.
		ActivityCreateTest.baseQuestion.setVisibility(View.GONE);
		ActivityCreateTest.baseCreateExplanation.setVisibility(View.GONE);
		if (activityCreateTest.mode == ActivityCreateTest.MODE_ADD)
		{
			// Add mode clears media and text left behind by whatever task was shown before.
			activityCreateTest.deleteMedia();
			ActivityCreateTest.baseCreateExplanation.setText("");
			ActivityCreateTest.baseQuestion.setText("");
			info.setText("");
		}
		else if (activityCreateTest.mode == ActivityCreateTest.MODE_EDIT)
		{
			ActivityCreateTest.baseCreateExplanation.setText("");
			ActivityCreateTest.baseQuestion.setText("");
			// taskIterator indexes infoList and the three media lists in parallel, so all four
			// must hold the same task at that index.
			taskInfoMap = Data.infoList.get(ActivityCreateTest.taskIterator);
			ActivityCreateTest.taskId = taskInfoMap.get("id");
			info.setText(taskInfoMap.get("question"));
			
			activityCreateTest.initMedia(Data.infoImages.get(ActivityCreateTest.taskIterator),
					Data.infoAudio.get(ActivityCreateTest.taskIterator),
					Data.infoFile.get(ActivityCreateTest.taskIterator),
					taskInfoMap.get("file_name"),
					taskInfoMap.get("youtube"));
		}
	}
	
	@Override
	public void saveTask()
	{
		try
		{
			SQLExecutor sqlExecutor = new SQLExecutor();
			if (activityCreateTest.mode == ActivityCreateTest.MODE_ADD)// если создание
			{
				// The lesson's current task count is passed as text, e.g. "3" when three tasks
				// exist; the value returned by get() becomes taskId for the cache and for
				// updateMedia.
				String query[] = {"119", activityCreateTest.lessonId, Data.lessonTasksList.size() + "", "7",
						info.getText().toString(), ActivityCreateTest.youtubeId};
				sqlExecutor.execute(query);
				ActivityCreateTest.taskId = sqlExecutor.get();
				taskInfoMap = new TreeMap<>();
				taskInfoMap.put("id", ActivityCreateTest.taskId);
				taskInfoMap.put("question", info.getText().toString());
				taskInfoMap.put("explanation", ActivityCreateTest.baseCreateExplanation.getText().toString());
				// youtube and file_name are cached only when the activity flagged them as changed,
				// otherwise as empty text, and isNeedUpdateTask later compares against these
				// values.
				taskInfoMap.put("youtube", ActivityCreateTest.isNeedUpdateYouTube ? ActivityCreateTest.youtubeId : "");
				taskInfoMap.put("file_name", ActivityCreateTest.isNeedUpdateFile ? ActivityCreateTest.attachedFileName : "");
				Data.infoList.add(taskInfoMap);
				// One stream per media list keeps infoImages, infoFile and infoAudio the same
				// length as infoList, so taskIterator indexes stay aligned.
				Data.infoImages.add(new ByteArrayInputStream("".getBytes()));
				Data.infoFile.add(new ByteArrayInputStream("".getBytes()));
				Data.infoAudio.add(new ByteArrayInputStream("".getBytes()));
				Data.lessonTasksList.get(ActivityCreateTest.taskPosition).put("name", info.getText().toString());

				//логируем событие с помощью Firebase
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
				final Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.METHOD, "create_info");
				mFirebaseAnalytics.logEvent("create_info", bundle);
			}
			else if (activityCreateTest.mode == ActivityCreateTest.MODE_EDIT)// если редактирование
			{
				//узнаем, нужно ли обновлять задание (путём сравнения полей)
				if (isNeedUpdateTask())
				{
					// Runs only when text, YouTube id or file name differ from the cache; the
					// cache map is then updated in place, so the next comparison sees the saved
					// values.
					String query[] = {"121", info.getText().toString(), ActivityCreateTest.taskId, ActivityCreateTest.youtubeId};
					sqlExecutor.execute(query);
					taskInfoMap.put("question", info.getText().toString());
					taskInfoMap.put("explanation", ActivityCreateTest.baseCreateExplanation.getText().toString());
					if (ActivityCreateTest.isNeedUpdateYouTube)
						taskInfoMap.put("youtube", ActivityCreateTest.youtubeId);
					if (ActivityCreateTest.isNeedUpdateFile)
						taskInfoMap.put("file_name", ActivityCreateTest.attachedFileName);
					Data.lessonTasksList.get(ActivityCreateTest.taskPosition).put("name", info.getText().toString());
				}
			}
			// Reached in both modes, with taskId already known, so media changes are saved even
			// when the text itself was unchanged.
			activityCreateTest.updateMedia(ActivityCreateTest.taskIterator);
		}
		catch (ExecutionException | InterruptedException e)
		{
			// If get() fails in add mode, nothing after it runs, so no cache entry or lesson-list
			// rename happens.
			e.printStackTrace();
		}
	}

	private boolean isNeedUpdateTask()
	{
		// True when any one of the three fields differs, e.g. same text and file but youtubeId
		// "abc" against a cached "" gives true.
		return !info.getText().toString().equals(taskInfoMap.get("question")) ||
				!ActivityCreateTest.youtubeId.equals(taskInfoMap.get("youtube")) ||
				!ActivityCreateTest.attachedFileName.equals(taskInfoMap.get("file_name"));
	}
	
	@Override
	public boolean isCanSaveTask()
	{
		// Whitespace-only text is not equal to "" and passes.
		if (info.getText().toString().equals(""))
		{
			Toast.makeText(getContext(), R.string.hint_information_empty, Toast.LENGTH_LONG).show();
			return false;
		}
		else return true;
	}
	
	/**
	 * Does nothing for this task type.
	 */
	@Override
	public void addSubtask()
	{
	
	}
}

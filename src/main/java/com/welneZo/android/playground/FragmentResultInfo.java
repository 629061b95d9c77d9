/*
 * Shows the detail screen for an info item, which has no answer to judge: initData, run after
 * onCreateView, sets the question text from Data.infoList and passes the item's images, audio,
 * file and video to the playing activity.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.TreeMap;

public class FragmentResultInfo extends FragmentBaseResult {

    public FragmentResultInfo(BaseMultimediaPlay activityPlayLesson) {
        super(activityPlayLesson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_info_detail_result, container, false);
        super.initMediaResources(v);
        return v;
    }

    @Override
    public void initData(int index, int indexResult) {
        // indexResult is not read here, so no selection, explanation or sound is shown for info
        // items.
        TreeMap<String, String> treeMap = Data.infoList.get(index);
        baseResultsQuestion.setText(treeMap.get("question"));

        activityPlayLesson.initMedia(Data.infoImages.get(index),
                Data.infoAudio.get(index), Data.infoFile.get(index),
                treeMap.get("file_name"), treeMap.get("youtube"));
    }
}

/*
 * Shows the public tests of one topic in a RecyclerView. getTestByTopic picks out the indices of
 * the shared Data.publicTopicTestsList entries whose public_topic_id matches topicPosition.
 * updateImages then decodes one preview per picked index from Data.publicTestImages, so list and
 * images run in row order and must be rebuilt together, as updateTests does. Binding fills each
 * row from its entry and wires clicks that play, rate, share, buy or, in administrator mode,
 * delete a test. Play and rate pass the chosen row's views and map to the fragment through
 * Data.publicTestInfo before calling it.
 */
package com.welneZo.android.playground;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

/**
 * The adapter also implements ItemTouchHelperViewHolder itself; its two callbacks only print a
 * line.
 */
public class AdapterPublicTests extends RecyclerView.Adapter<AdapterPublicTests.ItemViewHolder> implements ItemTouchHelperViewHolder {
    String[] from;
    int[] to;
    LinkedList<TreeMap<String, String>> data;
    private FragmentPublicTopics fragmentPublicTopics;
    private Context context;
    private int resource;
    /**
     * Topic number, compared as text against each entry's public_topic_id; it also chooses the
     * analytics event when a test is played.
     */
    int topicPosition;
    /**
     * Indices into Data.publicTopicTestsList of the entries in this topic, in list order; row
     * position p shows entry list.get(p).
     */
    private LinkedList<Integer> list = new LinkedList<>();
    /**
     * Preview bitmaps in the same order as list, so images.get(p) belongs to row p; an element is
     * null when its stream could not be decoded.
     */
    LinkedList<Bitmap> images = new LinkedList<>();


    /**
     * The index list is built first because updateImages walks it.
     */
    AdapterPublicTests(FragmentPublicTopics fragmentPublicTopics, Context context, LinkedList<TreeMap<String, String>> data, int topicPosition, int resource) {
        this.fragmentPublicTopics = fragmentPublicTopics;
        this.context = context;
        this.resource = resource;
        this.topicPosition = topicPosition;

        getTestByTopic();
        updateImages();

    }

    /**
     * For each index in list, decodes the stream at the same index in Data.publicTestImages, so
     * that list must stay index-aligned with Data.publicTopicTestsList.
     */
    public void updateImages(){
        images = new LinkedList<>();
        for (Integer integer : list) {
            InputStream insStream = Data.publicTestImages.get(integer);
            Bitmap image = BitmapFactory.decodeStream(insStream);
            images.add(image);
            try {
                // Rewinds the stream so the next rebuild reads it from the start again, as far as
                // the stream supports reset; a failure is only printed and the loop goes on.
                insStream.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Replaces list with every index j whose public_topic_id equals topicPosition as a string;
     * e.g. topicPosition 3 with matches at entries 0, 2 and 5 gives list [0, 2, 5] and three rows.
     * Every entry must carry public_topic_id, since equals is called on that value.
     */
    public void getTestByTopic(){
        list = new LinkedList<>();
        for (int j = 0; j < Data.publicTopicTestsList.size(); j++){
            if (Data.publicTopicTestsList.get(j).get("public_topic_id").equals(topicPosition + "")){
                list.add(j);
            }
        }
    }

    /**
     * Looks up the row's views once per holder; every id must exist in the layout inflated from
     * resource.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder{
        final TextView id;
        TextView ratingCount;
        TextView name;
        LinearLayout layout;
        ImageView preview;
        ImageView rate;
        RatingBar ratingBar;
        ImageView isDone;
        ImageView deleteTest;
        ImageView shareTest;
        TextView testPrice;
        LinearLayout llBuyTest;
        ImageView startBuy;
        TextView bought;
        TextView taskCount;

        public ItemViewHolder(View view) {
            super(view);
            id = (TextView) view.findViewById(R.id.tvTestId);
            ratingCount = (TextView) view.findViewById(R.id.tvPublicRatingCount);
            name = (TextView) view.findViewById(R.id.tvTestName);
            preview = (ImageView) view.findViewById(R.id.imageTest);
            layout = (LinearLayout) view.findViewById(R.id.llPublicTestItem);
            rate = (ImageView) view.findViewById(R.id.btRateTest);
            ratingBar = (RatingBar) view.findViewById(R.id.rbRating);
            isDone = (ImageView) view.findViewById(R.id.ivIsDone);
            deleteTest = (ImageView) view.findViewById(R.id.ivDeleteTest);
            shareTest = (ImageView) view.findViewById(R.id.ivShareTest);
            llBuyTest = (LinearLayout) view.findViewById(R.id.llBuyTest);
            testPrice = (TextView) view.findViewById(R.id.tvTestPrice);
            startBuy = (ImageView) view.findViewById(R.id.ivBuyTest);
            bought = (TextView) view.findViewById(R.id.tvBought);
            taskCount = (TextView) view.findViewById(R.id.tvTaskCount);
        }

        @Override
        public void onItemSelected() {
        }

        @Override
        public void onItemClear() {
        }
    }

    /**
     * Re-filters, re-decodes and redraws every row, in that order, so rebinding reads the new
     * indices and bitmaps; it is used after the shared lists change, as after a delete.
     */
    public void updateTests() {
        getTestByTopic();
        updateImages();
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows use the layout id handed to the constructor.
        final View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        // Every value comes from the full-list entry list.get(position), not from the row position
        // itself.
        holder.id.setText(Data.publicTopicTestsList.get(list.get(position)).get("id"));
        holder.name.setText(Data.publicTopicTestsList.get(list.get(position)).get("name"));
        holder.taskCount.setText(Data.publicTopicTestsList.get(list.get(position)).get("task_count") + " Qs");
        holder.ratingCount.setText("(" + Data.publicTopicTestsList.get(list.get(position)).get("rating_count") + ")");
        // The rating value must be a parseable number, otherwise parseFloat throws while binding.
        holder.ratingBar.setRating(Float.parseFloat(Data.publicTopicTestsList.get(list.get(position)).get("rating")));
        // images is aligned with list, so the row position indexes it directly; a null bitmap
        // falls back to the no_image_task drawable.
        if (images.get(position) != null){
            holder.preview.setImageBitmap(images.get(position));
        }
        else {
            holder.preview.setImageDrawable(context.getDrawable(R.drawable.no_image_task));
        }

        // A my_grade value marks a test the user has already played, and only then is the done
        // mark shown.
        if (Data.publicTopicTestsList.get(list.get(position)).get("my_grade") == null){
            holder.isDone.setVisibility(View.GONE);
        }else {
            holder.isDone.setVisibility(View.VISIBLE);
        }
        
        // Delete is wired only in administrator mode; it passes the row position so the
        // confirmation can map it back to the full-list index.
        if (Data.isAdministratorMode){
            holder.deleteTest.setVisibility(View.VISIBLE);
            holder.deleteTest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteConfirmation(Data.publicTopicTestsList.get(list.get(position)).get("id"), position);
                }
            });
        }

        // Sharing uses the id shown in the row instead of looking the entry up again.
        holder.shareTest.setOnClickListener((view) ->{
            fragmentPublicTopics.sharePublicTest(holder.id.getText().toString());
        });
        holder.startBuy.setOnClickListener((view) ->{
            fragmentPublicTopics.buyTest(Data.publicTopicTestsList.get(list.get(position)).get("id"));
        });
        // The three branches are: bought, which hides the buy row; priced but not bought, which
        // shows the buy row with its price; and unpriced, which shows the buy row with price "0".
        if (Data.publicTopicTestsList.get(list.get(position)).get("bought") != null){
            holder.bought.setVisibility(View.VISIBLE);
            holder.llBuyTest.setVisibility(View.GONE);
        }
        else if (Data.testWithPrice.containsKey(Data.publicTopicTestsList.get(list.get(position)).get("id"))){
            holder.testPrice.setText(Data.testWithPrice.get(Data.publicTopicTestsList.get(list.get(position)).get("id")));
            holder.bought.setVisibility(View.GONE);
            holder.llBuyTest.setVisibility(View.VISIBLE);
        }
        else {
            holder.bought.setVisibility(View.GONE);
            holder.llBuyTest.setVisibility(View.VISIBLE);
            holder.testPrice.setText("0");
        }

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }
                // Playing needs a positive score unless the test already has my_grade; e.g. a
                // score of 0 and an unplayed test open the no-points dialog instead.
                if(Data.userScore <= 0 && Data.publicTopicTestsList.get(list.get(position)).get("my_grade") == null) {
                    showDialogNoPoints();
                }else {
                    // Topics 1 to 6, 9 and 10 map to named events; any other topic, such as 7,
                    // logs the fallback "a".
                    String event = "a";
                    switch (topicPosition){
                        case 1:{
                            event = "play_public_facts";
                            break;
                        }
                        case 2:{
                            event = "play_public_films";
                            break;
                        }
                        case 3:{
                            event = "play_public_nature";
                            break;
                        }
                        case 4:{
                            event = "play_public_art";
                            break;
                        }
                        case 5:{
                            event = "play_public_kids";
                            break;
                        }
                        case 6:{
                            event = "play_public_other";
                            break;
                        }

                        case 9:{
                            event = "play_public_rajastan";
                            break;
                        }
                        case 10:{
                            event = "play_public_games";
                            break;
                        }
                    }
                    FirebaseAnalytics mFireBaseAnalytics = FirebaseAnalytics.getInstance(context);
                    Bundle bundle = new Bundle();
                    bundle.putString("method", event);
                    mFireBaseAnalytics.logEvent(event, bundle);

                    // Fills the shared Data.publicTestInfo with this row's id, live views,
                    // full-list index and entry map, so the fragment can update the row after the
                    // test; it must be set before startTest is called.
                    Data.myPublicTestGrade = Data.publicTopicTestsList.get(list.get(position)).get("my_grade");
                    Data.publicTestInfo = new HashMap<>();
                    Data.publicTestInfo.put("id", holder.id.getText().toString());
                    Data.publicTestInfo.put("ratingBar", holder.ratingBar);
                    Data.publicTestInfo.put("position", list.get(position));
                    Data.publicTestInfo.put("ratingCountView", holder.ratingCount);
                    Data.publicTestInfo.put("ivIsDone", holder.isDone);
                    Data.publicTestInfo.put("map", Data.publicTopicTestsList.get(list.get(position)));
                    // isNeedBuy is true only for a test listed in testWithPrice that has no bought
                    // value.
                    Data.publicTestInfo.put("isNeedBuy", Data.testWithPrice.containsKey(Data.publicTopicTestsList.get(list.get(position)).get("id")) && Data.publicTopicTestsList.get(list.get(position)).get("bought") == null);
                    Data.publicTestInfo.put("testPrice", Data.testWithPrice.get(Data.publicTopicTestsList.get(list.get(position)).get("id")));
                    fragmentPublicTopics.startTest(holder.id.getText().toString());
                }
            }
        });

        // Rating passes the same row details, without the purchase fields, and then asks the
        // fragment to rate.
        holder.rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }
                Data.publicTestInfo = new HashMap<>();
                Data.publicTestInfo.put("id", holder.id.getText().toString());
                Data.publicTestInfo.put("ratingBar", holder.ratingBar);
                Data.publicTestInfo.put("position", list.get(position));
                Data.publicTestInfo.put("ratingCountView", holder.ratingCount);
                Data.publicTestInfo.put("ivIsDone", holder.isDone);
                Data.publicTestInfo.put("map", Data.publicTopicTestsList.get(list.get(position)));
                fragmentPublicTopics.rateTest(false);
            }
        });
    }

    /**
     * Tells the user they lack points; the second button calls the fragment's showAdd before
     * closing.
     */
    private void showDialogNoPoints(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(View.inflate(context, R.layout.dialog_no_points, null));
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (Data.isAudioOn){
                            Data.mpButton.start();
                        }
                        dialog.cancel();
                    }
                }).setNegativeButton(R.string.view_ads,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (Data.isAudioOn){
                            Data.mpButton.start();
                        }
                        fragmentPublicTopics.showAdd();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Asks before deleting; on OK the call is awaited with get(), so the shared lists change only
     * after it returns without an exception, and on failure nothing local is removed.
     */
    public void deleteConfirmation(String publicTestId, int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentPublicTopics.getContext());
        builder.setMessage(R.string.delete_confirmation)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (Data.isAudioOn) {
                            Data.mpButton.start();
                        }
                        try {
                            SQLExecutor sqlExecutor = new SQLExecutor();
                            sqlExecutor.execute("142", publicTestId, Data.publicTestLanguage + "", "1");
                            sqlExecutor.get();

                            // Maps the row to its full-list index and removes that index from both
                            // shared lists together to keep them aligned. updateTests then
                            // rebuilds list because later indices shift down: with list [0, 2, 5],
                            // deleting row 1 removes entry 2, entry 5 becomes 4, and the new list
                            // is [0, 4].
                            int posToDelProper = list.get(position);
                            Data.publicTopicTestsList.remove(posToDelProper);
                            Data.publicTestImages.remove(posToDelProper);
                            updateTests();

                            Toast.makeText(context, "done", Toast.LENGTH_SHORT).show();

                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (Data.isAudioOn) {
                            Data.mpButton.start();
                        }
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * One row per entry matching this topic.
     */
    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * The adapter's own touch-helper callbacks only log to standard output.
     */
    @Override
    public void onItemSelected() {
        System.out.println("item selected");
    }

    @Override
    public void onItemClear() {
        System.out.println("item clear");
    }
}

/*
 * Lists the public tests of one topic that await confirmation, and lets the user play, confirm or
 * reject each one. getTestByTopic collects the indices of matching entries in the shared
 * Data.publicTopicTestsConfirmationList. updateImages decodes a preview for every stream in
 * Data.publicTestConfirmationImages, so images follows the full list and is read through
 * list.get(position). rateTest opens the review dialog: its buttons run an SQLExecutor call, wait
 * for the result, may send a notification addressed with the returned string, and then ask the
 * fragment to refresh.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class AdapterPublicTestsConfirmation extends RecyclerView.Adapter<AdapterPublicTestsConfirmation.ItemViewHolder> implements ItemTouchHelperViewHolder {
    String[] from;
    int[] to;
    LinkedList<TreeMap<String, String>> data;
    private FragmentPublicTopicsConfirmation fragmentPublicTopicsConfirmation;
    private Context context;
    private int resource;
    /**
     * Topic number, matched as text against public_topic_id; it also presets the topic spinner and
     * picks the analytics event.
     */
    int topicPosition;
    /**
     * Indices of this topic's entries in Data.publicTopicTestsConfirmationList; row p shows entry
     * list.get(p).
     */
    private LinkedList<Integer> list = new LinkedList<>();
    /**
     * One bitmap per stream in Data.publicTestConfirmationImages, indexed like the full
     * confirmation list rather than by row.
     */
    LinkedList<Bitmap> images = new LinkedList<>();

    /**
     * Rows are read from the shared Data lists, not from the data argument.
     */
    AdapterPublicTestsConfirmation(FragmentPublicTopicsConfirmation fragmentPublicTopicsConfirmation, Context context, LinkedList<TreeMap<String, String>> data, int topicPosition, int resource) {
        this.fragmentPublicTopicsConfirmation = fragmentPublicTopicsConfirmation;
        this.context = context;
        this.data = data;
        this.resource = resource;
        this.topicPosition = topicPosition;

        getTestByTopic();
        updateImages();
    }

    /**
     * Decodes every stream in order, so images.get(i) belongs to full-list entry i; a stream that
     * cannot be decoded leaves null.
     */
    public void updateImages(){
        images = new LinkedList<>();
        for (InputStream insStream : Data.publicTestConfirmationImages) {
            Bitmap image = BitmapFactory.decodeStream(insStream);
            images.add(image);
            try {
                // Rewinds the stream for the next rebuild as far as it supports reset; a failure
                // is only printed.
                insStream.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same filter as for the public list: e.g. topicPosition 2 with matches at entries 1 and 4
     * gives list [1, 4]. Each entry needs a public_topic_id.
     */
    public void getTestByTopic(){
        list = new LinkedList<>();
        for (int j = 0; j < Data.publicTopicTestsConfirmationList.size(); j++){
            if (Data.publicTopicTestsConfirmationList.get(j).get("public_topic_id").equals(topicPosition + "")){
                list.add(j);
            }
        }
    }


    /**
     * Looks up the row's views once per holder; the ids must exist in the layout passed as
     * resource.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder{
        final TextView id;
        TextView name;
        TextView price;
        LinearLayout layout;
        ImageView preview;
        ImageView rate;
        ImageView isDone;
        ImageView confirm;

        public ItemViewHolder(View view) {
            super(view);
            id = (TextView) view.findViewById(R.id.tvTestId);
            name = (TextView) view.findViewById(R.id.tvTestName);
            preview = (ImageView) view.findViewById(R.id.imageTest);
            layout = (LinearLayout) view.findViewById(R.id.llPublicTestItem);
            rate = (ImageView) view.findViewById(R.id.btRateTest);
            isDone = (ImageView) view.findViewById(R.id.ivIsDone);
            confirm = (ImageView) view.findViewById(R.id.btRateTest);
            price = (TextView) view.findViewById(R.id.tvTestPrice);
        }

        @Override
        public void onItemSelected() {
            System.out.println("selected");
        }

        @Override
        public void onItemClear() {
            System.out.println("clear");
        }
    }

    /**
     * Rebuilds indices and bitmaps before notifyDataSetChanged, so rebinding reads the new data.
     */
    public void updateTests() {
        getTestByTopic();
        updateImages();
        notifyDataSetChanged();
    }

    /**
     * Builds the review dialog for one test. OK confirms it with the chosen language and topic,
     * the neutral button rejects it with a typed reason, and cancel closes it.
     */
    public void rateTest(String testId, String email, final String testName){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View confirmationDialog = View.inflate(context, R.layout.dialog_confirm_test, null);
        builder.setView(confirmationDialog);
        Spinner publicLanguageSpinner = (Spinner) confirmationDialog.findViewById(R.id.spinLanguageConfirm);
        // The language spinner starts at Data.publicTestLanguage, used as a position.
        publicLanguageSpinner.setSelection(Data.publicTestLanguage);

        Spinner publicTopicSpinner = (Spinner) confirmationDialog.findViewById(R.id.spinPublicTopicConfirm);
        // Topics start at 1 and spinner positions at 0, hence the minus one here and the plus one
        // on OK: topic 3 selects item 2, and picking item 4 sends topic "5".
        publicTopicSpinner.setSelection(topicPosition - 1);

        EditText userEmailEditText =  (EditText) confirmationDialog.findViewById(R.id.etUserEmail);

        EditText rejectReasonEditText =  (EditText) confirmationDialog.findViewById(R.id.etRejectReason);
        userEmailEditText.setText(email);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The language is sent as the chosen spinner position in text form.
                String language = "" +  publicLanguageSpinner.getSelectedItemPosition();
                String publicTopic = "" + (publicTopicSpinner.getSelectedItemPosition() + 1);
                String userToken;
                String title;
                String text;
                try {
                    SQLExecutor sqlExecutor = new SQLExecutor();
                    // Passes the test id, the current list language, the chosen language and
                    // topic, and the author's email, then blocks on get() for the returned string.
                    sqlExecutor.execute("141", testId, Data.publicTestLanguage + "", language, publicTopic, email);
                    userToken =  sqlExecutor.get();
                    Toast.makeText(context, "confirmed", Toast.LENGTH_SHORT).show();
                    // An empty result sends no notification; a non-empty one goes to
                    // FcmNotificationsSender with a title and a message that quotes the test name.
                    if (!userToken.equals("")){
                        title = fragmentPublicTopicsConfirmation.getString(R.string.notification_public_confirmed);
                        text = "\"" + testName + "\"" + fragmentPublicTopicsConfirmation.getString(R.string.notification_public_confirmed_message);
                        FcmNotificationsSender notificationsSender = new FcmNotificationsSender(userToken, title, text, fragmentPublicTopicsConfirmation.getContext());
                        notificationsSender.sendNotifications();
                    }
                    // Refresh runs whether or not a notification was sent; an exception from the
                    // call skips the toast, the notification and the refresh alike.
                    fragmentPublicTopicsConfirmation.refreshTopicsTests();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String userToken;
                String title;
                String text;
                try {
                    SQLExecutor sqlExecutor = new SQLExecutor();
                    // Rejection sends the current language and the email; its message appends the
                    // reason typed in the dialog after the quoted test name.
                    sqlExecutor.execute("142", testId, Data.publicTestLanguage + "", email);
                    userToken =  sqlExecutor.get();
                    Toast.makeText(context, "deleted", Toast.LENGTH_SHORT).show();
                    if (!userToken.equals("")){
                        title = fragmentPublicTopicsConfirmation.getString(R.string.notification_public_rejected);
                        text = "\"" + testName + "\" " + fragmentPublicTopicsConfirmation.getString(R.string.notification_public_rejected_message) + rejectReasonEditText.getText().toString();
                        FcmNotificationsSender notificationsSender = new FcmNotificationsSender(userToken, title, text, fragmentPublicTopicsConfirmation.getContext());
                        notificationsSender.sendNotifications();
                    }
                    fragmentPublicTopicsConfirmation.refreshTopicsTests();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        holder.id.setText(Data.publicTopicTestsConfirmationList.get(list.get(position)).get("id"));
        holder.name.setText(Data.publicTopicTestsConfirmationList.get(list.get(position)).get("name"));
        holder.price.setText(Data.publicTopicTestsConfirmationList.get(list.get(position)).get("price"));
        // Review rows always hide the done mark and always show the confirm button.
        holder.isDone.setVisibility(View.GONE);
        holder.confirm.setVisibility(View.VISIBLE);
        // images follows the full list, so the row is mapped through list.get(position); no
        // placeholder is set when the bitmap is null.
        if (images.get(list.get(position)) != null){
            holder.preview.setImageBitmap(images.get(list.get(position)));
        }

        // Opening a test here has no score check; only topics 1 to 6 get named events, and any
        // other topic logs "a".
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
                }
                FirebaseAnalytics mFireBaseAnalytics = FirebaseAnalytics.getInstance(context);
                Bundle bundle = new Bundle();
                bundle.putString("method", event);
                mFireBaseAnalytics.logEvent(event, bundle);

                fragmentPublicTopicsConfirmation.startTest(holder.id.getText().toString());
            }
        });

        // Opens the review dialog with this entry's author email and name.
        holder.rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateTest(holder.id.getText().toString(), Data.publicTopicTestsConfirmationList.get(list.get(position)).get("email"), Data.publicTopicTestsConfirmationList.get(list.get(position)).get("name"));
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Touch-helper callbacks only log to standard output.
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

/*
 * Backs the RecyclerView of a test's tasks, showing each task's id, name, type and image, and
 * highlighting the row at ActivityCreateTest.taskPosition. Tapping a row calls
 * activityCreateTest.selectTask with that row's position. The images are decoded from
 * Data.testTasksImages into a static list, and updateAdapter reloads them and redraws the rows.
 * The touch-helper callbacks here only print messages.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.TreeMap;

public class AdapterTaskList extends RecyclerView.Adapter<AdapterTaskList.ItemViewHolder>
implements ItemTouchHelperViewHolder{

    /**
     * This field is static, so every instance uses the context passed to the most recently built
     * adapter.
     */
    static Context context;
    LinkedList<TreeMap<String, String>> list;
    /**
     * Holds bitmaps by position, rebuilt from Data.testTasksImages. A failed decode stores null,
     * and that row shows the no-image drawable.
     */
    static LinkedList<Bitmap> images = new LinkedList<>();

    ActivityCreateTest activityCreateTest;

    public AdapterTaskList(ActivityCreateTest activityCreateTest, Context context, LinkedList<TreeMap<String, String>> list) {
        AdapterTaskList.context = context;
        this.list = list;
        this.activityCreateTest = activityCreateTest;

        updateImages();
    }


    @Override
    public AdapterTaskList.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_test_tasks_list, parent, false);

        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AdapterTaskList.ItemViewHolder holder, final int position) {

        holder.id.setText(list.get(position).get("id"));
        holder.name.setText(list.get(position).get("name"));
        holder.taskType.setText(list.get(position).get("type"));

        // getItemCount counts list, so images must hold at least as many entries as list or this
        // lookup throws.
        if(images.get(position)!= null) {
            holder.taskImage.setImageBitmap(images.get(position));
        }else {
            holder.taskImage.setImageDrawable(context.getResources().getDrawable(R.drawable.no_image_task));
        }

        // Only the row whose position equals ActivityCreateTest.taskPosition gets the highlighted
        // background, and every other row is reset to the plain colour.
        if(position == ActivityCreateTest.taskPosition){
            holder.selectedTaskLayout.setBackground(context.getDrawable(R.drawable.button_background_primary));
        }else{
            holder.selectedTaskLayout.setBackgroundColor(context.getColor(R.color.colorBackground));
        }

        // The lambda captures the position at bind time, so a row moved without a new bind reports
        // its old index.
        holder.taskLayout.setOnClickListener((View view) -> {activityCreateTest.selectTask(position);});
    }

    public void updateImages(){
        images = new LinkedList<>();

        for(InputStream i :Data.testTasksImages) {
            try {
                // Each stream is reset before decoding so that one already read by an earlier pass
                // can be read again. A failed reset is printed, and decoding still runs.
                i.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Bitmap b = BitmapFactory.decodeStream(i);
            images.add(b);
        }
    }

    /**
     * Call this after the task images or the list change, so that both the images and the rows are
     * redrawn.
     */
    public void updateAdapter(){
        updateImages();
        notifyDataSetChanged();
    }

    @Override
    public void onItemSelected() {
        System.out.println("bind selected");
    }

    @Override
    public void onItemClear() {
        System.out.println("bind clear");
    }

    @Override
    public int getItemCount() {
        // The count comes from list, not from images.
        return list.size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder{

        TextView id;
        TextView name;
        TextView taskType;
        LinearLayout taskLayout;
        ImageView taskImage;
        LinearLayout selectedTaskLayout;

        public ItemViewHolder(View v) {
            super(v);

            id = v.findViewById(R.id.tvTaskId);
            name = v.findViewById(R.id.tvTaskName);
            taskType = v.findViewById(R.id.tvTaskType);
            taskLayout = v.findViewById(R.id.llLessonTask);
            taskImage = v.findViewById(R.id.ivTaskImage);
            selectedTaskLayout = v.findViewById(R.id.llSelectedTask);
        }

        @Override
        public void onItemSelected() {
            System.out.println("item selected");

        }

        @Override
        public void onItemClear() {
            System.out.println("item clear");
        }
    }

}

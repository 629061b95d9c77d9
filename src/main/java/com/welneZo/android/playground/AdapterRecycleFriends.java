/*
 * Backs a RecyclerView of friends that supports dragging and swiping, using three index-aligned
 * collections: the shared static list of records, the static images of bitmaps and mItems of ids.
 * Dragging runs in three steps. onItemSelected records the start row, onItemMove shifts mItems and
 * moves the end, and onItemClear then moves the same entry in list and images. A swipe toward
 * START asks for confirmation and then deletes the row from all three collections. A swipe toward
 * END confirms the friend request and marks the row's status "1".
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class AdapterRecycleFriends extends RecyclerView.Adapter<AdapterRecycleFriends.ItemViewHolder> implements ItemTouchHelperAdapter{

    private Context context;
    /**
     * This field is static, so every instance and the static ItemViewHolder see the same list. The
     * constructor and updateData both replace it.
     */
    private static LinkedList<TreeMap<String, String>> list;
    /**
     * Holds bitmaps by row position, parallel to list. A null entry comes from a stream that
     * failed to decode, and that row shows the default avatar.
     */
    static LinkedList<Bitmap> images = new LinkedList<>();
    /**
     * These hold the drag state. onItemSelected sets both to the row that was picked up,
     * onItemMove advances the end, and onItemClear reads both.
     */
    private static int taskStartPosition;
    private static int taskEndPosition;
    /**
     * Holds row ids in display order. getItemCount uses its size, so it must stay the same length
     * as list and images.
     */
    private final List<String> mItems = new ArrayList<>();
    private int resource;
    /**
     * Set when a START swipe begins a delete, so that the onItemClear which follows skips the move
     * step once.
     */
    private static boolean isRecordDeleting = false;
    private FragmentFriends friends;

    public AdapterRecycleFriends(FragmentFriends friends, Context context, int resource, LinkedList<TreeMap<String, String>> list){
        this.friends = friends;
        this.resource = resource;
        AdapterRecycleFriends.list = list;
        this.context = context;

        // Copies the ids so that mItems starts in the same order as list.
        for(TreeMap<String, String> record: list){
            mItems.add(record.get("id"));
        }

        updateImages();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        holder.id.setText(list.get(position).get("id"));
        holder.name.setText(list.get(position).get("name"));

        // For status "0", an "inviter" equal to Data.userId shows the waiting text, and any other
        // inviter offers confirmation. The item tag records whether the row can be confirmed. A
        // status other than "0" or "1" leaves the views as the holder last had them.
        switch (list.get(position).get("status")){
            case "0":
                if (list.get(position).get("inviter").equals(Data.userId)) {
                    holder.statusName.setText(R.string.friend_status_wait_for_user);
                    holder.status.setImageDrawable(context.getDrawable(R.drawable.friend_wait));
                    holder.status.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

                    holder.itemView.setTag("can't_confirm");
                }else {
                    holder.statusName.setText(R.string.friends_wait_your_confirmation);
                    holder.status.setImageDrawable(context.getDrawable(R.drawable.status_uncomfirmed));
                    holder.status.setColorFilter(ContextCompat.getColor(context, R.color.test_status_in_progress), PorterDuff.Mode.SRC_IN);

                    holder.itemView.setTag("can_confirm");
                }
                break;
            case "1":
                holder.statusName.setText(R.string.friend_status_confirmed);

                holder.status.setImageDrawable(context.getDrawable(R.drawable.test_status_done));
                holder.status.setColorFilter(ContextCompat.getColor(context, R.color.test_status_done), PorterDuff.Mode.SRC_IN);

                holder.itemView.setTag("can't_confirm");
                break;
        }

        // Images are looked up by the same position as list, so images needs at least as many
        // entries as there are rows.
        if(images.get(position)!= null) {
            holder.avatar.setImageBitmap(images.get(position));
        }else {
            holder.avatar.setImageDrawable(context.getDrawable(R.drawable.no_avatar));
        }

    }

    /**
     * Points the shared list at Data.friendsList and rebuilds mItems from its ids in order. It
     * then reloads the images and redraws every row.
     */
    public void updateData() {
        list = Data.friendsList;

        List<String> aItems = new ArrayList<>();
        for(TreeMap<String, String> record: list){
            aItems.add(record.get("id"));
        }
        mItems.clear();
        mItems.addAll(aItems);

        updateImages();
        notifyDataSetChanged();
    }

    /**
     * Clears the shared images and refills them from Data.friendsImages in order, so entry i
     * matches friend i. A stream that fails to decode adds null.
     */
    public void updateImages(){
        images.clear();
        for(InputStream i :Data.friendsImages) {
            Bitmap b = BitmapFactory.decodeStream(i);
            images.add(b);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        final TextView id;
        TextView name, statusName;
        ImageView avatar, status;
        LinearLayout itemLayout;

        public ItemViewHolder(View v) {
            super(v);
            id = v.findViewById(R.id.tvFriendId);
            name = v.findViewById(R.id.tvFriendName);
            statusName = v.findViewById(R.id.tvFriendStatus);
            avatar = v.findViewById(R.id.ivPhoto);
            itemLayout = v.findViewById(R.id.llFriends);
            status = v.findViewById(R.id.ivFriendStatus);
        }

        @Override
        public void onItemSelected() {

            if (Data.isAudioOn)	{Data.mpButton.start();}

            // Start and end both begin at the current row, so picking a row up without moving it
            // makes onItemClear return early.
            taskStartPosition = getLayoutPosition();
            taskEndPosition = getLayoutPosition();

        }

        @Override
        public void onItemClear() {

            // After a swipe delete, the flag is cleared and no move is applied. The delete path
            // has already removed the row from every collection.
            if ( isRecordDeleting ) {
                isRecordDeleting = false;
                return;
            }

            if(taskStartPosition == taskEndPosition){
                return;
            }

            // mItems was already reordered step by step in onItemMove, and list and images move
            // once here. For example, dragging row 0 to row 2 turns [a,b,c] into [b,c] and then
            // into [b,c,a].
            itemMove(taskStartPosition, taskEndPosition);
        }

        public void itemMove(final int start, final int end){
            TreeMap temp = list.get(start);
            list.remove(start);
            list.add(end, temp);

            Bitmap i = images.get(start);
            images.remove(start);
            images.add(end, i);
        }
    }

    @Override
    public void onItemDismiss(int position, int direction) {
        if (Data.isAudioOn)	{Data.mpSwipe.start();}
        String userId = list.get(position).get("id");
        // Only START and END are handled. Any other direction just plays the swipe sound when
        // audio is on.
        if(direction == ItemTouchHelper.START){
            isRecordDeleting = true;
            delete(userId, position);
        }

        if(direction == ItemTouchHelper.END){
            confirmInvite(userId, position);

        }
    }

    @Override
    public void onItemMove(int sourcePosition, int targetPosition) {
        // Runs once for each step of a drag. Removing the id and inserting it again shifts the
        // rows that lie between the two positions.
        final String prev = mItems.remove(sourcePosition);
        // Puts the id at the target index, as notifyItemMoved and itemMove place the row.
        mItems.add(targetPosition, prev);
        notifyItemMoved(sourcePosition, targetPosition);

        // Only the end is updated here, so the final move goes from the original pick-up row to
        // the last target.
        taskEndPosition = targetPosition;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void confirmInvite(String userId, int position){
        SQLExecutor executor = new SQLExecutor();
        // Sends the code "35" with the friend's id. Exceptions from get() are only printed, so the
        // local status below changes to "1" whatever the outcome.
        executor.execute("35", userId);

        try {
            executor.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        // Marks the row confirmed and redraws every row, so onBindViewHolder takes the "1" branch
        // for it.
        list.get(position).put("status", "1");
        notifyDataSetChanged();
    }

    private void delete(String userId, int position){
        deleteConfirmation(userId, position);
    }

    private void deleteTask(String userId, int position){

        SQLExecutor executor = new SQLExecutor();
        executor.execute("34", userId);

        try {
            executor.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        // All three index-aligned collections drop the same position before notifyItemRemoved,
        // which keeps getItemCount in step with list.
        mItems.remove(position);
        list.remove(position);
        images.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * OK runs deleteTask. Cancel calls notifyItemChanged on the swiped row, which binds it again
     * so it returns to view instead of staying swiped away.
     */
    private void deleteConfirmation(final String userId, final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final AlertDialog dialog;
        builder.setMessage(R.string.delete_confirmation)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(Data.isAudioOn){Data.mpButton.start();}
                        deleteTask(userId, position);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(Data.isAudioOn){Data.mpButton.start();}
                        notifyItemChanged(position);
                        dialog.cancel();
                    }
                });
        dialog = builder.create();
        dialog.show();
    }
}

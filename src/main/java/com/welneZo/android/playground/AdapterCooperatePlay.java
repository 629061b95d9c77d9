/*
 * Lists users from the shared Data.cooperateUserList in a RecyclerView, showing each one's name
 * and score on a background tinted by status. The item count is read from that list on every call,
 * so rows follow its current size and order. The adapter and its ItemViewHolder both implement
 * ItemTouchHelperViewHolder with empty callbacks, so selection and clear events change nothing.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class AdapterCooperatePlay extends RecyclerView.Adapter<AdapterCooperatePlay.ItemViewHolder> implements
        ItemTouchHelperViewHolder {

    /**
     * Used for colours and the background drawable during binding; inflation uses the parent's
     * context instead.
     */
    Context context;

    public AdapterCooperatePlay(Context context) {
        this.context = context;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.item_cooperate_play, parent, false);

        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.name.setText(Data.cooperateUserList.get(position).get("name"));
        holder.score.setText(Data.cooperateUserList.get(position).get("score"));

        int buttonColor;

        // Status "1" paints the row green and any other value, or none, paints it red.
        if("1".equals(Data.cooperateUserList.get(position).get("status"))) {
            buttonColor = context.getResources().getColor(R.color.green);
        } else {
            buttonColor = context.getResources().getColor(R.color.red);
        }

        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.button_background_primary);
        // SRC_IN keeps the drawable's shape and alpha but replaces its colours with the chosen
        // green or red.
        drawable.setColorFilter(new PorterDuffColorFilter(buttonColor, PorterDuff.Mode.SRC_IN));
        holder.userLayout.setBackgroundDrawable(drawable);
    }

    @Override
    public int getItemCount() {
        return Data.cooperateUserList.size();
    }

    @Override
    public void onItemSelected() {

    }

    @Override
    public void onItemClear() {

    }
    /**
     * Caches the name, score and container views, found once per inflated item, so binding only
     * has to set text and background.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchHelperViewHolder {

        TextView name;
        TextView score;
        LinearLayout userLayout;

        public ItemViewHolder(View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.tvUserName);
            score = itemView.findViewById(R.id.tvScore);
            userLayout = itemView.findViewById(R.id.llCooperateUser);
        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemClear() {

        }
    }
}

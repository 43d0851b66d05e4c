/*
 * Adapter for a profile statistics list, where each Entry holds a caption string resource, a
 * ready-formatted value, an icon resource, and optionally goal text with progress and goal colour
 * resources. getView binds one entry per row through a holder kept in the row's tag. The
 * constructor copies the given entries, while setArrayList takes the caller's list object itself
 * and refreshes the list.
 */
package com.briratec.app.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;

import java.util.ArrayList;

public class UserStatsArrayAdapter extends BaseAdapter {

    /**
     * Filled by copying in the constructor, then replaced by the caller's own list whenever
     * setArrayList is called.
     */
    private ArrayList<Entry> arrayList = new ArrayList<Entry>();

    public static class Entry {

        private final int nameId;
        private final String value;
        private final int imageId;
        /**
         * A colour id of 0 means no colour, and getView then skips the matching setTextColor call.
         */
        private String activityGoal;
        private int progressColorId;
        private int goalColorId;

        public Entry(int nameId, String value, int imageId) {
            this.nameId = nameId;
            this.value = value;
            this.imageId = imageId;
            // The three-argument form has no goal: activityGoal stays null and both colour ids
            // stay 0.
            this.activityGoal = null;
            this.progressColorId = 0;
            this.goalColorId = 0;
        }

        public Entry(int nameId, String value, int imageId, String activityGoal, int progressColor, int goalColor) {
            this.nameId = nameId;
            this.value = value;
            this.imageId = imageId;
            this.activityGoal = activityGoal;
            this.progressColorId = progressColor;
            this.goalColorId = goalColor;
        }

        public int getNameId() {
            return nameId;
        }

        public String getValue() {
            return value;
        }

        public int getImageId() {
            return imageId;
        }
    }

    public UserStatsArrayAdapter(ArrayList<Entry> arrayList) {
        this.arrayList.addAll(arrayList);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Entry getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Entry entry = getItem(position);
        Holder holder;

        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.user_profile_stats_item, parent, false);
            holder = new Holder();
            holder.name = (TextView) view.findViewById(R.id.captionView);
            holder.value = (TextView) view.findViewById(R.id.quantityView);
            holder.imageView = (ImageView) view.findViewById(R.id.image);
            holder.activityGoal = (TextView) view.findViewById(R.id.goalView);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

        holder.imageView.setImageResource(entry.imageId);
        holder.name.setText(entry.nameId);
        holder.value.setText(entry.value);

        // The goal is always prefixed with a slash, so a goal of "10000" is shown as "/10000"
        // beside the value.
        holder.activityGoal.setText("/" + entry.activityGoal);

        // The goal colour is applied to the caption as well as to the goal text.
        if (entry.goalColorId != 0) {
            holder.name.setTextColor(parent.getContext().getResources().getColor(entry.goalColorId));
        }

        if (entry.progressColorId != 0) {
            holder.value.setTextColor(parent.getContext().getResources().getColor(entry.progressColorId));
        }

        // The goal text is coloured only when the entry has a goal and a non-zero goal colour.
        if (entry.activityGoal != null && entry.goalColorId != 0) {
            holder.activityGoal.setTextColor(parent.getContext().getResources().getColor(entry.goalColorId));
        }

        return view;
    }

    public void setArrayList(ArrayList<Entry> arrayList) {
        this.arrayList = arrayList;
        // notifyDataSetChanged makes the list query getCount and getView again against the new
        // list.
        notifyDataSetChanged();
    }

    private static class Holder {
        TextView name;
        TextView value;
        ImageView imageView;
        TextView activityGoal;
    }
}

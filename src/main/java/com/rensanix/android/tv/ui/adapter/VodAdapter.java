/*
 * Feeds a RecyclerView with VodItem cells built in code: a cover, a one-line title and a smaller
 * remark, stacked vertically. The constructor's size pair sets the cell width and the cover size.
 * Each bound cell passes clicks and long clicks for its own item to the listener.
 */
package com.rensanix.android.tv.ui.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rensanix.android.tv.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ImageUrlHelper;
import unnamed.VodItem;

/**
 * Cover, title and remark of each item, one cell for every layout type; clear and addAll leave the
 * notify to the caller.
 */
public class VodAdapter extends RecyclerView.Adapter<VodAdapter.ViewHolder> {

    /**
     * onLongClick's return value becomes the long-click listener's result, so returning true marks
     * the press as consumed.
     */
    public interface OnClickListener {
        void onItemClick(VodItem item);

        boolean onLongClick(VodItem item);
    }

    private final OnClickListener listener;
    /**
     * Index 0 is the width and index 1 the cover height; for example {150, 200} gives 150 px wide
     * cells with a 150 by 200 cover.
     */
    private final int[] size;
    private final List<VodItem> items = new ArrayList<>();

    public VodAdapter(OnClickListener listener, int layoutType, int[] size) {
        this.listener = listener;
        this.size = size;
    }

    public void clear() {
        items.clear();
    }

    public void addAll(List<VodItem> list) {
        items.addAll(list);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout layout = new LinearLayout(parent.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The cell is exactly as wide as the cover and as tall as its content.
        layout.setLayoutParams(new RecyclerView.LayoutParams(size[0], ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView cover = new ImageView(parent.getContext());
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The dark fill shows while a cover is loading or when there is no image.
        cover.setBackgroundColor(0xFF333333);
        layout.addView(cover, new LinearLayout.LayoutParams(size[0], size[1]));
        TextView title = new TextView(parent.getContext());
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(parent.getContext().getColor(R.color.white));
        layout.addView(title);
        TextView remark = new TextView(parent.getContext());
        remark.setSingleLine();
        remark.setTextSize(11);
        remark.setTextColor(0xFFAAAAAA);
        layout.addView(remark);
        return new ViewHolder(layout, cover, title, remark);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VodItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.remark.setText(item.getRemark());
        Glide.with(holder.cover).load(ImageUrlHelper.resolve(item.getCover())).into(holder.cover);
        // Listeners are set again on every bind, so a recycled view reports its new item rather
        // than the one it showed before.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
        holder.itemView.setOnLongClickListener(v -> listener.onLongClick(item));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView cover;
        final TextView title;
        final TextView remark;

        ViewHolder(View view, ImageView cover, TextView title, TextView remark) {
            super(view);
            this.cover = cover;
            this.title = title;
            this.remark = remark;
        }
    }
}

package com.rensanix.android.tv.ui.custom;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.Dimens;

/** The same space on every side of each item, half of it per neighbour. */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int half;

    public SpaceItemDecoration(int dp) {
        // Integer halving: if the dp value comes to 15 pixels, each side gets 7, so neighbours end
        // up 14 apart.
        this.half = Dimens.dp(dp) / 2;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(half, half, half, half);
    }
}

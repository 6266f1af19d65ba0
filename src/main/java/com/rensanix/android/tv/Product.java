package com.rensanix.android.tv;

import android.content.Context;

import unnamed.DeviceProfile;
import unnamed.Dimens;

/** Columns and cover sizes of the grids for the screen's width. */
public class Product {

    /**
     * Phones always get 3 columns; other layouts get one column per 160dp of width, at least 4.
     * For example, 960dp gives 6.
     */
    public static int getColumn(Context context, int layoutType) {
        int widthDp = context.getResources().getConfiguration().screenWidthDp;
        return layoutType == DeviceProfile.PHONE ? 3 : Math.max(4, widthDp / 160);
    }

    /** {width, height} of a cover, 3:4, with the grid's 8dp padding and spacing taken off. */
    public static int[] getSpec(Context context, int layoutType) {
        int column = getColumn(context, layoutType);
        // Takes off 16dp of outer padding and 8dp per column, then splits the rest evenly. Integer
        // division drops any leftover pixels.
        int width = (context.getResources().getDisplayMetrics().widthPixels - Dimens.dp(16) - column * Dimens.dp(8)) / column;
        return new int[]{width, width * 4 / 3};
    }
}

/*
 * Converts a dp length to pixels: dp times the display density, rounded to the nearest int.
 */
package unnamed;

import com.rensanix.android.tv.App;

public class Dimens {

    public static int dp(int dp) {
        return Math.round(dp * App.get().getResources().getDisplayMetrics().density);
    }
}

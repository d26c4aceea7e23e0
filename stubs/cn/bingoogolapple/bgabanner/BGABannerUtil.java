// Stand-in for BGABanner's utility class (cn.bingoogolapple.bgabanner): dp to pixel conversion.
package cn.bingoogolapple.bgabanner;

import android.content.Context;
import android.util.TypedValue;

public class BGABannerUtil {
    public static int dp2px(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}

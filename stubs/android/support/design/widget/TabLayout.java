/* Stand-in for the design support library's TabLayout (com.android.support:design, not served):
 * a plain horizontal strip with only what MainActivityV3 calls, keeping the values it is given. */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class TabLayout extends HorizontalScrollView {
    private int indicatorHeight;
    private int indicatorColor;
    private int normalColor;
    private int selectedColor;

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectedTabIndicatorHeight(int height) {
        indicatorHeight = height;
    }

    public void setSelectedTabIndicatorColor(int color) {
        indicatorColor = color;
    }

    public void setTabTextColors(int normalColor, int selectedColor) {
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
    }
}

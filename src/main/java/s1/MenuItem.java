/*
 * Plain holder for one grid cell's icon, text and click action, with no behaviour of its own.
 */
package s1;

import android.view.View;

/**
 * One cell of Home's grid menu. A cell made with no text resource (textRes 0) is an empty filler.
 */
public class MenuItem {
    public int imageRes;
    public int textRes;
    public View.OnClickListener listener;
}

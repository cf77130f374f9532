/*
 * Text field with a drop-down list: an arrow drawn at the right end opens a popup ListView under
 * the field, and picking a row copies its text into the field. The constructors set up the
 * ListView and icons, onLayout builds the popup at the field's width, and onTouchEvent opens it
 * when the arrow area is tapped. The arrow points up while the list is closed and down while it is
 * open; the dismiss listener switches it back.
 */
package com.fw.gps.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fw.gps.lhyk.R;

public class DropEditText extends EditText implements AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {

    private ListView listView;
    private PopupWindow popup;
    private Drawable arrowDrawable;
    private int downIconRes;
    private int upIconRes;

    public DropEditText(Context context) {
        this(context, null);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private void initList(Context context) {
        listView = new ListView(context);
        upIconRes = R.drawable.ic_arrow_up_gray_24dp;
        downIconRes = R.drawable.ic_arrow_down_primary_24dp;
        setUpIcon();
        listView.setOnItemClickListener(this);
    }

    /**
     * Replaces only the right drawable and keeps the left, top and bottom ones; bounds must be set
     * because setCompoundDrawables uses them as given.
     */
    private void setUpIcon() {
        arrowDrawable = getResources().getDrawable(upIconRes);
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], arrowDrawable, getCompoundDrawables()[3]);
    }

    private void showPopup() {
        // Drops 5 px below the field; the popup is created in onLayout, so layout must have run
        // first.
        popup.showAsDropDown(this, 0, 5);
        setDownIcon();
    }

    private void setDownIcon() {
        arrowDrawable = getResources().getDrawable(downIconRes);
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], arrowDrawable, getCompoundDrawables()[3]);
    }

    public void dismissPopup() {
        popup.dismiss();
    }

    public void onDismiss() {
        setUpIcon();
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The row's toString() becomes the text; the dismiss then restores the closed icon through
        // onDismiss.
        setText(listView.getAdapter().getItem(position).toString());
        popup.dismiss();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuilt only when size or position changes, so its width always matches the field; it is
        // focusable so it takes touches while open.
        if (changed) {
            popup = new PopupWindow(listView, this.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            popup.setFocusable(true);
            popup.setOnDismissListener(this);
            popup.update();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (getCompoundDrawables()[2] != null) {
                // The total right padding includes the arrow and its drawable padding, so s is
                // where the arrow area starts. With width 300, total right padding 60 and plain
                // padding 12, a tap with x between 252 and 300 opens the list.
                int s = getWidth() - getTotalPaddingRight() + getPaddingRight();
                int e = getWidth();
                if (event.getX() > s && event.getX() < e) {
                    hideKeyboard();
                    showPopup();
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * The popup shows this same ListView, so a new adapter appears the next time the list opens.
     */
    public void setAdapter(BaseAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public DropEditText(Context context, AttributeSet attr) {
        super(context, attr);
        initList(context);
    }

    public DropEditText(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initList(context);
    }
}

/*
 * Shows one tab's selected or unselected look and reports finger releases on it to a
 * FlyMaterialTabListener. The selected flag and the color fields are shared by select, deselect
 * and the touch handler. select paints the text, icon and indicator with selectedColor, and
 * deselect dims them. onTouch calls the listener first and only then selects, so the listener sees
 * the state from before the tap.
 */
package com.syvolin.fly360.materialTabs;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class FlyMaterialTab implements View.OnTouchListener {

    private boolean selected;
    private boolean iconTab;
    private int selectedColor;
    private int iconColor;
    private int textColor;
    private int backgroundColor;
    private int position;
    private float density;

    private View view;
    private ImageView indicatorView;
    private ImageView iconView;
    private TextView textView;
    private Resources resources;

    private FlyMaterialTabListener listener;

    // Also overwrites textColor and iconColor, so a later deselect dims this same color. No view
    // is repainted until the next select or deselect.
    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
        this.textColor = selectedColor;
        this.iconColor = selectedColor;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        view.setBackgroundColor(backgroundColor);
    }

    public void setBackgroundResource(int res) {
        view.setBackgroundResource(res);
    }

    public void setTextColor(int color) {
        this.textColor = color;
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    public void setIconColor(int color) {
        this.iconColor = color;
        if (iconView != null) {
            iconView.setColorFilter(iconColor);
        }
    }

    // Text keeps the RGB of textColor at alpha 153 of 255 (about 60%). The icon is forced white
    // through setIconColor, which also replaces the stored iconColor. onTabUnselected fires on
    // every call, even if the tab was already unselected.
    public void deselect() {

        if (textView != null) {
            textView.setTextColor(Color.argb(153, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        }

        if (iconView != null) {
            this.setIconAlpha(153);
            this.setIconColor(Color.WHITE);
        }

        indicatorView.setBackgroundColor(resources.getColor(android.R.color.transparent));
        selected = false;

        if (listener != null) {
            listener.onTabUnselected(this);
        }
    }

    // Unlike deselect, this never notifies the listener; onTouch does that before calling it.
    public void select() {

        if (textView != null) {
            textView.setTextColor(selectedColor);
        }

        if (iconView != null) {
            this.setIconAlpha(255);
            this.setIconColor(selectedColor);
        }

        indicatorView.setBackgroundColor(selectedColor);
        selected = true;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean onTouch(View touchedView, MotionEvent event) {
        // Returns true for down, cancel and up events, so the tab keeps getting the gesture. Any
        // other action, such as a move, returns false.
        boolean result = true;

        Point point = new Point();
        point.x = (int) event.getX();
        point.y = (int) event.getY();

        // Press and cancel are consumed without further handling
        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_CANCEL) {
            // Calls onTabReselected if the tab was already selected, otherwise onTabSelected.
            // select() runs only in the second case, after the listener.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                view.setBackgroundColor(this.backgroundColor);

                if (listener != null) {
                    if (selected) {
                        listener.onTabReselected(this);
                    } else {
                        listener.onTabSelected(this);
                    }
                }

                if (!selected) {
                    select();
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    public View getView() {
        return view;
    }

    public FlyMaterialTabListener getListener() {
        return listener;
    }

    public int getPosition() {
        return position;
    }

    // On API 16 and later the bitmap alpha is changed. Older versions apply the alpha through a
    // color filter built from iconColor's RGB.
    @SuppressLint("NewApi")
    private void setIconAlpha(int alpha) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            iconView.setImageAlpha(alpha);
        } else {
            iconView.setColorFilter(Color.argb(alpha, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor)));
        }
    }

    // Pixel width of the tight bounding box of the current label, measured with the TextView's own
    // paint.
    private int measureTextWidth() {
        String samepl = textView.getText().toString();

        Rect w = new Rect();
        textView.getPaint().getTextBounds(samepl, 0, samepl.length(), w);
        return w.width();
    }

    private int measureIconWidth() {
        // A fixed 24 dp icon in pixels. For example, density 2.0 gives 48.
        return (int) (24 * density);
    }

    // Used by the host to size tabs when scrolling is on.
    public int getContentWidth() {
        return iconTab ? measureIconWidth() : measureTextWidth();
    }

}

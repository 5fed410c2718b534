/*
 * A horizontal tab strip: a RelativeLayout that holds a HorizontalScrollView around a LinearLayout
 * of FlyMaterialTab views. Colors come from XML attributes or setters and are pushed to every tab
 * in the tabs list. On each size change, layoutTabs detaches and rebuilds all children. Tabs get
 * equal widths, or content-based widths when scrolling is on, and a tablet that scrolls also gets
 * arrow buttons. setSelectedNavigationItem selects one tab, deselects the rest and adds edge
 * shadows when there are two or three tabs. selectedIndex holds the choice so it can be restored
 * after each rebuild.
 */
package com.syvolin.fly360.materialTabs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvolin.fly360.R;

import java.util.LinkedList;
import java.util.List;

@SuppressLint("InflateParams")
public class FlyMaterialTabHost extends RelativeLayout implements View.OnClickListener {
    private boolean tablet;
    private boolean showShadows;
    private boolean scrollEnabled;
    private boolean fixedWidth;
    private int primaryColor;
    private int accentColor;
    private int iconColor;
    private int textColor;

    private HorizontalScrollView scrollView;
    private ImageButton leftArrow;
    private ImageButton rightArrow;
    private LinearLayout tabContainer;

    private List<FlyMaterialTab> tabs;
    private float density;
    private int selectedIndex;

    public FlyMaterialTabHost(Context context) {
        this(context, null);
    }

    public FlyMaterialTabHost(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The scroll view and container are built once here; layoutTabs only re-attaches them.
     */
    public FlyMaterialTabHost(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scrollView = new HorizontalScrollView(context);
        scrollView.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
        scrollView.setHorizontalScrollBarEnabled(false);
        tabContainer = new LinearLayout(context);
        scrollView.addView(tabContainer);

        if (attrs != null) {
            TypedArray arr = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FlyMaterialTabHost, 0, 0);

            try {
                // Attributes are read by index into the styleable array, so these indices must
                // follow the declared attribute order. Without attrs, the colors stay 0 (fully
                // transparent) and showShadows stays false.
                fixedWidth = arr.getBoolean(2, false);
                primaryColor = arr.getColor(4, Color.parseColor("#1a1a1a"));
                accentColor = arr.getColor(0, Color.parseColor("#78be20"));
                iconColor = arr.getColor(3, Color.WHITE);
                textColor = arr.getColor(5, Color.WHITE);
                showShadows = arr.getBoolean(1, true);
            } finally {
                // Recycled in finally so the TypedArray is released even if a read throws.
                arr.recycle();
            }
        } else {
            fixedWidth = false;
        }

        this.isInEditMode();

        // With scrolling off, layoutTabs uses the equal-width branch.
        this.scrollEnabled = false;
        // Picks the padding added to content width: 24 dp on phones, 48 dp on tablets.
        tablet = getResources().getBoolean(R.bool.isTablet);
        density = getResources().getDisplayMetrics().density;
        tabs = new LinkedList<FlyMaterialTab>();
        super.setBackgroundColor(primaryColor);
    }

    public void setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
        // Repaints the host and every existing tab.
        this.setBackgroundColor(this.primaryColor);

        for (FlyMaterialTab tab : tabs) {
            tab.setBackgroundColor(primaryColor);
        }
    }

    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;

        for (FlyMaterialTab tab : tabs) {
            // Only updates each tab's stored colors; they show on the next select or deselect.
            tab.setSelectedColor(accentColor);
        }
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;

        for (FlyMaterialTab tab : tabs) {
            tab.setTextColor(textColor);
        }
    }

    public void setIconColor(int iconColor) {
        this.iconColor = iconColor;

        for (FlyMaterialTab tab : tabs) {
            tab.setIconColor(iconColor);
        }
    }

    /**
     * Throws for a negative position. Each other tab is deselected, which fires its
     * onTabUnselected.
     */
    public void setSelectedNavigationItem(int position) {
        if (position < 0 || position > tabs.size()) {
            throw new RuntimeException("Index overflow");
        }

        for (int i = 0; i < tabs.size(); i++) {
            FlyMaterialTab tab = tabs.get(i);

            if (i == position) {
                tab.select();
                tab.setBackgroundColor(primaryColor);
            } else {
                tabs.get(i).deselect();
                // With two tabs, the unselected one gets a shadow on the side facing the selected
                // tab.
                if (tabs.size() == 2) {
                    if (i < position) {
                        tab.setBackgroundResource(R.drawable.fly_material_tab_left_shadow);
                    } else {
                        tab.setBackgroundResource(R.drawable.fly_material_tab_right_shadow);
                    }
                }
                // With three tabs, only the neighbors of the selected tab get shadows. For
                // example, position 1 gives tab 0 a left shadow and tab 2 a right shadow, and
                // position 0 gives tab 1 a right shadow and resets tab 2 to plain. With four or
                // more tabs, unselected tabs keep whatever background they had.
                if (tabs.size() == 3) {
                    if (i == 0 && position == 1) {
                        tab.setBackgroundResource(R.drawable.fly_material_tab_left_shadow);
                    } else if (i == 0 && position == 2) {
                        tab.setBackgroundColor(primaryColor);
                    }
                    if (i == 1 && position == 0) {
                        tab.setBackgroundResource(R.drawable.fly_material_tab_right_shadow);
                    } else if (i == 1 && position == 2) {
                        tab.setBackgroundResource(R.drawable.fly_material_tab_left_shadow);
                    }
                    if (i == 2 && position == 1) {
                        tab.setBackgroundResource(R.drawable.fly_material_tab_right_shadow);
                    } else if (i == 2 && position == 0) {
                        tab.setBackgroundColor(primaryColor);
                    }
                }
            }
        }

        if (scrollEnabled) {
            scrollToTab(position);
        }
        // Stored last so that layoutTabs can restore the selection after a rebuild.
        selectedIndex = position;
    }

    /**
     * Adds up the widths of all tabs before position. A tab not yet measured (width 0) is
     * estimated the way layoutTabs sizes it. For example, a phone at density 2 with 100 px of
     * content gives 100 + 48 = 148.
     */
    private void scrollToTab(int position) {
        int scrollToX = 0;

        for (int i = 0; i < position; i++) {
            int tabWidth = tabs.get(i).getView().getWidth();
            if (tabWidth == 0) {
                if (!tablet) {
                    tabWidth = (int) (tabs.get(i).getContentWidth() + 24 * density);
                } else {
                    tabWidth = (int) (tabs.get(i).getContentWidth() + 48 * density);
                }
            }
            scrollToX += tabWidth;
        }
        scrollView.smoothScrollTo(scrollToX, 0);
    }

    @Override
    public void removeAllViews() {

        // Clearing tabs makes onSizeChanged skip layout until new tabs exist.
        tabs.clear();

        tabContainer.removeAllViews();
        super.removeAllViews();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Skips layout while unmeasured or empty, which also keeps layoutTabs from dividing by
        // zero.
        if (getWidth() == 0 || tabs.size() == 0) {
            return;
        }

        layoutTabs();
    }

    public void layoutTabs() {
        // Both the host's children and the container's children are cleared, so every call
        // rebuilds from scratch.
        super.removeAllViews();
        tabContainer.removeAllViews();

        if (!scrollEnabled) {

            // Integer division drops the remainder. For example, 1080 px over 7 tabs gives 154 px
            // each and leaves 2 px unused.
            int tabWidth = getWidth() / tabs.size();

            LinearLayout.LayoutParams tabLayoutParams = new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT);

            for (FlyMaterialTab tab : tabs) {
                tabContainer.addView(tab.getView(), tabLayoutParams);
            }
        } else {
            // Phone scrolling puts a 60 dp empty spacer before the first tab and after the last,
            // and each tab is its content plus 24 dp.
            if (!tablet) {
                for (int i = 0; i < tabs.size(); i++) {
                    FlyMaterialTab tab = tabs.get(i);
                    int tabWidth = (int) (tab.getContentWidth() + 24 * density);

                    if (i == 0) {
                        View emptyView = new View(tabContainer.getContext());
                        emptyView.setMinimumWidth((int) (60 * density));
                        tabContainer.addView(emptyView);
                    }

                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT);

                    tabContainer.addView(tab.getView(), lParams);

                    if (i == tabs.size() - 1) {
                        View emptyView = new View(tabContainer.getContext());
                        emptyView.setMinimumWidth((int) (60 * density));
                        tabContainer.addView(emptyView);
                    }
                }

            } else {
                // Tablet
                for (int i = 0; i < tabs.size(); i++) {
                    FlyMaterialTab tab = tabs.get(i);
                    // Tablet tabs get 48 dp of padding and no spacers; arrow buttons are added
                    // below instead.
                    int tabWidth = (int) (tab.getContentWidth() + 48 * density);
                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                    tabContainer.addView(tab.getView(), lParams);
                }
            }
        }

        if (tablet && scrollEnabled) {

            Resources resources = getResources();
            leftArrow = new ImageButton(this.getContext());
            // These ids let the RelativeLayout rules place the scroll view between the arrows, and
            // onClick checks them.
            leftArrow.setId(R.id.left);
            leftArrow.setImageDrawable(resources.getDrawable(R.drawable.left_arrow));
            leftArrow.setBackgroundColor(Color.TRANSPARENT);
            leftArrow.setOnClickListener(this);
            LayoutParams laParams = new LayoutParams((int) (56 * density), (int) (48 * density));
            laParams.addRule(ALIGN_PARENT_LEFT);
            laParams.addRule(ALIGN_PARENT_TOP);
            laParams.addRule(ALIGN_PARENT_BOTTOM);
            this.addView(leftArrow, laParams);

            rightArrow = new ImageButton(this.getContext());
            rightArrow.setId(R.id.right);
            rightArrow.setImageDrawable(resources.getDrawable(R.drawable.right_arrow));
            rightArrow.setBackgroundColor(Color.TRANSPARENT);
            rightArrow.setOnClickListener(this);
            LayoutParams raParams = new LayoutParams((int) (56 * density), (int) (48 * density));
            raParams.addRule(ALIGN_PARENT_RIGHT);
            raParams.addRule(ALIGN_PARENT_TOP);
            raParams.addRule(ALIGN_PARENT_BOTTOM);
            this.addView(rightArrow, raParams);

            LayoutParams svParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            svParams.addRule(LEFT_OF, R.id.right);
            svParams.addRule(RIGHT_OF, R.id.left);
            this.addView(scrollView, svParams);

        } else {
            // With no arrows, the scroll view fills the whole host.
            LayoutParams lParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.addView(scrollView, lParams);
        }

        // Posted so the container re-measures after the current layout pass, once the re-added
        // children are attached.
        tabContainer.post(new Runnable() {
            @Override
            public void run() {
                tabContainer.requestLayout();
            }
        });

        // Repaints the selection on the rebuilt views; this fires onTabUnselected again for the
        // other tabs.
        setSelectedNavigationItem(selectedIndex);

    }

    /**
     * Returns the first tab whose selected flag is set, or null if none is.
     */
    public FlyMaterialTab getCurrentTab() {
        FlyMaterialTab result = null;
        for (FlyMaterialTab tab : tabs) {
            if (tab.isSelected()) {
                result = tab;
                break;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Arrows move the selection by one and do nothing at either end. A tab must already be
        // selected, and the target tab's listener must be set. getPosition is treated as the list
        // index. Unlike a touch, the listener is called after the selection is applied.
        int currentPosition = getCurrentTab().getPosition();
        if (v.getId() == R.id.right && currentPosition < tabs.size() - 1) {
            int nextPosition = currentPosition + 1;
            setSelectedNavigationItem(nextPosition);
            tabs.get(nextPosition).getListener().onTabSelected(tabs.get(nextPosition));
        } else if (v.getId() == R.id.left && currentPosition > 0) {
            int nextPosition = currentPosition - 1;
            setSelectedNavigationItem(nextPosition);
            tabs.get(nextPosition).getListener().onTabSelected(tabs.get(nextPosition));
        }
    }

}

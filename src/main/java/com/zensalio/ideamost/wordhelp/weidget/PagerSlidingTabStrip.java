package com.zensalio.ideamost.wordhelp.weidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * 滑动标签栏
 * One TextView per ViewPager page, titled by the adapter's getPageTitle. The selected tab shows the
 * text colour and an underline in that colour; the others show the hint colour. A thin line in the
 * indicator background colour runs under all tabs when one is set. Tapping a tab selects its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabsContainer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;
    private int currentPosition;
    private boolean shouldExpand;
    private int textSize = 14;
    private int textColor = Color.BLACK;
    private int textHintColor = Color.GRAY;
    private int indicatorBgColor = Color.TRANSPARENT;
    private int indicatorPadding;
    private int leftRightPadding;
    private final int indicatorHeight;
    private final int lineHeight;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        float density = getResources().getDisplayMetrics().density;
        indicatorHeight = (int) (2 * density + 0.5f);
        lineHeight = Math.max((int) (density / 2), 1);
        leftRightPadding = (int) (12 * density + 0.5f);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                updateTabStyles();
                View tab = tabsContainer.getChildAt(position);
                if (tab != null) {
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        currentPosition = pager.getCurrentItem();
        //创建标签
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab);
        }
        updateTabStyles();
    }

    //刷新标签样式
    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setLayoutParams(shouldExpand
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tab.setPadding(leftRightPadding, 0, leftRightPadding, 0);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            tab.setTextColor(i == currentPosition ? textColor : textHintColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        //底部横线
        if (indicatorBgColor != Color.TRANSPARENT) {
            paint.setColor(indicatorBgColor);
            canvas.drawRect(0, height - lineHeight, tabsContainer.getWidth(), height, paint);
        }
        //选中下划线
        TextView tab = (TextView) tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft() + indicatorPadding;
        float right = tab.getRight() - indicatorPadding;
        // A padding wider than the tab would invert the line, so it then spans the title text.
        float textWidth = tab.getPaint().measureText(tab.getText().toString());
        if (right - left < textWidth) {
            left = tab.getLeft() + (tab.getWidth() - textWidth) / 2;
            right = left + textWidth;
        }
        paint.setColor(textColor);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);
    }

    public void setTextSize(int textSizeSp) {
        this.textSize = textSizeSp;
        updateTabStyles();
    }

    public void setTextColorResource(int colorRes) {
        this.textColor = ContextCompat.getColor(getContext(), colorRes);
        updateTabStyles();
    }

    public void setTextHintColorResource(int colorRes) {
        this.textHintColor = ContextCompat.getColor(getContext(), colorRes);
        updateTabStyles();
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        updateTabStyles();
    }

    public void setIndicatorbgResource(int colorRes) {
        this.indicatorBgColor = ContextCompat.getColor(getContext(), colorRes);
        invalidate();
    }

    public void setIndicatorPadding(int indicatorPaddingPx) {
        this.indicatorPadding = indicatorPaddingPx;
        invalidate();
    }

    public void setLeftRightPadding(int paddingPx) {
        this.leftRightPadding = paddingPx;
        updateTabStyles();
    }
}

// Stand-in for DecentBanner (it.chengdazhi.decentbanner.DecentBanner): a banner that pages
// through the given views, highlights the title of the current one in a row of titles and moves
// on by itself every `interval` seconds.
package it.chengdazhi.decentbanner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class DecentBanner extends RelativeLayout {

    private final ViewPager viewPager;
    private final LinearLayout titleBar;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<View> views = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private long intervalMillis;
    private boolean started;

    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            int count = views.size();
            if (count > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
            }
            schedule();
        }
    };

    public DecentBanner(Context context) {
        this(context, null);
    }

    public DecentBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setId(View.generateViewId());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        titleBar = new LinearLayout(context);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER);
        titleBar.setBackgroundColor(0x33000000);
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        barParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(titleBar, barParams);

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                highlight(position);
            }
        });
    }

    /**
     * Shows views one page each; titles.get(position % titles.size()) is highlighted for the page
     * at position. interval is in seconds. animationDuration (ms) is accepted; pages slide with
     * ViewPager's own smooth scroll.
     */
    public void start(List<View> views, List<String> titles, int interval, int animationDuration) {
        handler.removeCallbacks(advance);
        this.views.clear();
        this.views.addAll(views);
        this.titles.clear();
        this.titles.addAll(titles);
        intervalMillis = interval * 1000L;
        started = true;

        titleBar.removeAllViews();
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6,
                getResources().getDisplayMetrics());
        for (String title : this.titles) {
            TextView text = new TextView(getContext());
            text.setText(title);
            text.setGravity(Gravity.CENTER);
            text.setPadding(padding, padding, padding, padding);
            titleBar.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        titleBar.setVisibility(this.titles.isEmpty() ? GONE : VISIBLE);

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return DecentBanner.this.views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = DecentBanner.this.views.get(position);
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.setCurrentItem(0, false);
        highlight(0);
        schedule();
    }

    private void highlight(int position) {
        int size = titles.size();
        for (int i = 0; i < titleBar.getChildCount(); i++) {
            TextView text = (TextView) titleBar.getChildAt(i);
            boolean current = size > 0 && i == position % size;
            text.setSelected(current);
            text.setTextColor(current ? Color.WHITE : 0x99FFFFFF);
            text.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void schedule() {
        handler.removeCallbacks(advance);
        if (started && intervalMillis > 0 && views.size() > 1 && isAttachedToWindow()) {
            handler.postDelayed(advance, intervalMillis);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(advance);
        super.onDetachedFromWindow();
    }
}

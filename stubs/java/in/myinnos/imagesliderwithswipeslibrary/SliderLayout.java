// Stand-in for ImageSliderWithSwipes (in.myinnos.imagesliderwithswipeslibrary), written for this project from its callers.
// A ViewPager of slides with a row of dots, moving to the next slide every duration ms until
// stopAutoCycle().
package in.myinnos.imagesliderwithswipeslibrary;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import in.myinnos.imagesliderwithswipeslibrary.Animations.BaseAnimationInterface;
import in.myinnos.imagesliderwithswipeslibrary.SliderTypes.BaseSliderView;

import java.util.ArrayList;
import java.util.List;

public class SliderLayout extends FrameLayout {

    /**
     * Only Default and Stack exist in this stub, and Stack is drawn by one plain translation; the
     * library's Transformer enum offers many more page transformers, such as Accordion, CubeIn,
     * Fade and ZoomOut.
     */
    public enum Transformer { Default, Stack }

    /**
     * Only two indicator positions exist in this stub; the library's PresetIndicators also offers
     * Right_Bottom, Left_Bottom, Right_Top and Left_Top.
     */
    public enum PresetIndicators { Center_Bottom, Center_Top }

    private final List<BaseSliderView> sliders = new ArrayList<>();
    private final SparseArray<View> pages = new SparseArray<>();
    private final ViewPager pager;
    private final LinearLayout indicator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BaseAnimationInterface customAnimation;
    private long duration = 4000;
    private boolean cycling = true;
    private int current;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (cycling && sliders.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % sliders.size(), true);
            }
            scheduleNext();
        }
    };

    public SliderLayout(Context context) {
        this(context, null);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        pager.setAdapter(new SlidesAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (customAnimation != null) {
                    View leaving = pages.get(current);
                    View coming = pages.get(position);
                    if (leaving != null) {
                        customAnimation.onCurrentItemDisappear(leaving);
                    }
                    if (coming != null) {
                        customAnimation.onNextItemAppear(coming);
                    }
                }
                current = position;
                updateIndicator();
            }
        });
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        indicator = new LinearLayout(context);
        indicator.setOrientation(LinearLayout.HORIZONTAL);
        int padding = dp(8);
        indicator.setPadding(padding, padding, padding, padding);
        addView(indicator, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
    }

    public void addSlider(BaseSliderView slider) {
        sliders.add(slider);
        pager.getAdapter().notifyDataSetChanged();
        updateIndicator();
    }

    public void setPresetTransformer(Transformer transformer) {
        if (transformer == Transformer.Stack) {
            pager.setPageTransformer(true, (page, position) ->
                    page.setTranslationX(position < 0 ? 0f : -page.getWidth() * position));
        } else {
            pager.setPageTransformer(false, null);
        }
    }

    public void setPresetTransformer(String name) {
        for (Transformer transformer : Transformer.values()) {
            if (transformer.name().equalsIgnoreCase(name)) {
                setPresetTransformer(transformer);
            }
        }
    }

    public void setPresetIndicator(PresetIndicators preset) {
        LayoutParams lp = (LayoutParams) indicator.getLayoutParams();
        lp.gravity = Gravity.CENTER_HORIZONTAL
                | (preset == PresetIndicators.Center_Top ? Gravity.TOP : Gravity.BOTTOM);
        indicator.setLayoutParams(lp);
    }

    public void setCustomAnimation(BaseAnimationInterface animation) {
        customAnimation = animation;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        scheduleNext();
    }

    public void stopAutoCycle() {
        cycling = false;
        handler.removeCallbacks(next);
    }

    private void scheduleNext() {
        handler.removeCallbacks(next);
        if (cycling && isAttachedToWindow()) {
            handler.postDelayed(next, duration);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNext();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }

    private void updateIndicator() {
        indicator.removeAllViews();
        if (sliders.size() < 2) {
            return;
        }
        int size = dp(8);
        for (int i = 0; i < sliders.size(); i++) {
            View dot = new View(getContext());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(i == current ? Color.WHITE : 0x88FFFFFF);
            dot.setBackground(circle);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            indicator.addView(dot, lp);
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private class SlidesAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return sliders.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = sliders.get(position).getView();
            container.addView(page);
            pages.put(position, page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            pages.remove(position);
        }
    }
}

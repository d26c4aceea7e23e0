// Stand-in for the BGABanner view (cn.bingoogolapple.bgabanner): a layout hosting a ViewPager whose
// pages are drawables or views inflated per model and filled by an Adapter; optional guide enter/skip
// views (enter shown on the last page, skip on the others). Pages advance every few seconds, up to the
// last page, unless setAutoPlayAble(false) or the banner is a guide (enter/skip set), which the user
// pages. No custom XML attributes.
package cn.bingoogolapple.bgabanner;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BGABanner extends RelativeLayout {
    public interface Adapter<V extends View, M> {
        void fillBannerItem(BGABanner banner, V itemView, M model, int position);
    }

    public interface GuideDelegate {
        void onClickEnterOrSkip();
    }

    private static final long AUTO_PLAY_INTERVAL = 3000;

    private final ViewPager pager;
    private final List<View> views = new ArrayList<>();
    private List<?> models = Collections.emptyList();
    private Adapter adapter;
    private boolean autoPlayAble = true;
    private View enterView;
    private View skipView;
    private final Runnable autoPlay = new Runnable() {
        @Override
        public void run() {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
            scheduleAutoPlay();
        }
    };

    public BGABanner(Context context) {
        this(context, null);
    }

    public BGABanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View v = views.get(position);
                container.addView(v);
                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(Object object) {
                // Pages are rebuilt by setData, so every old page is dropped.
                return POSITION_NONE;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showEnterOrSkip();
            }
        });
    }

    /** One ImageView page per drawable, decoded no smaller than the size's min width and height. */
    public void setData(BGALocalImageSize size, ImageView.ScaleType scaleType, int... drawableRes) {
        List<Integer> ids = new ArrayList<>();
        List<View> pages = new ArrayList<>();
        for (int res : drawableRes) {
            ImageView iv = new ImageView(getContext());
            iv.setScaleType(scaleType);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), res, o);
            if (o.outWidth > 0 && o.outHeight > 0) {
                o.inSampleSize = 1;
                while (o.outWidth / (o.inSampleSize * 2) >= size.minWidth
                        && o.outHeight / (o.inSampleSize * 2) >= size.minHeight) o.inSampleSize *= 2;
                o.inJustDecodeBounds = false;
                iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), res, o));
            } else {
                iv.setImageResource(res); // not a bitmap (e.g. a shape)
            }
            ids.add(res);
            pages.add(iv);
        }
        show(pages, ids);
    }

    /** One page inflated from layoutRes per model, filled by the adapter. Tips (captions) are not shown. */
    public void setData(int layoutRes, List<?> models, List<String> tips) {
        List<?> list = models == null ? Collections.emptyList() : models;
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            pages.add(LayoutInflater.from(getContext()).inflate(layoutRes, pager, false));
        }
        show(pages, list);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        fill();
    }

    public void setAutoPlayAble(boolean autoPlayAble) {
        this.autoPlayAble = autoPlayAble;
        scheduleAutoPlay();
    }

    /** The two views are looked up in the banner's window content; either one calls the delegate. */
    public void setEnterSkipViewIdAndDelegate(int enterId, int skipId, final GuideDelegate delegate) {
        enterView = getRootView().findViewById(enterId);
        skipView = getRootView().findViewById(skipId);
        OnClickListener click = v -> delegate.onClickEnterOrSkip();
        enterView.setOnClickListener(click);
        skipView.setOnClickListener(click);
        showEnterOrSkip();
        scheduleAutoPlay();
    }

    private void show(List<View> pages, List<?> models) {
        views.clear();
        views.addAll(pages);
        this.models = models;
        fill();
        pager.getAdapter().notifyDataSetChanged();
        pager.setCurrentItem(0, false);
        showEnterOrSkip();
        scheduleAutoPlay();
    }

    @SuppressWarnings("unchecked")
    private void fill() {
        if (adapter == null) return;
        for (int i = 0; i < views.size(); i++) adapter.fillBannerItem(this, views.get(i), models.get(i), i);
    }

    private void showEnterOrSkip() {
        if (enterView == null) return;
        boolean last = pager.getCurrentItem() == views.size() - 1;
        enterView.setVisibility(last ? VISIBLE : GONE);
        skipView.setVisibility(last ? GONE : VISIBLE);
    }

    private void scheduleAutoPlay() {
        removeCallbacks(autoPlay);
        // Autoplay stops at the last page in this stub, unlike the library's banner, which by
        // default keeps cycling back to the first page.
        if (autoPlayAble && enterView == null && isAttachedToWindow()
                && pager.getCurrentItem() < views.size() - 1) {
            postDelayed(autoPlay, AUTO_PLAY_INTERVAL);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoPlay);
        super.onDetachedFromWindow();
    }
}

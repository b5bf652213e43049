/*
 * Shows each background through an ImageSwitcher whose two image views come from the factory;
 * show() puts the bitmap on the hidden view and slides it in while the visible one slides out.
 * Backgrounds are looked up by the address the adapter gives for a page: straight from the cache,
 * after an asynchronous load, or loaded ahead without being shown. A flag can reverse which child
 * is drawn on top.
 */
package za.co.solrovel.ofm.listenlive;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

/**
 * The presenter's picture behind the now-playing pager. A new background slides in from the side
 * the pager moved to; backgrounds are loaded through BitmapWorkerTask into BackgroundBitmapCache.
 */
public class ECBackgroundSwitcherView extends ImageSwitcher {

    public enum AnimationDirection {
        LEFT,
        RIGHT
    }

    private static final int DURATION = 500;

    private ImageView.ScaleType nextImageScale = ImageView.ScaleType.CENTER_CROP;
    private boolean reverseDrawOrder;

    public ECBackgroundSwitcherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this the framework never asks getChildDrawingOrder, so setReverseDrawOrder would
        // have no effect.
        setChildrenDrawingOrderEnabled(true);
        setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView view = new ImageView(getContext());
                view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                return view;
            }
        });
    }

    public void setNextImageScale(ImageView.ScaleType scaleType) {
        // Read only in show(), so it applies from the next background on.
        nextImageScale = scaleType;
    }

    public void setReverseDrawOrder(boolean reverseDrawOrder) {
        this.reverseDrawOrder = reverseDrawOrder;
        invalidate();
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // With two children, a reversed order draws child 1 first and child 0 last, putting child
        // 0 on top.
        return reverseDrawOrder ? childCount - 1 - i : i;
    }

    /** Shows the background of the page, which must be in the cache already. */
    public void updateCurrentBackground(PagerAdapterNowPlaying adapter, int position, AnimationDirection direction) {
        // On a cache miss the lookup gives null, and that null goes to the next view's image.
        show(BackgroundBitmapCache.getInstance().getBitmapFromBgMemCache(adapter.getBackground(position)), direction);
    }

    /** Shows the background of the page once it has been loaded. */
    public void updateCurrentBackgroundAsync(PagerAdapterNowPlaying adapter, int position, final AnimationDirection direction) {
        String url = adapter.getBackground(position);
        new BitmapWorkerTask(getContext(), url) {
            @Override
            protected void onPostExecute(Bitmap bitmap) {
                show(bitmap, direction);
            }
        }.execute(url);
    }

    /** Loads the background of the page into the cache, ready for when it is shown. */
    public void cacheBackgroundAtPosition(PagerAdapterNowPlaying adapter, int position) {
        String url = adapter.getBackground(position);
        // Null addresses and ones already cached start no load; the cache is checked only when
        // this call is made.
        if (url != null && BackgroundBitmapCache.getInstance().getBitmapFromBgMemCache(url) == null) {
            new BitmapWorkerTask(getContext(), url).execute(url);
        }
    }

    private void show(Bitmap bitmap, AnimationDirection direction) {
        // RIGHT brings the new image in from one parent width to the left (-1) while the old one
        // leaves to the right (+1); LEFT is the mirror, in from +1 and out to -1.
        float from = direction == AnimationDirection.RIGHT ? -1f : 1f;
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, from, Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -from,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        in.setDuration(DURATION);
        out.setDuration(DURATION);
        setInAnimation(in);
        setOutAnimation(out);
        ImageView next = (ImageView) getNextView();
        next.setScaleType(nextImageScale);
        next.setImageBitmap(bitmap);
        showNext();
    }
}

/*
 * Image view that shows a picture for a URL from ImageManager's memory cache. On a cache miss it
 * shows the default image and asks ImageManager to load the picture, receiving the result through
 * onLoad. Both setters first remove this view as an ImageManager listener before binding the new
 * URL. A loaded image fades in from half to full opacity over 200 ms, and a failed load shows the
 * default image.
 */
package com.caldevex.market.client.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.caldevex.market.client.icon.ImageFetcher;
import com.caldevex.market.client.icon.ImageManager;

public class MyImageView extends ImageView implements ImageManager.OnLoadImageListener {

	AlphaAnimation mAnimation;

	public MyImageView(Context context) {
		super(context);
		initView();
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		mAnimation = new AlphaAnimation(0.5f, 1.0f);
		mAnimation.setDuration(200);
	}

	public void setSnapShotUrl(String url, boolean cached) {

		ImageManager.getInstance().removeListener(this);

		final Drawable drawable = ImageManager.getInstance().memCache().load(url);
		if (drawable != null) {
			setImageDrawable(drawable);
		} else {
			setImageDrawable(ImageManager.getInstance().memCache().getDefaultDrawable());
			// Snapshots are always requested, unlike icons, which setImageUrl skips while busy.
			ImageManager.getInstance().loadImage(url, this, cached, ImageFetcher.Fetcher.TYPE_SNAPSHOT);
		}
	}

	public void setImageUrl(String url, boolean cached, boolean busy) {

		// 先删除
		ImageManager.getInstance().removeListener(this);

		final Drawable drawable = ImageManager.getInstance().memCache().load(url);
		if (drawable != null) {
			setImageDrawable(drawable);
		} else {
			setImageDrawable(ImageManager.getInstance().memCache().getDefaultDrawable());
			// While busy, only a cache hit shows the real icon. Otherwise the default stays until
			// the view is bound again while not busy.
			if (!busy) {
				ImageManager.getInstance().loadImage(url, this, cached, ImageFetcher.Fetcher.TYPE_ICON);
			}
		}
	}

	@Override
	public void onLoad(final Drawable image) {
		// 显示图片
		Handler handler = new Handler(getContext().getMainLooper());
		// The result is applied on the main looper, so onLoad may be called from any thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (image != null) {
					startAnimation(mAnimation);
					setImageDrawable(image);
				} else {
					setImageDrawable(ImageManager.getInstance().memCache().getDefaultDrawable());
				}
			}
		});
	}
}

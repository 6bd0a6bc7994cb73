package com.dallevan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws the part of a bitmap that a ZoomState selects, and redraws whenever the state changes.
 */
public class ImageZoomView extends View implements Observer {
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap mBitmap;
	private ZoomState mState;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		if (mState != null)
			mState.deleteObserver(this);
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	public void update(Observable observable, Object data) {
		invalidate();
	}

	/**
	 * Zoom 1 scales the picture to fit the view; the pan point of the picture is drawn at the
	 * view's centre.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mState == null)
			return;
		int w = mBitmap.getWidth();
		int h = mBitmap.getHeight();
		float scale = Math.min((float) getWidth() / w, (float) getHeight() / h) * mState.getZoom();
		canvas.save();
		canvas.translate(getWidth() / 2f, getHeight() / 2f);
		canvas.scale(scale, scale);
		canvas.translate(-mState.getPanX() * w, -mState.getPanY() * h);
		canvas.drawBitmap(mBitmap, 0, 0, mPaint);
		canvas.restore();
	}
}

/*
 * Full-screen image viewer that shows a Bitmap passed as the IMG extra in an ImageZoomView driven
 * by a shared ZoomState. Every touch on the view goes through the gesture detector first. A double
 * tap toggles between a centred zoom one step larger and the reset state. A single confirmed tap
 * closes the viewer. A drag pans the image, but only while zoomed. Each ZoomState change is
 * followed by notifyObservers so the view redraws.
 */
package com.dallevan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;

public class ImageZoomActivity extends Activity {	
	private ZoomState mZoomState;
	private ImageZoomView mZoomView;
	private GestureDetector mGestureDetector;
	/**
	 * Last touch position in pixels, updated on every move so each pan step uses only the distance
	 * since the previous event.
	 */
	private float mX, mY;	
	private SimpleZoomListener mZoomListener;	
	private Bitmap mBitmap;
	/**
	 * True while the image is zoomed in after a double tap; the next double tap resets the zoom
	 * and clears it.
	 */
	private boolean ZOOM_OUT_STATE=false;	
	
	int CELL_WIDH=100;
	int CELL_HIGHT=100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The detector and the touch listener are separate LearnGestureListener instances; they
		// share state only through the activity's fields.
		mGestureDetector=new GestureDetector(this,new LearnGestureListener());	
		setContentView(R.layout.zoomview);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		CELL_WIDH=display.getWidth();
		CELL_HIGHT=display.getHeight();
		
		//Getting the UI View
		mZoomView=(ImageZoomView)findViewById(R.id.zoomview);
		mZoomState=new ZoomState();
		
		mZoomView.setZoomState(mZoomState);
		mZoomView.setOnTouchListener(new LearnGestureListener());
		
		//Image from Previous View
		Intent myIntent = getIntent(); 
		mBitmap=myIntent.getParcelableExtra("IMG");
		
		// reset
		resetZoomState();		
		
		//Sending the Image to the view
		mZoomView.setImage(mBitmap);		
	}	
	
	/**
	 * Centres the pan and resets the zoom to 1.
	 */
	private void resetZoomState() {
		mZoomState.setPanX(0.5f);
		mZoomState.setPanY(0.5f);
		mZoomState.setZoom(1f);
		mZoomState.notifyObservers();
	}
	
	class LearnGestureListener extends GestureDetector.SimpleOnGestureListener implements OnTouchListener {
		public boolean onDoubleTap(MotionEvent ev) {
			if (!ZOOM_OUT_STATE) {
				mZoomState.setPanX(0.5f);
				mZoomState.setPanY(0.5f);

				// Zoom grows by one from the reset value of 1, so alternating double taps move it
				// between 1 and 2.
				float z = (mZoomState.getZoom() + 1);
				mZoomState.setZoom(z);
				mZoomState.notifyObservers();
			}
			if (ZOOM_OUT_STATE) {			
				resetZoomState();
			}
			if (ZOOM_OUT_STATE)
				ZOOM_OUT_STATE = false;
			else
				ZOOM_OUT_STATE = true;

			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {			
			// This callback fires only once the double-tap timeout passes with no second tap, so a
			// double tap does not close the viewer.
			finish();
			return super.onSingleTapConfirmed(e);
		}
	
		@Override
		public void onLongPress(MotionEvent ev) {
			Log.d("onLongPress", ev.toString());
		}
	
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {			
			return true;
		}
		/**********	On Touch *********/
		@Override
		public boolean onTouch(View v, MotionEvent event) {			
			// Each event goes to the detector first; when the detector reports the event handled,
			// such as the second tap of a double tap, no panning is applied.
			boolean result=mGestureDetector.onTouchEvent(event);
			if (!result) {
				if(ZOOM_OUT_STATE) {
				int action = event.getAction();
				float x = event.getX();
				float y = event.getY();
				switch (action) {
					case MotionEvent.ACTION_DOWN:
						mX = x;
						mY = y;
						break;
					
					case MotionEvent.ACTION_MOVE:
						// Deltas are fractions of the view size and the pan moves against the
						// finger: in a 400 px wide view, a 40 px drag to the right gives dx 0.1,
						// so panX goes from 0.5 to 0.4.
						float dx = (x - mX) / v.getWidth();
						float dy = (y - mY) / v.getHeight();
						float panX = mZoomState.getPanX() - dx;
						float panY = mZoomState.getPanY() - dy;
						// Each axis changes only when its new value lies strictly between 0.25 and
						// 0.75; otherwise that axis keeps its old pan.
						if (panX > 0.25 && panX < 0.75)
							mZoomState.setPanX(panX);
						if (panY > 0.25 && panY < 0.75)
							mZoomState.setPanY(panY);	
						mZoomState.notifyObservers();					
						mX = x;
						mY = y;
						break;
					}
				}
			}	
			// Always returns true so the view keeps delivering the rest of the gesture.
			return true;
		}
	};
}

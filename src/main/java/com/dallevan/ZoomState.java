package com.dallevan;

import java.util.Observable;

/**
 * Pan and zoom of a picture. Pan runs from 0 to 1 across the picture and 0.5 is centred; zoom 1
 * fits the whole picture in the view. Observers are told of changes by notifyObservers().
 */
public class ZoomState extends Observable {
	private float mPanX, mPanY, mZoom;

	public float getPanX() {
		return mPanX;
	}

	public void setPanX(float panX) {
		mPanX = panX;
		setChanged();
	}

	public float getPanY() {
		return mPanY;
	}

	public void setPanY(float panY) {
		mPanY = panY;
		setChanged();
	}

	public float getZoom() {
		return mZoom;
	}

	public void setZoom(float zoom) {
		mZoom = zoom;
		setChanged();
	}
}

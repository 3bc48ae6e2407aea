/*
 * Stand-in for the PhotoView library's view (com.github.chrisbanes.photoview), which no registry
 * reached here serves. It is a plain ImageView that the layout inflates; the pictures that the app
 * sets on it show as in any ImageView, without PhotoView's zoom gestures.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {

	/**
	 * Only the layout constructor exists, and it calls ImageView directly. The library's view also
	 * switches to matrix scaling for its zoom attacher.
	 */
	public PhotoView(Context context, AttributeSet attr) {
		super(context, attr);
	}

}

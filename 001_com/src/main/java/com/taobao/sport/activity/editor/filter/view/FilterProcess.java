/*
 * Filters a bitmap supplied through setBitmap by handing it to an ImageFilterHelper and returning
 * the image that helper produces for a given filter index. It returns null when no bitmap has been
 * set, and the unfiltered bitmap if filtering throws.
 */
package com.taobao.sport.activity.editor.filter.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.taobao.sport.activity.editor.filter.helper.ImageFilterHelper;

public class FilterProcess {

	private Context mContext;
	private Bitmap mImageBitmap;
	private ImageFilterHelper mImageFilterHelper;
	
	public FilterProcess(Context context) {
		this.mContext = context;
	}
	
	public void setBitmap(Bitmap bitmap) {
		mImageBitmap = bitmap;
	}
	private int getFilterIndexByIndex(int index){
		if(index >8 || index < 0){
			return 0;
		}
		
		int[] mImageFilterArrays = {
				0,
				6,
				1,
				7,
				2,
				3,
				4,
				5,
				8,
		};
		return mImageFilterArrays[index];
	}
	
	public Bitmap getProcessedBitmap(int currentFilterIndex ) {
		
		if (mImageBitmap == null) {
			return null;
		}
		
		// A new helper is built and initialized before setImage on every call, so no filter state
		// carries over from an earlier call.
		mImageFilterHelper = new ImageFilterHelper();
		if (mImageFilterHelper == null) {
			return mImageBitmap;
		}

		mImageFilterHelper.initialize();
		mImageFilterHelper.setImage(mImageBitmap);
		
		// Catching Throwable also covers errors such as OutOfMemoryError.
		try {
			return mImageFilterHelper.getImage(currentFilterIndex);
		} catch (Throwable tr) {
			// fall back to the unfiltered image
			return mImageBitmap;
		}
	}
}

package com.elnevex.snap.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.widget.Toast;

import com.elnevex.snap.R;
import com.elnevex.snap.draw.DrawView;
import com.elnevex.snap.draw.EditMode;

public class Crop {
	
	public static boolean doCrop(DrawView dv, int startX, int startY, RectF maskRect, Context context){
		//Instantiate bitmap, canvas for the next draw state
		long memFree = Runtime.getRuntime().maxMemory() - 
				(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
		
		boolean processedSuccessful = true;
		// the mask is in zoomed screen coordinates; divide by the zoom scale to get bitmap coordinates
		float scale = dv.getDvZoomHandler().getZoNewScale();
		// Mask size in bitmap pixels. For example, a 600 px wide mask at zoom 2 gives 300. A width
		// or height that rounds down to 0 returns false with nothing changed.
		int zoomWidth = (int) (maskRect.width() / scale);
		int zoomHeight = (int) (maskRect.height() / scale);
		
		
		if (zoomWidth > 0 && zoomHeight > 0) {
			int offsX = (int)dv.getDvZoomHandler().getZoOffsetX();
			int offsY = (int)dv.getDvZoomHandler().getZoOffsetY();
			
			
			// Check memory
			long bitmapSizeInKB = (long) ( (maskRect.width()/scale)*(maskRect.height()/scale) *4 ) / 1024;
			memFree = memFree / 1024; 
			// Requires four times the bitmap size to be free, leaving headroom for the old bitmap
			// and the canvases.
			if (memFree > bitmapSizeInKB * 4){
				Bitmap newBitmap = Bitmap
						.createBitmap((int) (maskRect.width()/scale), (int) (maskRect.height()/scale),
								Bitmap.Config.ARGB_8888);
				
				// In mode 20 the new background is transparent and the view is then centered. In
				// all other modes it is white.
				if(dv.EDIT_MODE == EditMode.CROPPING){
					newBitmap.eraseColor(Color.TRANSPARENT);
				}
				else{
					newBitmap.eraseColor(Color.WHITE);
				}
				//Instantiate all parts of this bitmap action
				Canvas tempCanvas = new Canvas(newBitmap);
				
				
				//offset the object that is to be painted!
				if(!dv.getDvBitmap().isRecycled()){
					// The old bitmap is shifted so the mask's top-left corner lands at 0,0,
					// converting screen offsets to bitmap units by dividing by scale.
					tempCanvas.drawBitmap(dv.getDvBitmap(), (-startX + offsX)/scale ,(-startY + offsY)/scale, dv.getCanvasPaint());
				} 
				
				
				dv.setDvBitmap(newBitmap);
				Canvas newCanvas = new Canvas(dv.getDvBitmap());
				
				
				if(dv.EDIT_MODE == EditMode.CROPPING){
					dv.setEditMode(EditMode.ZOOMING, false);
					dv.getDvZoomHandler().centerPic(dv.getDvDisplay().widthPixels, dv.getDvDisplay().heightPixels, dv.getDvBitmap());
				}
				
				
				//Push new canvas to canvas objects
				dv.setDvCanvas(newCanvas);
				dv.getDvTool().setCanvas(newCanvas);
			
				dv.postInvalidate();
				processedSuccessful = true;
			}

			else{
				Toast.makeText(context, R.string.this_is_too_big_the_quality_was_reduced, Toast.LENGTH_LONG).show();
				float factor;

				// Fallback when memory is short: the output is fitted to the display along the
				// mask's longer side, so quality is lower than the zoomed picture.
				if (maskRect.width() > maskRect.height())
					factor = dv.getDvDisplay().widthPixels / maskRect.width();
				else
					factor = dv.getDvDisplay().heightPixels / maskRect.height();
				
				Bitmap newBitmap = Bitmap
						.createBitmap((int) (maskRect.width() * factor),
								(int) (maskRect.height() * factor),
								Bitmap.Config.ARGB_8888);
				newBitmap.eraseColor(Color.WHITE);
				
				Canvas tempCanvas = new Canvas(newBitmap);
				Bitmap oldBitmap = dv.getDvBitmap();
				// The canvas scales the source by the zoom and by factor, so the screen-space mask
				// offsets are converted to bitmap units, with no enlarged copy of the picture.
				tempCanvas.scale(scale * factor, scale * factor);

				tempCanvas.drawBitmap(oldBitmap, (-startX + offsX) / scale , (-startY + offsY) / scale, dv.getCanvasPaint());			
				dv.setDvBitmap(newBitmap);
				
				Canvas newCanvas = new Canvas(dv.getDvBitmap());
				
				dv.setEditMode(EditMode.ZOOMING, false);
				dv.getDvZoomHandler().scaleToDisplaySize(dv.getDvDisplay(), newBitmap);
				
				//Push new canvas to canvas objects
				dv.setDvCanvas(newCanvas);
				dv.getDvTool().setCanvas(newCanvas);
			
				dv.postInvalidate();
				
				processedSuccessful = true;
				
			}
		}
		else
			processedSuccessful = false;
		
		return processedSuccessful;
		
	}
	

}

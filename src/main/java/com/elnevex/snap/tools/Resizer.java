package com.elnevex.snap.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.elnevex.snap.R;
import com.elnevex.snap.draw.DrawView;

/**
 * Can be used as an easy interface, to add resizer functionality to the app
 *
 */
public class Resizer {

	/** Paint used for drawing the size information / percentage */
	public static Paint sizePaint = new Paint();

	/** 
	 * Takes a handed over resize spinner to add an onItemSelectedListener to it
	 * @param spinner spinner to set up
	 * @param context context to be used for accessing the resource values
	 * @param reDrawView draw view to be used for the zooming functions
	 * 
	 */
	public static Spinner setUpSizeSpinner(Spinner spinner, Context context, final DrawView reDrawView) {
		ArrayAdapter<CharSequence> dataAdapterType = ArrayAdapter
				.createFromResource(context,R.array.resize_sizes, R.layout.spinner_resize);

		dataAdapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapterType);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {

				// The longer side of display and of bitmap are compared so each option fits the
				// picture by its longest edge whatever the orientation.
				int displayHeight = reDrawView.getDvDisplay().heightPixels;
				int displayWidth = reDrawView.getDvDisplay().widthPixels;
				int picHeight = reDrawView.getDvBitmap().getHeight();
				int picWidth = reDrawView.getDvBitmap().getWidth();
				int displayBigger = 0;
				int picBigger = 0;
				float scale;
				float displayRatio;

				if (displayHeight > displayWidth) {
					displayBigger = displayHeight;
				} else {
					displayBigger = displayWidth;
				}


				if (picHeight > picWidth) {
					picBigger = picHeight;
				} else {
					picBigger = picWidth;
				}

				switch (position) {

				// Initial call
				case 0:
					reDrawView.postInvalidate();
					break;

				case 1:
					// Option 1 resets to original size, a scale of 1, then centres the bitmap on
					// the display.
					reDrawView.getDvZoomHandler().getZoMatrix().setScale(1,1);
					reDrawView.getDvZoomHandler().setZoNewScale(1);
					reDrawView.getDvZoomHandler().setZoomChanged(true);
					reDrawView.getDvZoomHandler().centerPic(displayWidth, displayHeight, reDrawView.getDvBitmap());	
						
					break;

				case 2:
					// Scale that makes the bitmap's longest side match the display's longest side,
					// e.g. 1920 over 4000 gives 0.48.
					displayRatio = (float) displayBigger/picBigger;
					scale = displayRatio;

					// Matrix, stored scale and the changed flag are set together so the zoom
					// handler sees a consistent new state before centring.
					reDrawView.getDvZoomHandler().getZoMatrix().setScale(scale, scale);
					reDrawView.getDvZoomHandler().setZoNewScale(scale);
					reDrawView.getDvZoomHandler().setZoomChanged(true);
					reDrawView.getDvZoomHandler().centerPic(displayWidth, displayHeight, reDrawView.getDvBitmap());	
						
					break;

				case 3:
					displayRatio = (float) displayBigger/picBigger;
					// Two thirds of the fitting scale, e.g. 0.48 gives about 0.32.
					scale = (float) (displayRatio * 0.66);

					reDrawView.getDvZoomHandler().getZoMatrix().setScale(scale, scale);
					reDrawView.getDvZoomHandler().setZoNewScale(scale);
					reDrawView.getDvZoomHandler().setZoomChanged(true);
					reDrawView.getDvZoomHandler().centerPic(displayWidth, displayHeight, reDrawView.getDvBitmap());	
					break;

				case 4:
					displayRatio = (float) displayBigger/picBigger;
					// One third of the fitting scale, e.g. 0.48 gives about 0.16.
					scale = (float) (displayRatio * 0.33);

					reDrawView.getDvZoomHandler().getZoMatrix().setScale(scale, scale);
					reDrawView.getDvZoomHandler().setZoNewScale(scale);
					reDrawView.getDvZoomHandler().setZoomChanged(true);
					reDrawView.getDvZoomHandler().centerPic(displayWidth, displayHeight, reDrawView.getDvBitmap());	

					break;

				}


				// Runs after every choice, so position 0 triggers two redraws.
				reDrawView.postInvalidate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		return spinner;
	}


	/** 
	 * Shows the scaled image size centered on the canvas as x/y values
	 * @param canvas canvas to draw on
	 * @param bmpWidth original width of the bitmap
	 * @param bmpHeight original height of the bitmap
	 * @param scale scale factor
	 * @param canvasWidth width of the current canvas
	 * @param canvasHeight height of the current canvas
	 * @param percentage percentage value of the scale factor
	 */
	public static void showBitmapSize(Canvas canvas, float bmpWidth, float bmpHeight, float scale, float canvasWidth, float canvasHeight, String percentage) {
		// The shared static paint is reconfigured on each call, so its look is fixed here whatever
		// was set before.
		sizePaint.setColor(Color.argb(255, 51, 181, 229));
		sizePaint.setTextSize(42);
		sizePaint.setStrokeWidth(3);
		sizePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		sizePaint.setShadowLayer(2, 0,0, Color.BLACK);

		// The size is truncated to whole pixels, e.g. 4000 by 3000 at 0.48 gives 1920 x 1440; the
		// line is shifted 50 px left and the percentage drawn 40 px lower.
		canvas.drawText(""+ (int)(bmpWidth * scale) + " x " + (int)(bmpHeight*scale), (canvasWidth/2)-50, canvasHeight/2, sizePaint);
		canvas.drawText(percentage, canvasWidth/2, (canvasHeight/2)+40, sizePaint);
	}
	
	/** 
	 * Returns the current scale value in percent (e.g. 1.2f will result in 120%)
	 * @param zoNewScale current scale factor
	 * @return scale factor in percent as a integer
	 */
	public static String getResizePercent(float zoNewScale){
		// Truncates rather than rounds, e.g. 0.666 gives 66%.
		int percentage = (int)(zoNewScale * 100);
		return ""+percentage +"%";
	}
}

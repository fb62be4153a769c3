/*
 * Maps an integer index to a font file in the assets "fonts/" folder and loads it as a Typeface,
 * either returning it or applying it to a TextView.
 */
package com.elnevex.snap.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class Fonts
{
	/**
	 * Both methods look fonts up by position, so reordering this array changes which typeface a
	 * stored index selects; an index outside the array throws.
	 */
	public static String[] fonts = { "OpenSans-Light.ttf", "Allura-Regular.otf",
			"AmaticSC-Regular.ttf", "Archistico_Simple.ttf", "BEARPAW_.ttf",
			"BlackCasper.ttf", "CabinSketch-Bold.otf", "carbontype.ttf",
			"Chunkfive.otf", "comic_zine_ot.otf", "DESTROY_.ttf",
			"District.ttf", "droid.otf", "EastMarket.ttf",
			"Existence-Light.otf", "GrutchShaded.ttf", "IndieFlower.ttf",
			"itsadzokeS01-046.otf", "launica.ttf", "luckiestguy.ttf",
			"OvertheRainbow.ttf", "PLUMP.ttf",
			"Quicksand-Regular.otf", "SF_Collegiate.ttf",
			"2Dumb.ttf", "3Dumb.ttf" };
	
	public static Typeface getTypeface(Context context, int index)
	{
		// Each call loads a new Typeface from the asset.
		return Typeface.createFromAsset(context.getAssets(), "fonts/" + fonts[index]);
	}

	public static void setTypeface(TextView tv, int index)
	{
		tv.setTypeface(Typeface.createFromAsset(tv.getContext().getAssets(), "fonts/" + fonts[index]));
	}
}

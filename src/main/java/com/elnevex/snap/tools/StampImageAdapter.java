/*
 * Supplies the stamp grid with one square ImageView per drawable id in mThumbIds, and dims locked
 * entries when the user is not pro. A cell's position is its only link to its stamp: getItem and
 * getItemId carry no data, so StampDialog reads the tapped view's drawable and compares the
 * position with StampDialog.FREE_STAMPS_COUNT, the same threshold used here for dimming.
 * Reordering mThumbIds therefore changes which stamps are free.
 */
package com.elnevex.snap.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elnevex.snap.R;
import com.elnevex.snap.utils.ViewUtils;

public class StampImageAdapter extends BaseAdapter {

	/**
	 * Cell edge length, computed once in the constructor from 48 through ViewUtils.getDpSizeSimple
	 * and truncated to int; it is used for both width and height, so cells are square.
	 */
	private int dpSize = 0;
	/**
	 * Padding on all four sides, derived from 6 the same way; with FIT_CENTER, the image is scaled
	 * into the square minus this padding.
	 */
	private int dpPadding = 0;

	private Context mContext;

	/**
	 * Copied in the constructor, so a change in pro status shows only in a newly built adapter.
	 */
	private boolean isPro;

	public StampImageAdapter(Context c, boolean isPro) {
		mContext = c;
		this.isPro = isPro;

		dpSize = (int) ViewUtils.getDpSizeSimple(mContext, 48);
		dpPadding = (int) ViewUtils.getDpSizeSimple(mContext, 6);
	}

	/**
	 * The count comes straight from the array, so adding an id to mThumbIds adds a cell with no
	 * other change.
	 */
	public int getCount() {
		return mThumbIds.length;
	}

	public Object getItem(int position) {
		return null;
	}

	/**
	 * Every cell reports id 0, so the click handler has to tell stamps apart by position.
	 */
	public long getItemId(int position) {
		return 0;
	}

	// create a new ImageView for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// The grid hands back a previously returned view for reuse; only new views get size, scale
		// type and padding, because a recycled one already carries them.
		if (convertView == null) {
			// if it's not recycled, initialize some attributes

			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(dpSize, dpSize));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setPadding(dpPadding, dpPadding, dpPadding, dpPadding);

		} else {
			// The cast relies on every view in this grid having been created by this method.
			imageView = (ImageView) convertView;
		}

		// The image is set on every call, because a recycled view still shows the stamp from its
		// previous position.
		imageView.setImageResource(mThumbIds[position]);

		// For pro users alpha is never touched; views here are then never dimmed, so recycled ones
		// stay opaque.
		if (!isPro) {
			// Example: position 17 (cc_bat) stays opaque and position 18 (cc_dtp) is dimmed.
			if (position > StampDialog.FREE_STAMPS_COUNT) {
				// Alpha 100 out of 255, about 40 percent opacity, marks a locked stamp.
				imageView.setAlpha(100);
			} else {
				// This resets to full opacity because a recycled view may have been dimmed at a
				// locked position.
				imageView.setAlpha(255);
			}

		}

		return imageView;
	}

	public ImageView getImgView(int position) {

		return (ImageView) getItem(position);
	}

	// references to our images
	private Integer[] mThumbIds = {
			// Basic
			R.drawable.emoticon_angel,
			R.drawable.emoticon_angry,
			R.drawable.emoticon_confused,
			R.drawable.emoticon_cool,
			R.drawable.emoticon_grin,
			R.drawable.emoticon_kiss,
			R.drawable.emoticon_sad,
			R.drawable.emoticon_smile,
			R.drawable.emoticon_straight_face,
			R.drawable.emoticon_surprised,
			R.drawable.emoticon_tongue,
			R.drawable.emoticon_wink,
			R.drawable.emoticon_frown,
			R.drawable.arrow,
			R.drawable.heart,
			R.drawable.heart_broken,
			R.drawable.kawaii,

			R.drawable.cc_bat,
			R.drawable.cc_dtp,
			R.drawable.cc_gecko,
			R.drawable.cc_gecko2,
			R.drawable.cc_gecko3,
			R.drawable.cc_glotzi,
			R.drawable.cc_katze,
			R.drawable.cc_kuhi,
			R.drawable.cc_miesmu,
			R.drawable.cc_traumlibelle,

			R.drawable.ic_achievement_cat,
			R.drawable.ic_achievement_teddy,
			R.drawable.parrot,
			R.drawable.ladybug,
			R.drawable.snail,
			R.drawable.gecko,
			R.drawable.flamingo,
			R.drawable.butterfly2,

			R.drawable.fedora,
			R.drawable.santa,
			R.drawable.tiara,
			R.drawable.degree,
			R.drawable.crown,
			R.drawable.sunglasses1,
			R.drawable.mustache2,
			R.drawable.beard2,
			R.drawable.monocle,
			R.drawable.mouth,

			R.drawable.cat,

			R.drawable.fired,
			R.drawable.approved,
			R.drawable.denied,
			R.drawable.rejected,
			R.drawable.topsecret2,
			R.drawable.vip,
			R.drawable.parentaladvisory,

			R.drawable.smoke2,
			R.drawable.sparkle,
			R.drawable.roses_2,
			R.drawable.censored,

			R.drawable.ic_like_fb,
			R.drawable.ic_achievement_broom,
			R.drawable.ic_achievement_rocket,
			R.drawable.ic_temperature,
			R.drawable.ic_bin,
			R.drawable.ic_appmanager,
			R.drawable.ic_onetouch,

			R.drawable.no,
			R.drawable.sign_stop,
			R.drawable.sign_warning_toxic,
			R.drawable.ic_voltage,
			R.drawable.signal_flag_checkered,
			R.drawable.symbol_exclamationmark,
			R.drawable.symbol_questionmark,

			R.drawable.flower,
			R.drawable.flower_blue,
			R.drawable.flower_blue_2,
			R.drawable.flower_white,
			R.drawable.hand_point3,
			R.drawable.hand_thumb_up,
			R.drawable.hand_thumb_down,
			R.drawable.hand_red_card,
			R.drawable.hand_yellow_card,

			// Others
			R.drawable.add,
			R.drawable.check,
			R.drawable.checkbox,
			R.drawable.checkbox_unchecked,
			R.drawable.dart,
			R.drawable.error,
			R.drawable.flash_red,
			R.drawable.magic_wand,
			R.drawable.speech_bubble,
			R.drawable.star_grey,
			R.drawable.star_blue,
			R.drawable.star_red,
			R.drawable.elnevex_logo_black,
			R.drawable.snap_logo,

			// Office
			R.drawable.office_information,
			R.drawable.office_hourglass,
			R.drawable.office_coffee_machine,
			R.drawable.office_calculator,
			R.drawable.office_book_open,
			R.drawable.office_paperclip,
			R.drawable.office_paperclip2,

			// Business
			R.drawable.business_credit_card,
			R.drawable.business_credit_card2,
			R.drawable.medal,

			// Misc
			R.drawable.utility_knife,
			R.drawable.arrow_squiggly_blue,

			// Weather
			R.drawable.weather_sun,
			R.drawable.weather_flash,
			R.drawable.weather_snowman,
			R.drawable.weather_sledge,
			R.drawable.weather_rain_drops,

			// Food
			R.drawable.food_apple,
			R.drawable.food_banana,
			R.drawable.food_lollipop,
			R.drawable.food_chocolate,
			R.drawable.food_pretzel,
			R.drawable.food_hamburger,
			R.drawable.food_champagne_bottle,
			R.drawable.food_sixpack_beer,
			R.drawable.food_wine,
			R.drawable.food_cup,
			R.drawable.food_drink,

			// Nature
			R.drawable.nature_plant,
			R.drawable.nature_tree,
			R.drawable.nature_leaf,
			R.drawable.nature_cactus,
			R.drawable.nature_flower,

			// Hands
			R.drawable.hand_point_up,
			R.drawable.hand_point_up2,
			R.drawable.nail,

			// Symbols
			R.drawable.symbol_at,
			R.drawable.symbol_copyright,
			R.drawable.symbol_dollar,
			R.drawable.symbol_euro,
			R.drawable.symbol_percent,
			R.drawable.symbol_paragraph,
			R.drawable.symbol_yen,
			R.drawable.symbol_pound,

			// Signs
			R.drawable.signboard_open,
			R.drawable.signboard_closed,

			// Tools
			R.drawable.band_aid,
			R.drawable.brush,
			R.drawable.paint_bucket,
			R.drawable.cut,
			R.drawable.army_knife,
			R.drawable.wrench,
			R.drawable.power_drill,

			// Media
			R.drawable.media_mouse_pointer,
			R.drawable.media_clapperboard,
			R.drawable.media_film,
			R.drawable.media_compact_camera,
			R.drawable.media_gamepad,
			R.drawable.media_memory_stick,
			R.drawable.media_smartphone,
			R.drawable.media_magnifying_glass,

			R.drawable.fingerprint,
			R.drawable.eye,
			R.drawable.bug,
			R.drawable.hat,

			// Events
			R.drawable.wedding_rings,
			R.drawable.birthday_balloon,
			R.drawable.birthday_cake,
			R.drawable.birthday_candle,

			R.drawable.christmas_gift,
			R.drawable.christmas_ball,

			// Vacation
			R.drawable.vacation_earth,
			R.drawable.vacation_airplane,
			R.drawable.vacation_palm_tree,
			R.drawable.vacation_deck_chair,
			R.drawable.vacation_tent,
			R.drawable.vacation_anchor,
			R.drawable.vacation_cruise_ship,
			R.drawable.vacation_mobile_home,
			R.drawable.vacation_suitcase,
			R.drawable.vacation_ice_cream,
			R.drawable.vacation_cocktail,

			// Children
			R.drawable.paper_jet,
			R.drawable.baby_stroller };

}

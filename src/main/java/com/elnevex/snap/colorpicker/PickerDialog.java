/*
 * Runs a modal dialog for adjusting a tool's drawing settings: color through a hue strip and a
 * saturation/value picker, size and opacity through seek bars, outline and shadow checkboxes, and
 * a font spinner for text. onCreate shows or hides controls according to the chosen tool and seeds
 * local state from two Tool objects. It then attaches listeners that write into paintColor,
 * paintSize, paintAlpha and the flag fields and refresh the SizePreview after each change. Nothing
 * reaches the caller until Accept, which sets the tool paint's color and hands every value to the
 * OnAnythingChangedListener in one call; Cancel only dismisses.
 */
package com.elnevex.snap.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.elnevex.snap.R;
import com.elnevex.snap.tools.Text;
import com.elnevex.snap.tools.Tool;

public class PickerDialog extends Dialog {
	
	protected static final String TAG = "Snap4Android (pck)";
	private SizePreview sizePreview = null;
	private Picker satValPicker = null;
	private Picker huePicker = null;
	private CheckBox chkboxShadow = null;
	private CheckBox chkboxOutline = null;
	private SeekBar skbarOpacity = null;
	private SeekBar skbarSize = null;
	private TextView tvSize = null;
	private TextView tvOpacity = null;
	float paintSize = 0;
	int paintColor = 0;
	int paintAlpha = 0;
	boolean outlineEnabled = false;
	boolean shadowEnabled = false;
	
	/**
	 * Size seek bar step in pixels: paint size is (progress + 1) * 6, so progress 0 gives 6 and
	 * progress 4 gives 30.
	 */
	int colorMultiplier = 6;
	int colorSizeStufen = 9;
	/**
	 * Gives the divisor that turns the keeper's alpha into an opacity progress: 255 / (5 + 1) is
	 * 42 in integer division.
	 */
	int colorOpacityStufen = 5;
	
	private Picker.OnAnythingChangedListener anythingChangedListener;
	/**
	 * Supplies the chosen tool type, the starting color, size and outline/shadow flags, and the
	 * paint whose color Accept overwrites.
	 */
	private final Tool initialTool;
	/**
	 * Supplies the alpha and size read into the opacity and size seek bars.
	 */
	private final Tool paintKeeper;
	private LinearLayout liLaFont;
	private Spinner spinFont;
	
	public PickerDialog(Context context,
			Picker.OnAnythingChangedListener listener, Tool tool, Tool paintKeeper) {
		super(context);
		
		this.anythingChangedListener = listener;
		this.initialTool = tool;
		this.paintKeeper = paintKeeper;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.color_picker);
		
		sizePreview = (SizePreview) findViewById(R.id.size_preview);
		satValPicker = (Picker) findViewById(R.id.satval_picker);
		huePicker = (Picker) findViewById(R.id.hue_picker);
		chkboxShadow = (CheckBox) findViewById(R.id.chkbox_color_shadow);
		chkboxOutline = (CheckBox) findViewById(R.id.chkbox_color_outline);
		skbarOpacity = (SeekBar) findViewById(R.id.opacity_bar);
		skbarSize = (SeekBar) findViewById(R.id.size_bar);
		tvSize = (TextView) findViewById(R.id.size);
		tvOpacity = (TextView) findViewById(R.id.opacity);
		liLaFont = (LinearLayout) findViewById(R.id.liLaFont);
		spinFont = (Spinner) findViewById(R.id.spinFont);
		
		// Stamps show only opacity, blur only size, and text everything plus the font row; the
		// final branch shows the color, size and opacity controls and leaves the font row as the
		// layout sets it.
		if(initialTool.getChosenTool()==Tool.STAMP){
			
			hideView((View) satValPicker);
			hideView((View) huePicker);
			hideView(tvSize);
			hideView(skbarSize);
			hideView(chkboxShadow);
			hideView(chkboxOutline);
			hideView(liLaFont);
			showView(skbarOpacity);
			showView(tvOpacity);
			
		} else if(initialTool.getChosenTool()==Tool.BLUR){
			
			hideView((View) satValPicker);
			hideView((View) huePicker);
			showView(tvSize);
			showView(skbarSize);
			hideView(liLaFont);
			hideView(chkboxShadow);
			hideView(chkboxOutline);
			// INVISIBLE rather than GONE keeps the opacity controls' space in the layout while
			// hiding them.
			tvOpacity.setVisibility(View.INVISIBLE);
			skbarOpacity.setVisibility(View.INVISIBLE);
			
		} else if(initialTool.getChosenTool()==Tool.TEXT){
			
			showView(liLaFont);
			showView(chkboxShadow);
			showView(chkboxOutline);
			showView(skbarOpacity);
			showView(skbarSize);
			showView(tvSize);
			showView((View) satValPicker);
			showView(tvOpacity);
			showView((View) huePicker);
			setUpSpinner();
			
		} else{
			
			showView(chkboxShadow);
			showView(chkboxOutline);
			showView(skbarOpacity);
			showView(skbarSize);
			showView(tvSize);
			showView((View) satValPicker);
			showView(tvOpacity);
			showView((View) huePicker);
			
		}
		
		Paint np = new Paint();
		np.setColor(initialTool.getPaint().getColor());
		np.setStyle(Paint.Style.FILL_AND_STROKE);
		np.setPathEffect(null);
		np.setStrokeWidth(20);
		np.setXfermode(null);
		np.setAlpha(paintKeeper.getPaint().getAlpha());
		paintColor = initialTool.getPaint().getColor();

		// A stroke width below 1 is taken to mean a text paint, so its text size serves as the
		// size, for both paintSize and the old-paint preview.
		if(initialTool.getPaint().getStrokeWidth()<1){
			paintSize = initialTool.getPaint().getTextSize();
			sizePreview.setUpOldPaint(initialTool.getPaint().getColor(), initialTool.getPaint().getTextSize(), initialTool.getPaint().getAlpha());
		}
		else{
			paintSize = initialTool.getPaint().getStrokeWidth();
			sizePreview.setUpOldPaint(initialTool.getPaint().getColor(), initialTool.getPaint().getStrokeWidth(), initialTool.getPaint().getAlpha());
		}
		
		// register listeners
		createOnColorChangeListener();
		createCheckboxes();
		createSeekbars();
		createPicker();
		createAcceptAndCancelButton();
		// Called last because createCheckboxes and createSeekbars fill outlineEnabled,
		// shadowEnabled and paintAlpha, which this first preview draw needs.
		updateSizePreview();
	}

	private void setUpSpinner() {
		final SpecialFontAdapter adapter = SpecialFontAdapter.createFromResource(getContext(), R.array.fonts, R.layout.spinner_item_white);
		adapter.setDropDownViewResource(R.layout.spinner_item_white);
		spinFont.setAdapter(adapter);
		spinFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				((SpecialFontAdapter) spinFont.getAdapter()).selected(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The stored font is used as a position in the fonts array; the cast needs a TEXT tool to
		// be a Text instance.
		spinFont.setSelection(((Text) initialTool).getFont());
	}

	private void hideView(View view) {
		view.setVisibility(View.GONE);
	}

	private void showView(View view) {
		view.setVisibility(View.VISIBLE);
	}

	private void createSeekbars() {

		// Seekbars
		
		int prog = 255/(colorOpacityStufen+1);
		// Maps alpha to progress with the divisor 42: alpha 255 gives 255 / 42 - 1 = 5.
		skbarOpacity.setProgress(((paintKeeper.getPaint().getAlpha())/prog)-1);
		// Inverts the size step: a stroke width of 30 gives 30 / 6 - 1 = 4. The max of 20 then
		// caps the size at (20 + 1) * 6 = 126.
		skbarSize.setProgress((int) ((paintKeeper.getPaint().getStrokeWidth())/colorMultiplier)-1);
		skbarSize.setMax(20);
		// For text paints the range is 30 steps, up to 186, and the progress comes from the
		// keeper's text size.
		if(initialTool.getPaint().getStrokeWidth()<1){
			skbarSize.setMax(30);
			skbarSize.setProgress((int) ((paintKeeper.getPaint().getTextSize())/colorMultiplier)-1);
			
		}
		// Starts from the keeper's exact alpha, not the rounded bar position, so an untouched bar
		// reports the original alpha on Accept.
		paintAlpha = paintKeeper.getPaint().getAlpha();

		// Listeners are attached after the initial setProgress calls, so those calls do not
		// overwrite paintAlpha or paintSize.
		skbarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				paintAlpha = getAlphaFromProgress(skbarOpacity.getProgress());
				updateSizePreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Do nothing Yet
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				paintAlpha = getAlphaFromProgress(progress);
				updateSizePreview();
			}
		});

		skbarSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = skbarSize.getProgress();
				progress=progress+1;
				// Same mapping as onProgressChanged: progress 4 becomes (4 + 1) * 6 = 30.
				progress=progress*colorMultiplier;
				paintSize = progress;
				updateSizePreview();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Do nothing Yet
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				progress=progress+1;
				progress=progress*colorMultiplier;
				paintSize = progress;
				updateSizePreview();
			}
		});
	}

	private void createOnColorChangeListener() {
		// SatVal
		Picker.OnColorChangedListener satValLstr = new Picker.OnColorChangedListener() {

			@Override
			public void colorChanged(Paint newPaint) {
				paintColor = newPaint.getColor();
				updateSizePreview();
			}
		};
		// The color is set before the listener is attached, so seeding this picker never reaches
		// the preview through satValLstr.
		satValPicker.setColor(initialTool.getPaint().getColor());
		satValPicker.setOnColorChangedListener(satValLstr);
	}

	private void createCheckboxes() {
		// Checkboxes
		chkboxOutline.setChecked(initialTool.isOutlineEnabled());
		chkboxShadow.setChecked(initialTool.isShadowEnabled());
		this.outlineEnabled = initialTool.isOutlineEnabled();
		this.shadowEnabled = initialTool.isShadowEnabled();

		chkboxOutline
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						outlineEnabled = isChecked;
						updateSizePreview();
					}
				});

		chkboxShadow
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						shadowEnabled = isChecked;
						updateSizePreview();
					}
				});
	}

	private void updateSizePreview() {
		sizePreview.setUpPaint(paintSize, paintColor, outlineEnabled,
				shadowEnabled, paintAlpha);
	}

	private void createPicker() {

		// Hue
		Picker.OnColorChangedListener hueLstr = new Picker.OnColorChangedListener() {

			@Override
			public void colorChanged(Paint newPaint) {
				// A hue change recolors the saturation/value picker so further picks there start
				// from the new hue, and becomes the current color.
				satValPicker.setColor(newPaint.getColor());
				paintColor = newPaint.getColor();
				updateSizePreview();
			}
		};
		huePicker.setOnColorChangedListener(hueLstr);
		// Here the listener is attached first; if the hue picker reports from setColor, this also
		// pushes the starting color into the sat/val picker and the preview.
		huePicker.setColor(initialTool.getPaint().getColor());
	}

	private int getAlphaFromProgress(int newAlphaValue) {
		// Each progress step adds 42 to a base of 3: progress 0 gives 87 and progress 5 gives 255.
		// The result is also stored in paintAlpha.
		paintAlpha = (int) (((newAlphaValue + 1) * 42f) + 3);
		return paintAlpha;
	}

	private void createAcceptAndCancelButton() {
		// Button
		Button acceptButton = (Button) findViewById(R.id.picker_button_accept);

		acceptButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The color goes into the tool's own paint, which is the Paint passed on; alpha,
				// size and font travel as separate arguments.
				initialTool.getPaint().setColor(paintColor);
				// The font position is read from the spinner for every tool, though only the text
				// tool gets an adapter in setUpSpinner.
				anythingChangedListener.anythingChanged(initialTool.getPaint(), chkboxOutline.isChecked(), chkboxShadow.isChecked(), paintAlpha, paintSize, spinFont.getSelectedItemPosition());
				dismiss();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.picker_button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
	}

}

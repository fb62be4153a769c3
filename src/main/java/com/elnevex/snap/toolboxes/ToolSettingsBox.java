/*
 * A strip of per-tool controls for the drawing screen: it ties the toolbox slide toggle, the undo,
 * redo and rotate buttons and the colour button to a DrawView, and rebinds shared OK and Cancel
 * buttons whenever a tool or mode is chosen. createToolSettingsBox must run first, because it
 * looks up the child buttons by id and stores the DrawView and Toolbox that later calls use. Each
 * createContent overload first calls resetContent to hide the previous mode's controls, then shows
 * and wires its own. OK listeners commit through DrawView.setEditMode(mode, true) and Cancel
 * listeners discard with false.
 */
package com.elnevex.snap.toolboxes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.elnevex.snap.R;
import com.elnevex.snap.colorpicker.Picker;
import com.elnevex.snap.colorpicker.PickerDialog;
import com.elnevex.snap.draw.DrawView;
import com.elnevex.snap.draw.EditMode;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.tools.Crop;
import com.elnevex.snap.tools.CropView;
import com.elnevex.snap.tools.Resizer;
import com.elnevex.snap.tools.Text;
import com.elnevex.snap.tools.Tool;
import com.elnevex.snap.utils.GeneralUtils;
import com.elnevex.snap.utils.SnapAnimation;

import java.util.ArrayList;

public class ToolSettingsBox extends LinearLayout {
	private DrawView tsDrawView;
	private Tool tsTool;
	private Paint tsPaint;
	/**
	 * btnOk and btnCancel come in through createToolSettingsBox rather than findViewById, and each
	 * createContent call for shapes, text or stamp replaces their click listeners.
	 */
	private ImageButton btnOk, btnCancel, btnToolboxUndo, btnToolboxRedo;
	/**
	 * These stay null until the first crop or resize content, which creates them once through
	 * createBtnOkCancelToolbox; later calls only toggle their visibility.
	 */
	private ImageButton btnOkToolbox, btnCancelToolbox;
	private ImageButton btnPickColor;
	private ImageButton btnToggleToolbarView, btnEditText;
	private Spinner tsSpinnerResizePicSize;
	private Context tsContext;
	private Toolbox tsToolbox;
	private ImageButton btnRotatePic;
	ArrayList<View> children = new ArrayList<View>();
	/**
	 * Private and never reassigned here, so getBoxOrientation always reports
	 * Toolbox.BOX_HORIZONTAL.
	 */
	private static int BOX_ORIENTATION = Toolbox.BOX_HORIZONTAL;

	public ToolSettingsBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.tsContext = context;
	}

	/**
	 * The Toolbox argument is not stored; tsToolbox is set only by createToolSettingsBox.
	 */
	public ToolSettingsBox(Context context, Toolbox mToolbox) {
		super(context);
		this.tsContext = context;
	}

	public void createToolSettingsBox(AppSettings settings, int orientation,
			DrawView newDrawView, Toolbox mToolbox, ImageButton btnOk,
			ImageButton btnCancel) {
		tsDrawView = newDrawView;
		this.tsToolbox = mToolbox;

		// The lookups need this view's children to be inflated already, or findViewById returns
		// null and the listener setup below throws.
		btnToggleToolbarView = (ImageButton) findViewById(R.id.toggleToolbarView);
		btnToolboxUndo = (ImageButton) findViewById(R.id.undo_btn);
		btnToolboxRedo = (ImageButton) findViewById(R.id.redo_btn);
		btnPickColor = (ImageButton) findViewById(R.id.pickAColour_btn);
		btnRotatePic = (ImageButton) findViewById(R.id.rotate_pic_btn);
		this.btnCancel = btnCancel;
		this.btnOk = btnOk;

		final Animation animRotate = AnimationUtils.loadAnimation(tsContext,
				R.anim.rotate);

		// This has to follow the lookups, since it dereferences btnToolboxUndo, btnToolboxRedo and
		// btnRotatePic.
		createUndoAndRedoButtons();

		// The toolbox starts hidden, which sets its hidden flag so that the first toggle click
		// slides it in.
		moveToolboxOutOfSight();

		setColorIconTo(R.drawable.ic_menu_hand);

		/**
		 * Listener:
		 * <p>
		 * if the Toolbox is hidden then slide it into the Screen,
		 * else slide it out of the Screen
		 */
		btnToggleToolbarView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sliding in takes 700 ms to position 0,0, and the scroll view is made visible
				// again because moveToolboxOutOfSight sets it to GONE after its own slide.
				if (tsToolbox.isHidden()) {
					tsToolbox.setHidden(false);
					SnapAnimation.staticMoveView(tsToolbox, 0, 0,
							700);
					btnToggleToolbarView.startAnimation(animRotate);
					tsToolbox.getToolboxScrollView().setVisibility(View.VISIBLE);
				} else {
					moveToolboxOutOfSight();
				}
			}
		});

		/**
		 * Listener:
		 * <p>
		 * shows the color picker for the active tool
		 */
		btnPickColor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickedBtnPickColor();
			}
		});

	}

	/**
	 * Does nothing until createContent(Tool) has set tsTool, and also in zooming, resizing and
	 * cropping modes. The dialog's callback receives the picked paint and style values, sends them
	 * to the tool and to the pen paint keeper in a mode-specific branch, then applies the shared
	 * steps below.
	 */
	public void clickedBtnPickColor() {
		if (tsTool != null && tsDrawView.EDIT_MODE != EditMode.ZOOMING) {
			if (tsDrawView.EDIT_MODE != EditMode.RESIZING && tsDrawView.EDIT_MODE != EditMode.CROPPING) {
				PickerDialog pick = new PickerDialog(getContext(),
						new Picker.OnAnythingChangedListener() {
							/**
							 * set alpha of pen paint & change styles
							 */

							@Override
							public void anythingChanged(Paint paint, boolean outlineEnabled, boolean shadowEnabled, int opacity, float paintSize, int font) {
								// Marker mode takes its stroke width from paintSize, hands the
								// tool back to the DrawView, and skips the outline, shadow and
								// opacity block further down.
								if(tsDrawView.EDIT_MODE == EditMode.MARKER) {
									paint.setStrokeWidth(paintSize);
									tsTool.setPaint(paint);
									tsTool.init(null);
									tsTool.setPaint(paint);
									tsDrawView.setDvTool(tsTool);
								} else if (tsDrawView.EDIT_MODE == EditMode.TEXT) {
									tsDrawView.getDvText().setPaintColor(paint);
									tsDrawView.getDvText().getPaint().setAlpha(opacity);
									tsDrawView.getDvPenPaintKeeper().getPaint().setColor(paint.getColor());
									tsDrawView.getDvPenPaintKeeper().getPaint().setTypeface(paint.getTypeface());
									tsDrawView.getDvPenPaintKeeper().setFont(font);
									((Text) tsTool).setFont(font);
									((Text) tsTool).setTextSize(paintSize);
									((Text) tsTool).updatePaintUtils();
                                    tsDrawView.getDvBitmap().eraseColor(Color.TRANSPARENT);
									if (!tsDrawView.getDvText().finishedDrawing()) {
										tsDrawView.getDvEditMode().writeText(
												tsDrawView.getDvText(), true);
                                        tsDrawView.getDvBitmap().eraseColor(Color.TRANSPARENT);
                                    }
								} else if (EditMode.isShape(tsDrawView.EDIT_MODE)) {
									tsTool.setPaintColor(paint);
									tsDrawView.getDvPenPaintKeeper().setPaint(tsTool.getPaint());
									tsTool.draw(null);
                                } else if (tsDrawView.EDIT_MODE == EditMode.STAMP) {
                                    tsDrawView.getDvPenPaintKeeper().getPaint().setAlpha(paint.getAlpha());
                                } else if (tsDrawView.EDIT_MODE == EditMode.BLUR) {
                                    paint.setStrokeWidth(paintSize);
                                    tsTool.setPaintColor(paint);
                                    tsDrawView.getDvPenPaintKeeper().getPaint().setStrokeWidth(paint.getStrokeWidth());
                                } else {
									tsTool.setPaintColor(paint);
									tsDrawView.getDvPenPaintKeeper().getPaint().setStrokeWidth(paint.getStrokeWidth());
								}
								// In every mode except marker this sets the keeper's stroke width
								// to paintSize and its alpha to opacity, overriding widths set in
								// the branches above.
								if(tsDrawView.EDIT_MODE != EditMode.MARKER) {
									tsDrawView.getDvPenPaintKeeper().setOutlineEnabled(outlineEnabled);
									tsDrawView.getDvPenPaintKeeper().setShadowEnabled(shadowEnabled);
		                            tsDrawView.getDvPenPaintKeeper().getPaint().setStrokeWidth(paintSize);
		                            tsDrawView.getDvPenPaintKeeper().getPaint().setAlpha(opacity);
									tsTool.setShadowEnabled(shadowEnabled);
									tsTool.setOutlineEnabled(outlineEnabled);
								}
								// Every mode ends by giving the tool the picked paint, redrawing
								// it and requesting a redraw of the view from postInvalidate.
								tsTool.setPaint(paint);
								tsTool.draw(null);
								if(tsDrawView.EDIT_MODE != EditMode.STAMP)	{
									btnPickColor.setBackgroundColor(paint.getColor());
								}
								tsDrawView.postInvalidate();
							}

						}, this.tsTool, tsDrawView.getDvPenPaintKeeper());
				pick.show();
			}
		}
	}

	/**
	 * Needs createToolSettingsBox first, since btnPickColor is dereferenced. Shape and text tools
	 * get OK and Cancel wired to commit or discard, pen and marker only show their colour, blur
	 * shows a fixed swatch, and stamp gets OK and Cancel that also hide themselves.
	 */
	public void createContent(Tool newTool) {
		tsTool = newTool;
		tsPaint = tsTool.getPaint();
		btnPickColor.setBackgroundColor(tsPaint.getColor());

		resetContent();

		if (tsTool.getChosenTool() == Tool.ARROW || tsTool.getChosenTool() == Tool.RECT
				|| tsTool.getChosenTool() == Tool.OVAL || tsTool.getChosenTool() == Tool.LINE
				|| tsTool.getChosenTool() == Tool.TEXT) {

			tsDrawView.setUndoClickEnabled(true, false);
			btnPickColor.setBackgroundColor(tsTool.getPaint().getColor());

			// The chosen tool is read when the button is clicked, so the switch follows whatever
			// tsTool holds at that moment.
			btnOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tsTool.setFinished(false);
					tsDrawView.setUndoClickEnabled(true, false);
					switch (tsTool.getChosenTool()) {
					case Tool.RECT:
						tsDrawView.setEditMode(EditMode.RECT, true);
						break;
					case Tool.ARROW:
						tsDrawView.setEditMode(EditMode.ARROW, true);
						break;
					case Tool.TEXT:
						tsDrawView.setEditMode(EditMode.TEXT, true);
						GeneralUtils.hideKeyboardFrom(tsContext, tsDrawView);
						break;
					case Tool.OVAL:
						tsDrawView.setEditMode(EditMode.OVAL, true);
						break;
					case Tool.LINE:
						tsDrawView.setEditMode(EditMode.LINE, true);
						break;
					}
				}
			});

			// The overlay bitmap is cleared before the mode is left with false, so the uncommitted
			// shape or text disappears.
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                    tsDrawView.getDvBitmap().eraseColor(Color.TRANSPARENT);
					switch (tsTool.getChosenTool()) {
					case Tool.RECT:
						tsDrawView.setEditMode(EditMode.RECT, false);
						break;
					case Tool.ARROW:
						tsDrawView.setEditMode(EditMode.ARROW, false);
						break;
					case Tool.TEXT:
						tsDrawView.setEditMode(EditMode.TEXT, false);
						GeneralUtils.hideKeyboardFrom(tsContext, tsDrawView);
						break;
					case Tool.OVAL:
						tsDrawView.setEditMode(EditMode.OVAL, false);
						break;
					case Tool.LINE:
						tsDrawView.setEditMode(EditMode.LINE, false);
						break;
					}
				}
			});
		}

		if (tsTool.getChosenTool() == Tool.PEN
				|| tsTool.getChosenTool() == Tool.MARKER) {
			btnPickColor.setBackgroundColor(tsTool.getPaint().getColor());
		}

		if (tsTool.getChosenTool() == Tool.BLUR) {
			// This is a translucent grey swatch, with alpha 105 of 255, about 41 percent opaque.
			btnPickColor.setBackgroundColor(Color.argb(105, 200, 208, 210));
			// For blur, getPaint returns the DrawView's current paint instead of the tool's.
			tsPaint = tsDrawView.getCurrentPaint();
		}

		if (tsTool.getChosenTool() == Tool.STAMP) {
			btnPickColor.setBackgroundColor(Color.TRANSPARENT);
			btnOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tsTool.setFinished(false);
					tsDrawView.setEditMode(EditMode.STAMP, true);
					// Committing a stamp also sets putOnUndoListEnabled on the DrawView's undo
					// handler to false.
					tsDrawView.getDvUndo().putOnUndoListEnabled = false;
					hideBtnOkAndBtnCancel();
				}
			});
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					tsDrawView.getDvBitmap().eraseColor(Color.TRANSPARENT);
					tsDrawView.setEditMode(EditMode.STAMP, false);
					hideBtnOkAndBtnCancel();
				}
			});
		}
	}

	/**
	 * Crop mode: OK passes the crop rectangle and its offsets, truncated to int, to Crop.doCrop,
	 * hides the toolbox buttons, returns to zooming with true and resets the crop views. Cancel
	 * hides the buttons and returns to zooming with false.
	 */
	public void createContent(int editMode, final CropView cropView) {
		resetContent();
		if (editMode == EditMode.CROPPING) {

			// resetContent has hidden any buttons from an earlier crop or resize, so existing ones
			// are only made visible again.
			if (btnOkToolbox == null)
				createBtnOkCancelToolbox();
			else {
				btnOkToolbox.setVisibility(View.VISIBLE);
				btnCancelToolbox.setVisibility(View.VISIBLE);
			}
			btnPickColor.setBackgroundColor(Color.TRANSPARENT);

			btnOkToolbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Crop.doCrop(tsDrawView, (int) cropView.getInsideRectOffsX(),
							(int) cropView.getInsideRectOffsY(), cropView.getCrInsideRect(),
							tsContext);

					if (btnOkToolbox != null) {
						btnOkToolbox.setVisibility(View.GONE);
						btnCancelToolbox.setVisibility(View.GONE);
					}
					tsDrawView.setEditMode(EditMode.ZOOMING, true);
					tsDrawView.getDvEditMode().resetViews(EditMode.CROPPING, tsDrawView.getDvMainLayout());
				}
			});

			btnCancelToolbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (btnOkToolbox != null) {
						btnOkToolbox.setVisibility(View.GONE);
						btnCancelToolbox.setVisibility(View.GONE);
					}
					tsDrawView.setEditMode(EditMode.ZOOMING, false);
				}
			});

		}
	}

	/**
	 * Zooming mode clears the colour icon with resource 0 and shows the rotate button. Resizing
	 * mode creates and adds a new size spinner on each call, and resetContent hides whichever
	 * spinner the field holds.
	 */
	public void createContent(int editMode) {
		resetContent();
		if (editMode == EditMode.ZOOMING) {
			setColorIconTo(0);
			btnPickColor.setBackgroundColor(Color.TRANSPARENT);
			btnRotatePic.setVisibility(View.VISIBLE);
		}

		if (editMode == EditMode.RESIZING) {
			setColorIconTo(R.drawable.ic_menu_resize);
			btnPickColor.setBackgroundColor(Color.TRANSPARENT);
			tsSpinnerResizePicSize = new Spinner(tsContext);
			Resizer.setUpSizeSpinner(tsSpinnerResizePicSize, tsContext, tsDrawView);
			addView(tsSpinnerResizePicSize);

			if (btnOkToolbox == null)
				createBtnOkCancelToolbox();
			else {
				btnOkToolbox.setVisibility(View.VISIBLE);
				btnCancelToolbox.setVisibility(View.VISIBLE);
			}

			btnPickColor.setBackgroundColor(Color.TRANSPARENT);
			btnOkToolbox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Free heap is max minus used (total minus free) in bytes, divided by 1024
					// below to get KB. The new size is scaled width × scaled height × 4 bytes /
					// 1024. Example: a 1000×800 bitmap at scale 1.5 gives 1500×1200×4/1024 = 7031
					// KB, so resizing needs more than 28124 KB free.
					long usedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
					long maxMem = Runtime.getRuntime().maxMemory();
					long freeMem = maxMem - usedMem;
					long newPicSize = (long) ((tsDrawView.getDvBitmap().getWidth() * tsDrawView
							.getDvZoomHandler().getZoNewScale())
							* (tsDrawView.getDvBitmap().getHeight() * tsDrawView
									.getDvZoomHandler().getZoNewScale())
							* 4.0f / 1024.0f);
					freeMem /= 1024;
					if (freeMem > 4 * newPicSize) {
						// Target dimensions are truncated to int, and filtering is on for smoother
						// scaling.
						Bitmap resized = Bitmap.createScaledBitmap(
								tsDrawView.getDvBitmap(),
								(int) (tsDrawView.getDvBitmap().getWidth() * tsDrawView.getDvZoomHandler()
										.getZoNewScale()),
								(int) (tsDrawView.getDvBitmap().getHeight() * tsDrawView.getDvZoomHandler()
										.getZoNewScale()), true);
						tsDrawView.setDvBitmap(resized);
						// The bitmap now has the scaled size itself, so zoom goes back to 1 and
						// the picture is recentred on the display.
						tsDrawView.getDvZoomHandler().getZoMatrix().setScale(1f, 1f);
						tsDrawView.getDvZoomHandler().setZoNewScale(1f);
						tsDrawView.getDvZoomHandler().centerPic(
								tsDrawView.getDvDisplay().widthPixels,
								tsDrawView.getDvDisplay().heightPixels,
								resized);
						tsDrawView.setEditMode(EditMode.RESIZING, true);
						tsDrawView.setUndoClickEnabled(true, false);
					} else {
						// When memory is short, only a toast is shown and no mode change happens.
						Toast.makeText(tsContext,
								R.string.too_big, Toast.LENGTH_LONG).show();
					}
				}
			});

			btnCancelToolbox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					tsDrawView.setEditMode(EditMode.ZOOMING, false);
				}
			});
		}
	}

	/**
	 * Cancel is added before OK, so it comes first in toolSettingsboxLayout's child order.
	 */
	private void createBtnOkCancelToolbox() {
		btnOkToolbox = createBtnOkToolbox(btnOkToolbox);
		btnCancelToolbox = createBtnCancelToolbox(btnCancelToolbox);
		LinearLayout toolSettingsboxLayout = (LinearLayout) findViewById(R.id.toolSettingsboxLayout);
		toolSettingsboxLayout.addView(btnCancelToolbox);
		toolSettingsboxLayout.addView(btnOkToolbox);
	}

	public void showUndoAndRedoButtons() {
		btnToolboxUndo.setVisibility(View.VISIBLE);
		btnToolboxRedo.setVisibility(View.VISIBLE);
	}

	public void hideUndoAndRedoButtons() {
		btnToolboxUndo.setVisibility(View.GONE);
		btnToolboxRedo.setVisibility(View.GONE);
	}

	public void hideBtnOkAndBtnCancel() {
		btnOk.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);
	}

	/**
	 * Both buttons are created together, so checking one for null covers both.
	 */
	public void hideBtnOkAndBtnCancelToolbox() {
		if (btnOkToolbox != null) {
			btnOkToolbox.setVisibility(View.GONE);
			btnCancelToolbox.setVisibility(View.GONE);
		}
	}

	public ImageButton createBtnOkToolbox(ImageButton button) {
		button = new ImageButton(tsContext);
		button.setImageResource(R.drawable.ic_menu_ok);
		// The parameter is overwritten, so callers must use the return value.
		ButtonHighlighting.setAlphaAndScaleButton(button, 244, 1.0f);
		button.setMinimumHeight(8);
		button.setBackgroundColor(Color.TRANSPARENT);
		return button;
	}

	/**
	 * Same build as createBtnOkToolbox but with the exit icon; the argument is also discarded.
	 */
	public ImageButton createBtnCancelToolbox(ImageButton button) {
		button = new ImageButton(tsContext);
		button.setImageResource(R.drawable.ic_menu_exit);
		ButtonHighlighting.setAlphaAndScaleButton(button, 244, 1.0f);
		button.setMinimumHeight(8);
		button.setBackgroundColor(Color.TRANSPARENT);
		return button;
	}
	/**
	 * Undo and redo act only on ACTION_UP. Undo goes through tsDrawView, while redo and rotate go
	 * through tsToolbox.getDrawView(), which can differ once setDrawView has replaced tsDrawView.
	 */
	private void createUndoAndRedoButtons() {

		btnToolboxUndo.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Animation animRotateUndo = AnimationUtils.loadAnimation(tsContext,
							R.anim.rotate_undo);
					btnToolboxUndo.startAnimation(animRotateUndo);
					tsDrawView.getDvEditMode().undo();
				}
				// Returning true consumes the whole gesture, so ACTION_UP reaches this listener
				// and no click listener runs.
				return true;
			}
		});

		btnToolboxRedo.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					Animation animRotate = AnimationUtils.loadAnimation(tsContext,
							R.anim.rotate_redo);
					btnToolboxRedo.startAnimation(animRotate);
					tsToolbox.getDrawView().getDvEditMode().redo();
				}
				return true;
			}
		});

		// The rotate button is optional in the layout; without it no listener is attached.
		if (btnRotatePic != null) {
			btnRotatePic.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Animation animRotate = AnimationUtils.loadAnimation(tsContext,
							R.anim.rotate_redo);
					btnRotatePic.startAnimation(animRotate);
					tsToolbox.getDrawView().getDvEditMode().rotatePic();
				}
			});
		}
	}

	/**
	 * Sets the hidden flag, slides the toolbox to a y of display height minus 100 over 600 ms, for
	 * example 1820 on a 1920-pixel-tall display, and spins the toggle in reverse. The scroll view
	 * is set to GONE after 600 ms, matching the slide.
	 */
	public void moveToolboxOutOfSight() {
		tsToolbox.setHidden(true);

		Point displaySize = new Point();
		WindowManager wm = (WindowManager) tsContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		/** if Android 3.2 */
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(displaySize);
		} else {
			displaySize.x = display.getWidth();
			displaySize.y = display.getHeight();
		}

		/** Move Toolbox out of sight */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			SnapAnimation.staticMoveViewOutOfWindow(tsToolbox, 0,
					(displaySize.y - 100), 600);
		}
		/** rotate */
		Animation animRotate;
        animRotate = AnimationUtils.loadAnimation(tsContext,
                    R.anim.reverse_rotate);
		btnToggleToolbarView.startAnimation(animRotate);

		Runnable runnable = new Runnable(){
			@Override
			public void run() {
				tsToolbox.getToolboxScrollView().setVisibility(View.GONE);
			}
		};
		// new Handler() binds to the calling thread's Looper, so this method must run on a thread
		// that has one, normally the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(runnable, 600);
	}

	/**
	 * Hides whatever the previous tool or mode showed, checking each control for null because the
	 * toolbox buttons, spinner and rotate button may not exist yet.
	 */
	public void resetContent() {
		if (btnOk != null && btnOk.getVisibility() == View.VISIBLE)
			hideBtnOkAndBtnCancel();

		if ((btnOkToolbox != null && btnOkToolbox.getVisibility() == View.VISIBLE)) {
			hideBtnOkAndBtnCancelToolbox();
		}
		if (btnEditText != null) {
			removeView(btnEditText);
			btnEditText = null;
		}
		if (tsSpinnerResizePicSize != null)
			tsSpinnerResizePicSize.setVisibility(View.GONE);

		if (btnRotatePic != null && btnRotatePic.getVisibility() == View.VISIBLE)
			btnRotatePic.setVisibility(View.GONE);
	}

	/**
	 * Each call attaches a fresh highlighting touch listener, replacing any earlier touch
	 * listener, and returns the button.
	 */
	public ImageButton showBtnOk() {
		this.btnOk.setVisibility(View.VISIBLE);
		setButtonHighlighting(btnOk);
		return btnOk;
	}

	public ImageButton showBtnCancel() {
		this.btnCancel.setVisibility(View.VISIBLE);
		setButtonHighlighting(btnCancel);
		return btnCancel;
	}

	public void setButtonHighlighting(final ImageButton imgBtn) {
		imgBtn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ButtonHighlighting.highlightButton(imgBtn);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ButtonHighlighting.resetHighlightButton(imgBtn);
				}
				// Returning false lets the event continue, so the click listeners set in
				// createContent still fire.
				return false;
			}
		});
	}

	/**
	 * sets position of BtnOk and BtnCancel and also displays them
	 */
	public void moveCancelAndOkBtn(PointF posCancel, PointF posOk) {
		// setX and setY exist from API 11; older devices use margins, which requires the buttons'
		// layout params to be FrameLayout.LayoutParams or the cast throws ClassCastException.
		if (Build.VERSION.SDK_INT >= 11) {
			btnCancel.setX(posCancel.x);
			btnCancel.setY(posCancel.y);
			btnOk.setX(posOk.x);
			btnOk.setY(posOk.y);
		} else {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btnCancel.getLayoutParams();
			params.leftMargin = (int) posCancel.x;
			params.topMargin = (int) posCancel.y;
			btnCancel.setLayoutParams(params);
			FrameLayout.LayoutParams paramsOk = (FrameLayout.LayoutParams) btnOk.getLayoutParams();
			paramsOk.leftMargin = (int) posOk.x;
			paramsOk.topMargin = (int) posOk.y;
			btnOk.setLayoutParams(paramsOk);
		}
		btnCancel.setVisibility(View.VISIBLE);
		btnOk.setVisibility(View.VISIBLE);
	}

	public void setDrawView(DrawView newDrawView) {
		this.tsDrawView = newDrawView;
	}

	/**
	 * Holds the tool's paint, or the DrawView's current paint for blur; null until
	 * createContent(Tool) has run.
	 */
	public Paint getPaint() {
		return tsPaint;
	}

	/**
	 * Resource 0 clears the image, as createContent does for zooming.
	 */
	public void setColorIconTo(int res) {
		btnPickColor.setImageResource(res);
	}

	public int getBoxOrientation() {
		return BOX_ORIENTATION;
	}

	public ImageButton getBtnOk() {
		return btnOk;
	}

	public void setBtnOk(ImageButton btnOk) {
		this.btnOk = btnOk;
	}

	public View getBtnCancel() {
		return btnCancel;
	}

	public void enableUndo() {
	}

	public ToolSettingsBox getInstance() {
		return this;
	}

	public ImageButton getBtnPickColor() {
		return btnPickColor;
	}

	public void setBtnPickColor(ImageButton btnPickColor) {
		this.btnPickColor = btnPickColor;
	}

	public Spinner getTsSpinnerResizePicSize() {
		return tsSpinnerResizePicSize;
	}

	public void setTsSpinnerResizePicSize(Spinner tsSpinnerResizePicSize) {
		this.tsSpinnerResizePicSize = tsSpinnerResizePicSize;
	}

	/**
	 * These only change the button style; the touch listeners from createUndoAndRedoButtons stay
	 * attached.
	 */
	public void setEnabledStyleUndo() {
		ButtonHighlighting.setEnabled(btnToolboxUndo);
	}

	public void setDisabledStyleRedo() {
		ButtonHighlighting.setDisabled(btnToolboxRedo);
	}

	public void setDisabledStyleUndo() {
		ButtonHighlighting.setDisabled(btnToolboxUndo);
	}

	public void setEnabledStyleRedo() {
		ButtonHighlighting.setEnabled(btnToolboxRedo);
	}

	public ImageButton getBtnToolboxUndo() {
		return btnToolboxUndo;
	}

	public void setBtnToolboxUndo(ImageButton btnToolboxUndo) {
		this.btnToolboxUndo = btnToolboxUndo;
	}

	public ImageButton getBtnToolboxRedo() {
		return btnToolboxRedo;
	}

	public void setBtnToolboxRedo(ImageButton btnToolboxRedo) {
		this.btnToolboxRedo = btnToolboxRedo;
	}

	public ImageButton getBtnOkToolbox() {
		return btnOkToolbox;
	}

	public void setBtnOkToolbox(ImageButton btnOkToolbox) {
		this.btnOkToolbox = btnOkToolbox;
	}

	public ImageButton getBtnCancelToolbox() {
		return btnCancelToolbox;
	}

	public void setBtnCancelToolbox(ImageButton btnCancelToolbox) {
		this.btnCancelToolbox = btnCancelToolbox;
	}

	/**
	 * Icons are updated only when GeneralUtils maps the mode to a non-zero resource; otherwise the
	 * current icon stays.
	 */
	public void setColorIconFromEditMode(int editMode) {
		if (GeneralUtils.getIcon(editMode) != 0) {
			setColorIconTo(GeneralUtils.getIcon(editMode));
		}
	}

}

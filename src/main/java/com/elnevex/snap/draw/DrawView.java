/*
 * Shows an editable picture as two stacked views in one FrameLayout: a DrawBgView holding the
 * committed image, and this view above it holding a display-sized overlay bitmap (dvBitmap) that
 * the current tool draws into through dvCanvas. Touches go to OnTouchHandler along with EDIT_MODE,
 * and onDraw paints the overlay in a way that depends on that mode, then draws a mask over it.
 * setEditMode closes the old mode, commits the overlay into the background through applyChanges
 * and then switches tools. EDIT_MODE, dvBitmap, dvCanvas and dvZoomHandler are shared by all these
 * paths. dvToolSettingsBox is read without a null check in drawing, long-press and undo code, so
 * it must be set before those run.
 */
package com.elnevex.snap.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.elnevex.snap.R;
import com.elnevex.snap.settings.AppSettings;
import com.elnevex.snap.toolboxes.ToolSettingsBox;
import com.elnevex.snap.toolboxes.ToolboxContent;
import com.elnevex.snap.tools.CanvasResizer;
import com.elnevex.snap.tools.CropView;
import com.elnevex.snap.tools.Pen;
import com.elnevex.snap.tools.Resizer;
import com.elnevex.snap.tools.StampDialog;
import com.elnevex.snap.tools.Text;
import com.elnevex.snap.tools.Tool;
import com.elnevex.snap.tools.Undo;
import com.elnevex.snap.utils.PicOperations;

/**
 * Registers itself as its own touch listener in init, so onTouch sees every event before the
 * view's normal handling.
 */
public class DrawView extends View implements View.OnTouchListener {


	public Context dvContext;
	/**
	 * Created with the field initializers, before any constructor body runs; onTouch and
	 * setEditMode delegate mode-specific work to it.
	 */
	private EditMode dvEditMode = new EditMode(this);
	private Tool dvTool;
	private Bitmap dvBitmap;
	private Canvas dvCanvas;
	private ZoomHandler dvZoomHandler;
	/**
	 * Picks the branch taken in onDraw, drawMask, applyChanges and getBitmap, and is passed to
	 * OnTouchHandler on each touch; it starts in ZOOMING.
	 */
	public  int EDIT_MODE = EditMode.ZOOMING;
	private Paint currentPaint;

	private ToolSettingsBox dvToolSettingsBox;
	public DrawBgView dvBackground;
	private CropView dvCropView;
	public FrameLayout dvMainLayout;
	private DisplayMetrics dvDisplay;
	private Text dvText;

	private Paint markerPaint;
	private Paint canvasPaint;

	private Undo dvUndo;
	public boolean tempZoom = false;
	private float limitZoomSize = 0.2f;

	private ToolboxContent dvToolboxContent;

	private float oldTextSize = 0;
	private float oldToolSize = 0;
	public boolean pendingApply = false;
	
	/**
	 * A Pen used only as a holder for the configured paint (colour, width, alpha, outline, shadow,
	 * font); its paint draws the overlay in draw modes and goes to the background on commit.
	 */
	private Tool dvPenPaintKeeper;
	private CanvasResizer dvCanvasResizer;
	private StampDialog dvStampDialog;
	/**
	 * Private copy of the latest touch event, recycled and replaced on every onTouch call.
	 */
	private MotionEvent lastEvent = null;
	private boolean undoClickEnabled = false;
	private EditText dvEditText;

	final Handler handler = new Handler();
	/**
	 * Posted 900 ms after ACTION_DOWN and cancelled by any MOVE or UP, so holding a finger still
	 * for that long opens the colour picker.
	 */
	Runnable mLongPressed = new Runnable() {
	    public void run() {
	    	dvToolSettingsBox.clickedBtnPickColor();
	    }
	};
	
	/**
	 * Runs no init, so the canvas, zoom handler, undo and paints stay null with this constructor.
	 */
	public DrawView(Context context) {
		super(context);
		
	}

	/**
	 * Adds the background first and this view second; FrameLayout draws later children on top, so
	 * the overlay sits above the committed image.
	 */
	public DrawView(Context context, FrameLayout mainLayout, DisplayMetrics dis, AppSettings mSettings, EditText editText) {
		super(context);
		this.dvContext = context;
		this.dvMainLayout = mainLayout;
		this.dvDisplay = dis;
		this.dvEditText = editText;
	
		
		btnCancel = (ImageButton) findViewById(R.id.btnCancel);
		btnOk = (ImageButton) findViewById(R.id.btnOk);
		
		dvBackground= new DrawBgView(context);
		dvOnTouchHandler= new OnTouchHandler(this);
		
		mainLayout.addView(dvBackground);
		mainLayout.addView(this);
		
		init(mSettings);
	}
	
	/**
	 * A null settings argument is replaced by a fresh AppSettings loaded from the context.
	 * dvCanvas starts without a bitmap; updateBitmapAndScale later gives it one.
	 */
	public void init(AppSettings settings) {
		if (settings == null) {
			settings = new AppSettings();
			settings.loadSettings(dvContext);
		}
		
		// The same MATCH_PARENT params object is given to both the background and this view.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		dvBackground.setLayoutParams(params);
		
		// DrawingView
		dvCanvas = new Canvas();

		dvZoomHandler= new ZoomHandler(dvContext);
		dvCanvasResizer = new CanvasResizer(dvDisplay);
		dvUndo =new Undo(dvContext);
		// limitZoomSize of 0.2 is the bound handed to the zoom handler as its smallest scale.
		dvZoomHandler.setMinZoomScale(limitZoomSize);
		
		// The background gets the same zoom handler and undo instances, so both views share zoom
		// state and history.
		dvBackground.init(dvZoomHandler, dvUndo);

		
		setLayoutParams(params);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		
		//Paintbrush, -tools etc.
		currentPaint = new Paint();
		currentPaint.setColor(settings.getPaintColor());
		currentPaint.setStrokeWidth(settings.getPaintStrokeWidth());
		currentPaint.setTextSize(settings.getTextSize());
		
		// Each Pen gets its own new ZoomHandler, separate from dvZoomHandler; STAMP and MARKER
		// drawing read the tool's handler instead of the view's.
		Tool penPaintKeeper= new Pen(dvCanvas, new ZoomHandler(dvContext));
		penPaintKeeper.init( currentPaint);
		penPaintKeeper.setPaint( currentPaint );

		dvPenPaintKeeper=penPaintKeeper;
		dvPenPaintKeeper.getPaint().setColor(settings.getPaintColor());
		dvPenPaintKeeper.getPaint().setStrokeWidth(settings.getPaintStrokeWidth());
		dvPenPaintKeeper.setOutlineEnabled(settings.isPaintOutlineEnabled());
		dvPenPaintKeeper.setShadowEnabled(settings.isPaintShadowEnabled());
		dvPenPaintKeeper.getPaint().setAlpha(settings.getOpacity());
		dvPenPaintKeeper.setFont(settings.getFont());
		
		EditMode.setUpPaint(dvPenPaintKeeper.getPaint());

		markerPaint = new Paint();
		markerPaint.setColor(settings.getMarkerColor());
		markerPaint.setStrokeWidth(settings.getMarkerStrokeWidth());
		EditMode.setUpPaint(markerPaint);
		
		
		
		canvasPaint = new Paint();
		// A black paint used to draw the overlay through the zoom matrix in modes other than
		// drawing.
		canvasPaint.setColor(Color.BLACK);
		EditMode.setUpPaint(canvasPaint);
		
		dvTool=new Pen(dvCanvas, new ZoomHandler(dvContext));
		dvTool.init(currentPaint);
		
	}
	
	private ImageButton btnOk;
	
	private ImageButton btnCancel;
	
	private OnTouchHandler dvOnTouchHandler;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The redo list is offered the event before anything else handles it.
		dvEditMode.emptyRedoList(event);
		// A copy of the event is kept, as the dispatched one is recycled after this call, so
		// drawMask can tell a drag still in progress from a finished gesture.
		if (lastEvent != null) lastEvent.recycle();
		lastEvent=MotionEvent.obtain(event);
		
		// Uses raw getAction, so a secondary-pointer down or up carries a pointer index and
		// matches none of these checks.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
      	   handler.postDelayed(mLongPressed, 900);
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
			handler.removeCallbacks(mLongPressed);
		}
		
		// Always returns true, so this view keeps receiving the MOVE and UP events that follow a
		// DOWN.
		dvOnTouchHandler.handleTouch(event, EDIT_MODE);
		invalidate();
		
		return true;
	}

	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no bitmap, or a recycled one, nothing is drawn, not even the mask.
		if (dvBitmap != null && !dvBitmap.isRecycled()) {
			// differ between draw and non-draw modes
			if (EDIT_MODE == EditMode.DRAWING || EditMode.isShape(EDIT_MODE) || EDIT_MODE == EditMode.TEXT) {
				// ### draw mode
				canvas.drawBitmap(dvBitmap, 0, 0, dvPenPaintKeeper.getPaint());
			} else {
				// ### non-draw mode
				
				if (   EDIT_MODE==EditMode.RESIZING){
					// The overlay is drawn through the zoom matrix, then Resizer prints the size
					// and resize percentage for the current scale.
					canvas.drawBitmap(dvBitmap, dvZoomHandler.getZoMatrix(), canvasPaint);
					Resizer.showBitmapSize(canvas,this.getDvBitmap().getWidth(), this.getDvBitmap().getHeight(), dvZoomHandler.getZoNewScale(), this.getDvDisplay().widthPixels, this.getDvDisplay().heightPixels, Resizer.getResizePercent( dvZoomHandler.getZoNewScale()));
				}
				else if (EDIT_MODE == EditMode.STAMP) {
					
					// STAMP positions the overlay with the tool's own zoom matrix, not the view's.
					canvas.drawBitmap(dvBitmap, dvTool.getZoomHandler().getZoMatrix(), dvPenPaintKeeper.getPaint());
					
				} else if (EDIT_MODE == EditMode.MARKER) {
					canvas.drawBitmap(dvBitmap, dvZoomHandler.getZoMatrix(), canvasPaint);

					// Once the marker tool has finished a stroke, a single point is drawn at the
					// tool's pMid as a position hint.
					if (dvTool.finishedDrawing()) {
						 canvas.drawPoint(dvTool.getZoomHandler().getpMid().x,dvTool.getZoomHandler().getpMid().y,dvTool.getPaint() );
					}
					
				} else if (EDIT_MODE == EditMode.BLUR) {
					// The background bitmap is drawn under the overlay with the same matrix; the
					// brush circle's radius is half the stroke width, e.g. width 40 gives radius
					// 20.
					setHasAlpha(true);
					canvas.drawBitmap(dvBackground.getDbBitmap(), dvZoomHandler.getZoMatrix(), canvasPaint);
					canvas.drawBitmap(dvBitmap, dvZoomHandler.getZoMatrix(), canvasPaint);
					if (dvTool.finishedDrawing()) {
						 canvas.drawCircle(dvTool.getZoomHandler()
								 .getpMid().x, dvTool.getZoomHandler().getpMid().y, dvTool
								 .getPaint().getStrokeWidth() / 2, dvTool.getPaint());
					}
				} else {
					canvas.drawBitmap(dvBitmap, dvZoomHandler.getZoMatrix(), canvasPaint);
				}
			}
			drawMask(canvas);
		}
	}
	
	private void setHasAlpha(boolean hasAlpha){
	    if (Build.VERSION.SDK_INT >= 12)
	    	 dvBitmap.setHasAlpha(hasAlpha);
	}

	private void drawMask(Canvas canvas){
		 // While the latest event is a drag and no resize is underway, no mask is drawn and
		 // Ok/Cancel are hidden; masks come back once the gesture ends.
		 if (lastEvent!=null && lastEvent.getAction() == MotionEvent.ACTION_MOVE && !dvOnTouchHandler.isResizing){
			//do not draw mask until the last touch event finishes
			 if (dvToolSettingsBox.getBtnOk().getVisibility() == View.VISIBLE ) {
				 dvToolSettingsBox.hideBtnOkAndBtnCancel();
			 }
		}
		else {
			// In drawing mode the mask is sized from the background bitmap; the fallback branch
			// below sizes it from the overlay.
			if (EDIT_MODE == EditMode.DRAWING && getDvBackground() != null && getDvBackground().getDbBitmap() != null) {
				dvCanvasResizer.drawMask(canvas, dvZoomHandler, getDvBackground().getDbBitmap().getWidth(), getDvBackground().getDbBitmap().getHeight());
			} else {
				if (EDIT_MODE == EditMode.STAMP){
					if (dvTool.finishedDrawing()) {
						// For stamps and shapes the mask and the moved Ok/Cancel buttons appear
						// only after the tool reports it has finished.
						dvCanvasResizer.drawSpecialMask(dvToolSettingsBox.getTop(), canvas, dvTool.getZoomHandler(), getDvBitmap().getWidth(), this.getDvBitmap()
								.getHeight());
						dvToolSettingsBox.moveCancelAndOkBtn(dvCanvasResizer.getPosCancel(), dvCanvasResizer.getPosOk());
					}
				} else 	if (EDIT_MODE == EditMode.TEXT){
					// The text mask is drawn on every pass; only moving the buttons waits for the
					// text to finish.
					dvCanvasResizer.drawSpecialMaskText(dvToolSettingsBox.getTop(), canvas, dvText);
					if (dvText.finishedDrawing()) {
						dvToolSettingsBox.moveCancelAndOkBtn(dvCanvasResizer.getPosCancel(), dvCanvasResizer.getPosOk());
					}
				} else if (EditMode.isShape(EDIT_MODE)) {
					if (dvTool.finishedDrawing()) {
						dvCanvasResizer.drawSpecialMask(dvToolSettingsBox.getTop(), canvas, dvTool);
						dvToolSettingsBox.moveCancelAndOkBtn(dvCanvasResizer.getPosCancel(), dvCanvasResizer.getPosOk());
					}
				
				} else {
					dvCanvasResizer.drawMask(canvas, dvZoomHandler, getDvBitmap().getWidth(), this.getDvBitmap()
							.getHeight());
				}
			}
		}
	}
	
	/**
	 * NONE is turned into ZOOMING. The commit runs before EDIT_MODE changes, so applyChanges still
	 * takes the branch for the mode being left.
	 */
	public void setEditMode(final int mode,boolean putOnUndoList) {
		if (mode==EditMode.NONE){  //workaround
			this.setEditMode(EditMode.ZOOMING,putOnUndoList);
			return;
		}

		dvUndo.putOnUndoListEnabled=putOnUndoList;
		dvEditMode.finishOldEditMode();
		
        // Leaving BLUR skips applyChanges: the zoom state is copied into a fresh handler and a new
        // blank display-sized overlay replaces the old one.
        if (EDIT_MODE != EditMode.BLUR) {
	
            applyChanges();
        } else {
        	//Apply Blur Mask
        	dvZoomHandler=dvZoomHandler.copyZoomHandler(dvZoomHandler,new ZoomHandler(dvContext));
        	dvBitmap = Bitmap.createBitmap(dvDisplay.widthPixels, dvDisplay.heightPixels,
                    Bitmap.Config.ARGB_8888);
           
            dvCanvas.setBitmap(dvBitmap);
                        
            dvBackground.invalidate();
        }
        
        EDIT_MODE = mode;
        
        dvEditMode.applyToolColor();

		dvEditMode.setMode(EDIT_MODE, currentPaint);

		// Whatever putOnUndoList was, undo recording is switched back on whenever the history can
		// be undone.
		if (dvUndo.isUndoAble()==true){
			dvUndo.putOnUndoListEnabled=true;
		}
			
		invalidate();
	}
	


	/**
	 * Synchronized so two commits cannot run against dvBitmap and dvCanvas at once. DRAWING keeps
	 * its overlay and clears it in place; the other non-blur modes hand the overlay to the
	 * background and replace it.
	 */
	public  synchronized void applyChanges() {
		if (EDIT_MODE == EditMode.DRAWING) {
			invalidate();
			dvBackground.setImageBitmap(dvBitmap, dvCanvas, null, dvPenPaintKeeper.getPaint());
			if( !dvBitmap.isRecycled() ){
				dvBitmap.eraseColor(Color.TRANSPARENT);
			} 	
		} else if (EDIT_MODE == EditMode.BLUR) {
			// Draws the background and then a copy of the overlay into dvCanvas, turning dvBitmap
			// into the blended image before it is pushed to undo and blurred.
			Bitmap bit = dvBitmap.copy(Bitmap.Config.ARGB_8888, true);
			dvCanvas.drawBitmap(dvBackground.dbBitmap, 0, 0, canvasPaint);
			dvCanvas.drawBitmap(bit, 0, 0, canvasPaint);
			bit.recycle();
			dvUndo.putOnUndoList(dvBitmap);
			dvBackground.setImageBitmap(dvBitmap, dvCanvas, null, null);
			// Alpha is set off and then on, leaving the bitmap marked as having alpha on API 12
			// and up.
			setHasAlpha(false);
			setHasAlpha(true);
			dvBackground.blurImage();
            invalidate();
		} else {
			if (dvBitmap != null) {
				if (EDIT_MODE == EditMode.TEXT) {
					dvBackground.setImageBitmap(dvBitmap, dvCanvas, null, dvPenPaintKeeper.getPaint());
					if (dvEditText.getVisibility() == View.VISIBLE) {
						dvEditText.setVisibility(View.GONE);
					}
					// Text, shape and stamp commits give the next overlay a fresh Canvas; other
					// modes reuse dvCanvas.
					dvCanvas= new Canvas();
				} else if (EditMode.isShape(EDIT_MODE)) {
					dvBackground.setImageBitmap(dvBitmap, dvCanvas, null, dvPenPaintKeeper.getPaint());
					dvCanvas= new Canvas();
				} else if (EDIT_MODE == EditMode.STAMP) {
					dvBackground.setImageBitmap(dvBitmap, dvCanvas, dvTool.getZoomHandler(), dvPenPaintKeeper.getPaint());
					dvCanvas= new Canvas();
				} else {
					if (EDIT_MODE ==EditMode.MARKER){
						dvBackground.preparedForMarker=false;
					}
					dvBackground.setImageBitmap(dvBitmap, dvCanvas, null, null);
				}
				// The new overlay always matches the display, e.g. 1080x1920 ARGB_8888, whatever
				// the image size.
				dvBitmap = Bitmap.createBitmap(dvDisplay.widthPixels, dvDisplay.heightPixels,
						Bitmap.Config.ARGB_8888);
				dvBitmap.eraseColor(Color.TRANSPARENT);
				dvCanvas.setBitmap(dvBitmap);
			}
		}
		// Asks for undo to be enabled; setUndoClickEnabled turns this off when nothing is
		// undoable.
		this.setUndoClickEnabled(true,false);

	}

	
	/**
	 * Outside zooming, it switches to zooming (committing with undo), recentres for the new
	 * metrics, switches back without undo and restores the colour icon; dvDisplay itself is not
	 * updated.
	 */
	public void handleOriChange(DisplayMetrics dis) {
		if (EDIT_MODE != EditMode.ZOOMING) {
			int lastEdit = EDIT_MODE;
			setEditMode(EditMode.ZOOMING, true);
			dvZoomHandler.centerPic(dis.widthPixels, dis.heightPixels, dvBitmap);
			setEditMode(lastEdit,false);
			dvToolSettingsBox.setColorIconFromEditMode(lastEdit);
		} else {
			dvZoomHandler.centerPic(dis.widthPixels, dis.heightPixels, dvBitmap);
		}
	}
	public DrawView getDrawView() {
		return this;
	}
	
	/**
	 * Zooming and marker return the overlay itself. Cropping and resizing switch to zooming first
	 * and return dvBitmap as it stands after that switch. Other modes return the background's
	 * bitmap, and blur first copies the overlay into it.
	 */
	public Bitmap getBitmap(){
		Bitmap returnPic;
		if (EDIT_MODE != EditMode.ZOOMING && EDIT_MODE != EditMode.MARKER) {
			if (EDIT_MODE == EditMode.BLUR){
				dvBackground.dbBitmap= getDvBitmap().copy(Bitmap.Config.ARGB_8888, true);
				dvBackground.setImageBitmap(getDvBitmap(), getDvCanvas(), null, null);
				dvBackground.getDbCanvas().setBitmap(dvBackground.dbBitmap);
			} else if (EDIT_MODE == EditMode.CROPPING || EDIT_MODE == EditMode.RESIZING) {
				this.setEditMode(EditMode.ZOOMING,true);
				return dvBitmap;
			}
			returnPic = dvBackground.getDbBitmap();
		} else {
			returnPic = dvBitmap;
		}
		
		return returnPic;
	}
	
	/**
	 * Undo temporaries are cleared and the mode is set to zooming without undo. The undo button
	 * ends up disabled even if the commit enabled it.
	 */
	public void setBitmap(Bitmap newBitmap ){
		updateBitmapAndScale(newBitmap); 

		
		dvUndo.deleteAllTemporaryPics();
		this.setEditMode(EditMode.ZOOMING,false);
		
		Runnable runnable = new Runnable() 
        {	
           public void run()
            {
        	   // dvBitmap is read when this runs, one second later, not when it was posted.
        	   dvUndo.setOriginalBitmap(dvBitmap);
        	   dvUndo.putOnUndoListEnabled=true;          
            }
        }; 
        new Handler().postDelayed(runnable, 1000);  
		this.setUndoClickEnabled(false, false);
        
	}
	
	/**
	 * Leaves mode and undo untouched; only the overlay, its canvas, the background and the zoom
	 * scale are reset for the new picture.
	 */
	public void updateBitmapAndScale(Bitmap newBitmap ){
		dvBitmap = PicOperations.resizePicToDisplaySize(newBitmap, dvDisplay);
		dvCanvas = new Canvas(dvBitmap);
		if(dvBackground!=null){
			dvBackground.reset();
		}
		dvZoomHandler.scaleToDisplaySize(dvDisplay, dvBitmap);

		invalidate();
	}
	public Bitmap getDvBitmap() {
		return dvBitmap;
	}

	public void setDvBitmap(Bitmap dvBitmap) {
		this.dvBitmap = dvBitmap;
	}

	public Canvas getDvCanvas() {
		return dvCanvas;
	}

	public void setDvCanvas(Canvas dvCanvas) {
		this.dvCanvas = dvCanvas;
	}

	public Tool getDvTool() {
		return dvTool;
	}

	public void setDvTool(Tool dvTool) {
		this.dvTool = dvTool;
	}

	public ZoomHandler getDvZoomHandler() {
		return dvZoomHandler;
	}

	public void setDvZoomHandler(ZoomHandler dvZoomHandler) {
		this.dvZoomHandler = dvZoomHandler;
	}

	public ToolSettingsBox getDvToolSettingsBox() {
		return dvToolSettingsBox;
	}

	public void setDvToolSettingsBox(ToolSettingsBox dvToolSettingsBox) {
		this.dvToolSettingsBox = dvToolSettingsBox;
	}
	
	/**
	 * Same effect as setCurrentPaint.
	 */
	public void setOldPaint(Paint paint) {
		this.currentPaint = paint;
	}
	
	public DrawBgView getDvBackground() {
		return dvBackground;
	}
	
	public void setDvBackground(DrawBgView dvBackground) {
		this.dvBackground = dvBackground;
	}

	public CropView getDvCropView() {
		return dvCropView;
	}
	
	public void setDvCropView(CropView dvCropView) {
		this.dvCropView = dvCropView;
	}

	public FrameLayout getDvMainLayout() {
		return dvMainLayout;
	}
	
	public void setDvMainLayout(FrameLayout dvMainLayout) {
		this.dvMainLayout = dvMainLayout;
	}

	public DisplayMetrics getDvDisplay() {
		return dvDisplay;
	}

	public void setDvDisplay(DisplayMetrics dvDisplay) {
		this.dvDisplay = dvDisplay;
	}

	public Text getDvText() {
		return dvText;
	}

	public void setDvText(Text dvText) {
		this.dvText = dvText;
	}

	public EditMode getDvEditMode() {
		return dvEditMode;
	}
	
	public Paint getCurrentPaint() {
		return currentPaint;
	}

	public void setCurrentPaint(Paint currentPaint) {
		this.currentPaint = currentPaint;
	}

	public Paint getMarkerPaint() {
		return markerPaint;
	}

	public void setMarkerPaint(Paint markerPaint) {
		this.markerPaint = markerPaint;
	}

	public Undo getDvUndo() {
		return dvUndo;
	}

	public void setDvUndo(Undo dvUndo) {
		this.dvUndo = dvUndo;
	}

	public ToolboxContent getDvToolboxContent() {
		return dvToolboxContent;
	}

	public void setDvToolboxContent(ToolboxContent dvToolboxContent) {
		this.dvToolboxContent = dvToolboxContent;
	}
	
	public boolean isPendingApply() {
		return pendingApply;
	}

	public void setPendingApply(boolean pendingApply) {
		this.pendingApply = pendingApply;
	}

	public float getOldToolSize() {
		return oldToolSize;
	}

	public void setOldToolSize(float oldToolSize) {
		this.oldToolSize = oldToolSize;
	}
	
	public float getOldTextSize() {
		return oldTextSize;
	}

	public void setOldTextSize(float oldTextSize) {
		this.oldTextSize = oldTextSize;
	}

	/**
	 * Returns the CanvasResizer, which also draws masks and supplies the Ok/Cancel positions.
	 */
	public CanvasResizer getDvResizeCanvas() {
		return dvCanvasResizer;
	}

	public void setDvResizeCanvas(CanvasResizer dvCanvasResizer) {
		this.dvCanvasResizer = dvCanvasResizer;
	}

	public StampDialog getDvStampDialog() {
		return dvStampDialog;
	}

	public void setDvStampDialog(StampDialog dvStampDialog) {
		this.dvStampDialog = dvStampDialog;
	}

	public Tool getDvPenPaintKeeper() {
		return dvPenPaintKeeper;
	}
	
	public boolean isUndoClickEnabled() {
		return undoClickEnabled;
	}

	/**
	 * Unless forced, a request to enable is turned off when nothing is undoable. When disabled
	 * with redo still available, only undo is greyed and both buttons stay shown; with no redo
	 * both are hidden.
	 */
	public void setUndoClickEnabled(boolean undoClickEnabled, boolean forced) {
		if (!getDvUndo().isUndoAble() && forced==false  ){
			 undoClickEnabled=false;
		}
		
		this.undoClickEnabled = undoClickEnabled;
		if (this.undoClickEnabled  ){
			this.getDvToolSettingsBox().setEnabledStyleUndo();
			this.getDvToolSettingsBox().showUndoAndRedoButtons();
		}
		else {
		  if (getDvUndo().isRedoAble()){
			 this.getDvToolSettingsBox().setDisabledStyleUndo();
		  }
		  else {
			this.getDvToolSettingsBox().setDisabledStyleRedo();
			this.getDvToolSettingsBox().hideUndoAndRedoButtons();
		  }
		}
		
	}

	public Paint getCanvasPaint() {
		return canvasPaint;
	}

	public void setCanvasPaint(Paint canvasPaint) {
		this.canvasPaint = canvasPaint;
	}
	
	public EditText getDvEditText() {
		return dvEditText;
	}

	public void setDvEditText(EditText dvEditText) {
		this.dvEditText = dvEditText;
	}

	/**
	 * Returns the button looked up in the constructor, or whatever setBtnOk stored since.
	 */
	public ImageButton getBtnOk() {
		return btnOk;
	}

	public void setBtnOk(ImageButton btnOk) {
		this.btnOk = btnOk;
	}

	public ImageButton getBtnCancel() {
		return btnCancel;
	}

	public void setBtnCancel(ImageButton btnCancel) {
		this.btnCancel = btnCancel;
	}

}

/*
 * Shows screenshot thumbnails from a list of file paths, inside views it looks up in a given root
 * layout, and runs the multi-select mode used to delete or share them. The constructor builds the
 * thumbnails and wires the buttons at once. Lists over 30 paths are split into pages with one
 * numbered button each. A page click copies that page's slice into alPagePaths, and loadThumbnails
 * hands the slice to a background loader. The loader and the selecting flag are static, so all
 * adapters share them. addToSelectedList and removeFromSelectedList keep alSelected and the count
 * label in step, and the delete, share and cancel buttons act on that list.
 */
package com.elnevex.snap.ScreenshotCapturer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnevex.snap.R;
import com.elnevex.snap.utils.GeneralUtils;
import com.elnevex.snap.utils.IntentCreator;
import com.elnevex.snap.utils.ViewUtils;
import com.elnevex.snap.views.FlowLayout;

import java.util.ArrayList;

public class SnapThumbnailAdapter {


    //snap types
    public static final int SNAP_PICS = 0;
    public static final int GALLERY_PICS = 1;
    public static final int SYSTEM_PICS = 2;
    public static int type = -1;

    // selection view
    private FlowLayout flLaTakenScreenshots;
    private LinearLayout liLaScreenshotPages;
    private TextView tvSelectedCount;
    private ImageButton imgBtnDelete, imgBtnShare;
    private Button btnCancel;
    private Context context;
    private IThumbnailHandler iThumbnailHandler;
    private ArrayList<SnapThumbnail> alSelected;
    /**
     * Static, so one selecting state is shared by all adapters; isSelecting() and setSelecting
     * read and write this single value.
     */
    protected static boolean isSelecting = false;
    private ArrayList<String> alPaths;
    /**
     * Static so that loading a page can cancel a loader still running for an earlier page,
     * including one started by another adapter.
     */
    private static AsyncThumbnailLoader asyncThumbnailLoader;

    //ViewPagerThingies
    private ArrayList<Button> alPageButtons;
    /**
     * Compared against the zero-based tag of a clicked page button, so a click on the page already
     * shown does nothing; each accepted page click sets it to that tag.
     */
    private int currentPage = 1;
    private Button btnLast;
    private ArrayList<String> alPagePaths;
    /**
     * Thumbnail width in pixels, passed to every loader and to thumbnails made by addScreenshot;
     * set once in the constructor.
     */
    int width = 0;

    public SnapThumbnailAdapter(Context context, ArrayList<String> alPaths, IThumbnailHandler iThumbnailHandler, RelativeLayout reLaRootScreenCapture, int width) {
        this.context = context;
        this.alPaths = alPaths;
        this.iThumbnailHandler= iThumbnailHandler;

        // Each of these views is used right away by setUpThumbnails and setUpButtons, so the root
        // layout has to contain all six ids.
        flLaTakenScreenshots = (FlowLayout) reLaRootScreenCapture.findViewById(R.id.flLaTakenScreenshots);
        liLaScreenshotPages = (LinearLayout) reLaRootScreenCapture.findViewById(R.id.liLaScreenshotPages);
        tvSelectedCount = (TextView) reLaRootScreenCapture.findViewById(R.id.tvSelectedCount);
        imgBtnDelete = (ImageButton) reLaRootScreenCapture.findViewById(R.id.imgBtnDelete);
        imgBtnShare = (ImageButton) reLaRootScreenCapture.findViewById(R.id.imgBtnShare);
        btnCancel = (Button) reLaRootScreenCapture.findViewById(R.id.btnCancel);

        if (width > 20){
            this.width = width;
        }
        else {
            // fall back to a default thumbnail width
            this.width = (int) GeneralUtils.getDpSize(context, 100);
        }
        setUpThumbnails();
        setUpButtons();
    }


    /**
     * Loads the paths into snapthumbnail views and add them to the flLaTakenScreenshots.
     */
    private void setUpThumbnails() {
        liLaScreenshotPages.removeAllViews();
        // Up to 30 paths fit on one page with no page buttons. Past that, the page count is
        // rounded up: 65 paths give (65 + 29) / 30 = 3 pages.
        if (alPaths.size() > 30) {
            final int pages = (alPaths.size() + 29) / 30;
            alPageButtons = new ArrayList<>();

            final int padding = (int) GeneralUtils.getDpSize(context, 24);

            for (int i = 0; i< pages; i++){
                final Button btnPage = new Button(context);
                btnPage.setText((i+1)+"");
                btnPage.setBackgroundResource(R.drawable.style_zoom_btn_bg);
                btnPage.setPadding(padding, padding/2, padding, padding/2);
                btnPage.setTextColor(context.getResources().getColor(R.color.holo_blue_light));
                // The zero-based tag identifies the page for the currentPage check in the click
                // handler.
                btnPage.setTag(i);
                alPageButtons.add(btnPage);

                btnPage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (currentPage != (Integer) v.getTag()) {
                            // The newly chosen button shrinks and the previously chosen one grows
                            // back, so only the current page's button looks pressed.
                            ViewUtils.scaleSmaller(context, v);
                            if (btnLast != null) {
                                ViewUtils.scaleBigger(context, btnLast);
                            }

                            btnLast = btnPage;
                            currentPage = (Integer) btnPage.getTag();
                            flLaTakenScreenshots.removeAllViews();

                            // The button text is i + 1, so the slice starts at 30 * i. For page 3
                            // of 65 paths, indexStart is 60, and indexEnd of 90 is clamped to 65.
                            int indexStart = 30 * (Integer.parseInt(btnPage.getText().toString()) - 1);
                            int indexEnd = indexStart + 30;

                            if (alPaths.size() < indexEnd) {
                                indexEnd = alPaths.size();
                            }

                            alPagePaths = new ArrayList<String>();

                            for (int i = indexStart; i < indexEnd; i++) {
                                alPagePaths.add(alPaths.get(i));
                            }

                            loadThumbnails();
                        }
                    }
                });

                // The button is added before its layout params are read, because a new view has no
                // LinearLayout.LayoutParams to cast until the LinearLayout assigns them in
                // addView.
                liLaScreenshotPages.addView(btnPage);
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) btnPage.getLayoutParams();
                param.setMargins(padding/3, 0, 0, 0);
                btnPage.setLayoutParams(param);
            }

            if (alPageButtons.get(0) != null){
                // Simulates a click on the first page button, so page 1 is sliced and loaded
                // without user input.
                alPageButtons.get(0).performClick();
            }
        }
        else {
            // With 30 or fewer paths the page is the whole list itself, not a copy, so paths later
            // inserted by addScreenshot are also in alPagePaths.
            alPagePaths = alPaths;
            loadThumbnails();
        }
    }

    private void loadThumbnails() {
        // The nested test reduces to a PENDING status. A loader not yet started is replaced and a
        // new one runs at once. A RUNNING one is cancelled, and the restart is left to
        // checkCancelledAndExecuteAgain.
        if (asyncThumbnailLoader != null && (asyncThumbnailLoader.getStatus() == AsyncTask.Status.RUNNING || asyncThumbnailLoader.getStatus() == AsyncTask.Status.PENDING)){
                if (asyncThumbnailLoader.getStatus() != AsyncTask.Status.RUNNING && asyncThumbnailLoader.getStatus() == AsyncTask.Status.PENDING){
                asyncThumbnailLoader = new AsyncThumbnailLoader();
                // The run's data is passed through this onPreExecute overload before execute
                // starts the task.
                asyncThumbnailLoader.onPreExecute(context, iThumbnailHandler, alPagePaths, width, flLaTakenScreenshots);
                asyncThumbnailLoader.execute();
            }
            else {
                asyncThumbnailLoader.cancel(true);
                checkCancelledAndExecuteAgain();
            }
        }
        else {
            asyncThumbnailLoader = new AsyncThumbnailLoader();
            asyncThumbnailLoader.onPreExecute(context, iThumbnailHandler, alPagePaths, width, flLaTakenScreenshots);
            asyncThumbnailLoader.execute();
        }
    }

    private void checkCancelledAndExecuteAgain() {
        // The Handler posts to the looper of the calling thread, and each check runs 100 ms after
        // it is posted.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // alPagePaths is read when the check runs, so the restart loads whichever page was
                // chosen last. Because cancel(true) makes isCancelled() true, the first check
                // normally restarts the loader; otherwise it polls again every 100 ms.
                if (asyncThumbnailLoader.isCancelled() || asyncThumbnailLoader.getStatus() != AsyncTask.Status.RUNNING){
                    asyncThumbnailLoader = new AsyncThumbnailLoader();
                    asyncThumbnailLoader.onPreExecute(context, iThumbnailHandler, alPagePaths, width, flLaTakenScreenshots);
                    asyncThumbnailLoader.execute();
                }
                else {
                    checkCancelledAndExecuteAgain();
                }
            }
        }, 100);
    }

    protected void addToSelectedList(SnapThumbnail thumb){
        // Selected thumbnails are shown shrunk, and removeFromSelectedList grows them back.
        ViewUtils.scaleSmaller(context, thumb.getRootView());
        thumb.setSelected(true);

        // The list is created lazily because delete and cancelSelecting reset it to null.
        if (alSelected == null){
            this.alSelected = new ArrayList<>();
        }

        alSelected.add(thumb);
        tvSelectedCount.setText(alSelected.size() + "");
    }

    protected void removeFromSelectedList(SnapThumbnail thumbnail){
        ViewUtils.scaleBigger(context, thumbnail.getRootView());
        thumbnail.setSelected(false);

        if (alSelected == null){
            this.alSelected = new ArrayList<>();
        }

        // Matching is by path, not by object. Only the first entry with that path is removed, and
        // nothing is removed if none matches.
        for(int i = 0; i < alSelected.size(); i++){
            if (alSelected.get(i).getPath().equals(thumbnail.getPath())){
                alSelected.remove(i);
                break;
            }
        }

        tvSelectedCount.setText(alSelected.size() + "");
    }

    private void setUpButtons() {
        imgBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alSelected != null && alSelected.size() > 0) {
                    for (int i = 0; i < alSelected.size(); i++) {
                        alSelected.get(i).deleteFile();
                        ViewUtils.slideOutToBottomFromEight(context, alSelected.get(i).getRootView());
                    }

                    // The list is dropped so the next selection starts empty, and the count label
                    // is blanked rather than set to 0.
                    alSelected = null;
                    iThumbnailHandler.onDeleteSnap();
                    tvSelectedCount.setText("");
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.fadeInView(context, v, true);
                iThumbnailHandler.onSelectingModeChanged(false);
                cancelSelecting();
            }
        });

        imgBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.fadeInView(context, v, true);

                ArrayList<String> alSelectedPaths = new ArrayList<>();

                if (alSelected != null && alSelected.size() > 0) {
                    for (SnapThumbnail thumb : alSelected) {
                        alSelectedPaths.add(thumb.getPath());
                    }

                    // Reached only with at least one selection, so an empty selection starts no
                    // share activity.
                    Intent shareIntent = IntentCreator.createShareMultipleFilesIntent(alSelectedPaths);
                    context.startActivity(shareIntent);
                }
            }
        });
    }

    public void cancelSelecting(){
        // Selected thumbnails are unmarked and faded in before the shared selecting flag is
        // cleared and the list is dropped.
        if (alSelected != null && alSelected.size() > 0){
            for (SnapThumbnail thumb : alSelected){
                thumb.setSelected(false);
                ViewUtils.fadeInView(context, thumb.getRootView(), true);
            }
        }

        setSelecting(false);
        alSelected = null;
    }

    public boolean isSelecting() {
        return isSelecting;
    }

    protected void setSelecting(boolean isSelecting) {
        SnapThumbnailAdapter.isSelecting = isSelecting;
    }

    public ArrayList<String> getPaths() {
        return alPaths;
    }

    public void addScreenshot(String absolutePath) {
        // The new path goes to the front of alPaths and its view to the front of the flow layout,
        // so the newest screenshot shows first. The path is added even when the thumbnail has no
        // root view.
        alPaths.add(0, absolutePath);
        SnapThumbnail thumbnail = new SnapThumbnail(context, absolutePath, width);
        thumbnail.setUpClickListeners(iThumbnailHandler);
        if (thumbnail.getRootView() != null) {
            flLaTakenScreenshots.addView(thumbnail.getRootView(), 0);
        }
    }

    /**
     * Returns true when the given paths differ from the listed ones, in content or order.
     */
    public boolean hasAnythingChanged(ArrayList<String> paths) {
        // ArrayList.equals compares size and then each element in order, and returns false for
        // null, so a null argument counts as a change.
        if (!getPaths().equals(paths)){
            return true;
        }
        else {
            return false;
        }
    }
}

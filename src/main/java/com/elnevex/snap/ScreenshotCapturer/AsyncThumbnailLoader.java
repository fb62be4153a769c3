/*
 * Builds a SnapThumbnail for each screenshot path on a background thread and shows them in a
 * FlowLayout. The caller must first call the custom onPreExecute overload with the context,
 * handler, paths, width and layout, then execute. Progress updates pass snapshots of the growing
 * list, and every update rebuilds the whole layout from them. The first update tells the handler
 * that progress is done.
 */
package com.elnevex.snap.ScreenshotCapturer;

import android.content.Context;
import android.os.AsyncTask;

import com.elnevex.snap.views.FlowLayout;

import java.util.ArrayList;

public class AsyncThumbnailLoader extends AsyncTask<String, ArrayList<SnapThumbnail>, ArrayList<SnapThumbnail>> {

    private IThumbnailHandler iThumbnailHandler;
    private FlowLayout layout;
    ArrayList<String> paths;

    private boolean executeAgain;
    private boolean running;

    private int width = 0;

    private ArrayList<SnapThumbnail> thumbs;
    private Context context;

    /**
     * The framework does not call this overload, because it is not AsyncTask's no-argument
     * onPreExecute. updateIndex is paths/9: 100 paths give 11. Under 9 paths it is 0, but index
     * then never reaches 30, so the modulo is never evaluated.
     */
    public void onPreExecute(Context context, IThumbnailHandler iThumbnailHandler, ArrayList<String> pathsToScreenshots, int mSnapThumbWidth, FlowLayout flLaTakenScreenshots) {
        this.context = context;
        this.iThumbnailHandler = iThumbnailHandler;
        paths = pathsToScreenshots;
        width = mSnapThumbWidth;
        layout = flLaTakenScreenshots;

        // only update 10 times the whole list
        updateIndex = pathsToScreenshots.size() / 9;

        thumbs = new ArrayList<SnapThumbnail>();
    }

    int index = 0;
    int updateIndex = 10;
    boolean progressHidden = false;

    @Override
    protected ArrayList<SnapThumbnail> doInBackground(String... strings) {
        running = true;

        for (int i = 0; i < paths.size(); i++) {

            thumbs.add(new SnapThumbnail(context, paths.get(i), width));

            index++;

            // The first 29 thumbnails are each published, then every updateIndex-th. With 100
            // paths, that is 1 to 29, then 33, 44, 55, 66, 77, 88 and 99.
            if (index < 30 || index % updateIndex == 0) {
                // Publishes a copy, since this thread keeps appending to the list.
                ArrayList<SnapThumbnail>[] asyncResult = new ArrayList[]{
                        new ArrayList<SnapThumbnail>(thumbs)
                };
                publishProgress(asyncResult);
            }
        }

        // Returns the live list, which onPostExecute uses for the final rebuild.
        return thumbs;
    }

    @Override
    protected void onProgressUpdate(ArrayList<SnapThumbnail>[] values) {
        super.onProgressUpdate(values);
        if (values != null && values.length > 0)
            setUpThumbnailList(values[0]);

        // progressDone runs once. With no paths there is no progress update, so it is never
        // called.
        if (progressHidden == false) {
            progressHidden = true;
            iThumbnailHandler.progressDone();
        }
    }

    @Override
    protected void onPostExecute(ArrayList<SnapThumbnail> thumbnails) {
        super.onPostExecute(thumbnails);
        setUpThumbnailList(thumbnails);

        running = false;
    }

    /**
     * Clears the layout first, so the same root views can be added again on each rebuild.
     */
    private void setUpThumbnailList(ArrayList<SnapThumbnail> thumbs) {
        // reinit layout
        layout.removeAllViews();

        for (int i = 0; i < thumbs.size(); i++) {
            SnapThumbnail thumb = thumbs.get(i);
            setUpThumbnail(thumb);

        }
    }

    private void setUpThumbnail(final SnapThumbnail thumb) {

        thumb.setUpClickListeners(iThumbnailHandler);

        // Thumbnails without a root view are skipped.
        if (thumb.getRootView() != null)
            layout.addView(thumb.getRootView());
    }


    /**
     * True from the start of doInBackground until onPostExecute. It stays true if the task is
     * cancelled, since onPostExecute then does not run.
     */
    public boolean isRunning() {
        return running;
    }

    public void setExecuteAgain(boolean executeAgain) {
        this.executeAgain = executeAgain;
    }
}

/*
 * Draws a video trim bar: a strip of thumbnails decoded through a MediaMetadataRetriever, two
 * draggable handles marking start and end fractions of the video, and the start, end and
 * selected-length times above the strip. setVideoPath opens the retriever, reads the duration and
 * resets the handles to 0 and 1. The first onDraw with no frames and no task then calls
 * reloadFrames, which decodes thumbnails one at a time on the AsyncTask thread pool, each finished
 * one starting the next. Dragging updates progressLeft or progressRight and reports millisecond
 * times to the ProgressListener. clearFrames and release recycle the bitmaps and cancel the
 * running task.
 */
package mobi.oblenex.ridat.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import audiomixer.cutvideo.videotomp3.add_music.R;
import app.convert.util.Logger;
import app.convert.util.MediaUtils;
import mobi.oblenex.ridat.view.ViewUtils;

import java.util.ArrayList;

public class VideoTimelineView extends View {

    /**
     * Guards the retriever: a frame decoded on the pool thread never overlaps its release on the
     * UI thread. Static, so it is one lock for every instance.
     */
    private static final Object RETRIEVER_LOCK = new Object();

    public interface ProgressListener
    {
        /**
         * left is true when the start handle moved; both times are the handle fractions multiplied
         * by videoLength, so they are in milliseconds.
         */
        void onProgressChanged(boolean left, long leftProgress, long rightProgress);
    }

    Rect bounds = new Rect();
    private int textBaseline;
    /**
     * Duration in milliseconds, 0 until setVideoPath reads it successfully.
     */
    private long videoLength = 0;
    /**
     * Handle positions as fractions of the track width; the drag clamping in onTouchEvent keeps
     * the left one at or before the right one and both inside the track.
     */
    private float progressLeft = 0.0f;
    private float progressRight = 1.0f;
    private boolean pressLeft = false;
    private boolean pressRight = false;
    /**
     * Pixel offset between the touch-down point and the grabbed handle, subtracted on each move so
     * the handle does not jump to the finger.
     */
    private float pressDif = 0;

    Drawable thumbDrawable;
    Drawable thumbDrawable2;

    private Paint handlePaint;
    private Paint whitePaint;

    private MediaMetadataRetriever mediaMetadataRetriever = null;

    private ProgressListener listener = null;
    /**
     * Thumbnails in strip order; an entry is null when its frame failed to decode, and onDraw
     * still gives it a slot.
     */
    private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
    /**
     * Set to each new load task and cleared only by clearFrames and release; onDraw starts a load
     * only when this is null and frames is empty.
     */
    private AsyncTask<Integer, Integer, Bitmap> currentTask = null;
    private Context context;
    private int frameTop;
    private int frameBottom;
    /**
     * Milliseconds between consecutive thumbnails: the duration divided by framesToLoad.
     */
    private long frameTimeOffset;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int framesToLoad = 0;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
    private Paint accentTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);


    public VideoTimelineView(Context context) {
        super(context);
        initialize(context);
    }


    public float getLeftProgress() {
        return progressLeft;
    }

    public float getRightProgress() {
        return progressRight;
    }

    public long getVideoLength() {
        return this.videoLength;
    }

    protected void onDraw(Canvas canvas) {
        // The track spans the width minus 46dp and starts 16dp in, and a handle sits at 16dp plus
        // track width times its fraction. Example with dpToPx giving 3 px per dp on a 1080px view:
        // the track is 942px, and progressLeft 0.5 puts left at 471 + 48 = 519.
        int videoWitdh = getMeasuredWidth() - ViewUtils.dpToPx(getContext(), 46);

        Logger.log("ccccccc " + videoWitdh);
        int left = (int) (videoWitdh * progressLeft) + ViewUtils.dpToPx(getContext(), 16);
        int right = (int) (videoWitdh * progressRight) + ViewUtils.dpToPx(getContext(), 16);
        canvas.save();
        // Clips thumbnails and outline bars to the track, from 16dp to 4dp past its right end; the
        // restore below lifts the clip before the handle drawables are drawn.
        canvas.clipRect(ViewUtils.dpToPx(getContext(), 16), frameTop, ViewUtils.dpToPx(getContext(), 20) + videoWitdh, frameBottom + ViewUtils.dpToPx(getContext(), 2));
        // Lazy load: the first draw of a new view, or the first draw after clearFrames, starts
        // decoding from frame 0, and the thumbnails appear on later draws.
        if(frames.isEmpty() && currentTask == null){
            reloadFrames(0);
        }
        else {
            int offset = 0;
            for(Bitmap frame : frames){
                if(frame != null){
                    // Each slot is frameWidth wide and offset counts null entries too, so a failed
                    // frame leaves a gap and later thumbnails keep their place.
                    canvas.drawBitmap(frame, ViewUtils.dpToPx(getContext(), 16) + offset * frameWidth, frameTop, null);
                }
                offset++;
            }
        }

        // Two vertical bars at the handles, plus two horizontal bars joining them along the top
        // and bottom edges, outline the selected range.
        canvas.drawRect(left, frameTop, left + ViewUtils.dpToPx(getContext(), 5), frameBottom + ViewUtils.dpToPx(getContext(), 2), handlePaint);
        canvas.drawRect(right - ViewUtils.dpToPx(getContext(), 1), frameTop, right + ViewUtils.dpToPx(getContext(), 4), frameBottom + ViewUtils.dpToPx(getContext(), 2), handlePaint);

        canvas.drawRect(left + ViewUtils.dpToPx(getContext(), 2), frameTop, right + ViewUtils.dpToPx(getContext(), 4), frameTop + ViewUtils.dpToPx(getContext(), 2), handlePaint);
        canvas.drawRect(left + ViewUtils.dpToPx(getContext(), 2), frameBottom, right + ViewUtils.dpToPx(getContext(), 4), frameBottom + ViewUtils.dpToPx(getContext(), 2), handlePaint);
        canvas.restore();


        // The handle drawables come after restore so they can extend outside the clip, 9dp left
        // and 13dp right of each handle position.
        thumbDrawable.setBounds(left  - ViewUtils.dpToPx(getContext(), (11 - 2)), frameTop , left  + ViewUtils.dpToPx(getContext(), (15 - 2)), frameBottom + ViewUtils.dpToPx(getContext(), 2));
        thumbDrawable.draw(canvas);
        thumbDrawable2.setBounds(right - ViewUtils.dpToPx(getContext(), (11 - 2)), frameTop , right + ViewUtils.dpToPx(getContext(), (15 - 2)), frameBottom + ViewUtils.dpToPx(getContext(), 2));
        thumbDrawable2.draw(canvas);
        Log.d("xxxxxxx", " " + ViewUtils.dpToPx(getContext(), 40) + "__" + videoWitdh + ViewUtils.dpToPx(getContext(), 20));
        // The start and end times sit over their ends of the track and the selected length sits in
        // the middle; each is centered on its x by the CENTER alignment set in initialize.
        canvas.drawText(MediaUtils.formatTime((long) (progressLeft * videoLength)), ViewUtils.dpToPx(getContext(), 46-16), textBaseline - textPaint.getTextSize() / 2, textPaint);
        canvas.drawText( MediaUtils.formatTime((long) (progressRight * videoLength)), videoWitdh + ViewUtils.dpToPx(getContext(), 16),
                textBaseline - textPaint.getTextSize() / 2, textPaint);
        canvas.drawText( MediaUtils.formatTime((long) ((progressRight-progressLeft) * videoLength)), getWidth()/2,
                textBaseline - textPaint.getTextSize() / 2, textPaint);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        // The desired height is the bottom of the strip plus one text size of margin; the width
        // stays as super measured it.
        int h = this.frameBottom + getResources().getDimensionPixelSize(R.dimen._10ssp);
        int heightSize = h;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Any mode but UNSPECIFIED caps the height at the offered size.
        if (heightMode != MeasureSpec.UNSPECIFIED) {
            heightSize = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(getMeasuredWidth(),heightSize);
    }


    boolean selected;

    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled()) {
            return false;
        }

        if (event == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        int videoL = getMeasuredWidth() - ViewUtils.dpToPx(getContext(), 46);
        // Recomputes the same handle pixels as onDraw, so hit testing matches what is drawn.
        int left = (int) (videoL * progressLeft) + ViewUtils.dpToPx(getContext(), 16);
        int right = (int) (videoL * progressRight) + ViewUtils.dpToPx(getContext(), 16);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int swipeTolerance = ViewUtils.dpToPx(getContext(),  20);
            // The left handle's hit zone reaches 20dp to its left but only 5dp to its right, and
            // the right handle's zone the reverse, so when the handles meet a touch picks the side
            // it lands on; the left handle is tested first.
            if (left - swipeTolerance <= x && x <= left + swipeTolerance/4 && y >= 0 && y <= this.getMeasuredHeight()) {
                pressLeft = true;
                pressDif = (int)(x - left);
                // Stops a scrolling parent from taking over the gesture while a handle is being
                // dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            } else if (right - swipeTolerance/4<= x && x <= right + swipeTolerance && y >= 0 && y <= this.getMeasuredHeight()) {
                pressRight = true;
                pressDif = (int)(x - right);
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (pressLeft) {
                pressLeft = false;
                return true;
            } else if (pressRight) {
                pressRight = false;
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (pressLeft) {
                // right is reused here to hold the clamped new left position: below 16dp it snaps
                // to the track start, otherwise it is the lesser of the finger position and the
                // current right handle.
                left = (int) (x - pressDif);
                // the left handle may not pass the right one
                if(left < ViewUtils.dpToPx(getContext(), 16))
                    right = ViewUtils.dpToPx(getContext(), 16);
                else if(left <= right)
                    right = left ;
                // Converts the pixel back to a fraction; with a 942px track and a 48px start, a
                // clamped position of 519px gives (519 - 48) / 942 = 0.5.
                progressLeft = (float)(right - ViewUtils.dpToPx(getContext(), 16))/(float)videoL;
                if(listener != null){
                    listener.onProgressChanged(true, (long)(progressLeft * videoLength), (long)(progressRight * videoLength));
                }
                invalidate();

                return true;
            } else if (pressRight) {
                // Mirrors the left case, with left holding the result: the right handle stays at
                // or after the left handle and at or before the track end, 16dp plus the track
                // width.
                right = (int) (x - pressDif);
                if(right < left){
                    right = left;
                }else if(right > videoL + ViewUtils.dpToPx(getContext(), 16)){
                    left = videoL + ViewUtils.dpToPx(getContext(), 16);
                }else {
                    left = right;
                }
                // Only the moved handle's fraction changes; the other is passed to the listener as
                // it was.
                progressRight = (float)(left - ViewUtils.dpToPx(getContext(), 16))/(float)videoL;
                if(listener != null){
                    listener.onProgressChanged(false, (long)(progressLeft * videoLength), (long)(progressRight * videoLength));
                }
                invalidate();

                return true;
            }
        }

        return false;
    }

    public void setOnProgressChangeListener(ProgressListener l) {
        this.listener = l;
    }

    public void setVideoPath(String path) {
        // Any earlier retriever is released under the lock, so a decode still running on the pool
        // cannot overlap the release.
        if (this.mediaMetadataRetriever != null)
        {
            synchronized (RETRIEVER_LOCK) {
                try {
                    this.mediaMetadataRetriever.release();
                } catch (Exception e) {
                    Log.e("tmessages", e.toString());
                }
                this.mediaMetadataRetriever = null;
            }
        }

        // A new retriever is kept even if setDataSource then fails; reloadFrames checks it only
        // for null.
        this.mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            this.mediaMetadataRetriever.setDataSource(path);
            // The duration is in milliseconds. If the path or the key fails, the
            // exception is logged and videoLength is 0, which callers take as an unsupported file.
            this.videoLength = Long.parseLong(this.mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        } catch (Exception  e) {
            Log.e("tmessages", e.toString());
            this.videoLength = 0;
        }
        // The handles return to the full range, while frames decoded for an earlier path remain
        // until clearFrames is called.
        resetProgress();

    }

    public void release() {
        synchronized (RETRIEVER_LOCK) {
            try {
                if (this.mediaMetadataRetriever != null) {
                    this.mediaMetadataRetriever.release();
                    this.mediaMetadataRetriever = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every thumbnail is recycled before the list is cleared; with the retriever now null, any
        // later reloadFrames returns at once.
        for(Bitmap bitmap : frames){
            if(bitmap != null){
                bitmap.recycle();
            }
        }
        frames.clear();
        if(currentTask != null){
            // Cancelling makes onPostExecute skip adding the result, which also ends the chain of
            // loads.
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    public void resetProgress() {
        this.progressLeft = 0.0F;
        this.progressRight = 1f;
    }

    private void initialize(Context context) {
        this.context = context;
        this.thumbDrawable = getResources().getDrawable(R.drawable.a);
        this.thumbDrawable2 = getResources().getDrawable(R.drawable.a);
        this.handlePaint = new Paint();
        this.handlePaint.setColor(getResources().getColor(R.color.colorAccent));
        this.whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.whitePaint.setColor(Color.WHITE);

        accentTextPaint.setColor(context.getResources().getColor(R.color.colorAccent));
        accentTextPaint.setAntiAlias(true);
        accentTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        accentTextPaint.setTextAlign(Paint.Align.CENTER);
        accentTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen._10ssp));

        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        int textSize = getResources().getDimensionPixelSize(R.dimen._10ssp);
        this.textPaint.setTextSize(textSize);
        // The strip starts at textBaseline, one text size plus 10dp from the top, and the times
        // are drawn half a text size above that.
        this.textBaseline = textSize + ViewUtils.dpToPx(getContext(), 10);

        this.frameTop = this.textBaseline;

        // The strip height uses the same dimension as frameHeight in reloadFrames, so each
        // thumbnail fills it from top to bottom.
        this.frameBottom = this.frameTop + getResources().getDimensionPixelOffset(R.dimen._45sdp);
    }

    public VideoTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context); }

    public VideoTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    // Loads the frame at the given index; each finished frame starts loading the next one.
    private void reloadFrames(int frameStartIndex) {
        // Returns early when no video is open or after release, leaving currentTask unchanged.
        if (null == mediaMetadataRetriever) return;
        if (frameStartIndex == 0) {
            frameHeight = getResources().getDimensionPixelOffset(R.dimen._45sdp);
            // The layout is fixed at frame 0: as many frameHeight-wide cells as fit in the width
            // less 16dp, widened by ceil to fill it. Example: a 1080px width at 3 px per dp with a
            // 135px frameHeight gives (1080 - 48) / 135 = 7 frames of ceil(1032 / 7) = 148px, and
            // a 70000ms video then gets a frameTimeOffset of 10000ms.
            framesToLoad = (getMeasuredWidth() - ViewUtils.dpToPx(getContext(), 46 - 30)) / frameHeight;
            frameWidth = (int)Math.ceil((float)(getMeasuredWidth() - ViewUtils.dpToPx(getContext(), 46 - 30))/(float)framesToLoad);
            frameTimeOffset = videoLength / framesToLoad;

        }

        currentTask = new AsyncTask<Integer, Integer, Bitmap>() {

            private int frameNum = 0;

            @Override
            protected Bitmap doInBackground(Integer... params) {
                frameNum = params[0];
                if (isCancelled()) {
                    return null;
                }

                Bitmap bitmap = null;
                try {
                    synchronized (RETRIEVER_LOCK) {
                        // getFrameAtTime takes microseconds, hence the * 1000, and
                        // OPTION_NEXT_SYNC picks the sync frame at or after that time; in the
                        // example, frame 3 asks for 30000000us.
                        bitmap = mediaMetadataRetriever.getFrameAtTime(frameTimeOffset * frameNum * 1000, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    if (bitmap != null) {
                        // scale the frame to cover the thumbnail cell, centered
                        Bitmap result = Bitmap.createBitmap(frameWidth, frameHeight, bitmap.getConfig());
                        Canvas canvas = new Canvas(result);
                        float scaleX = (float)frameWidth / (float)bitmap.getWidth();
                        float scaleY = (float)frameHeight / (float)bitmap.getHeight();
                        // The larger scale makes the frame cover the whole cell, and the centered
                        // destination crops the overflow. Example: a 1920x1080 frame in a 148x135
                        // cell gets scale 0.125, so it is drawn 240x135 starting at x = -46.
                        float scale = scaleX > scaleY ? scaleX : scaleY;
                        int w = (int)(bitmap.getWidth() * scale);
                        int h = (int)(bitmap.getHeight() * scale);
                        Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        int destLeft = (frameWidth - w) / 2;
                        int destTop = (frameHeight - h) / 2;
                        Rect destRect = new Rect(destLeft, destTop, destLeft + w, destTop + h);
                        canvas.drawBitmap(bitmap, srcRect, destRect, null);
                        // The full-size frame is recycled once it is drawn into the cell bitmap,
                        // which takes its place as the result.
                        bitmap.recycle();
                        bitmap = result;


                    }
                } catch (Exception e) {
                    // A failure is printed and the task still returns, so onPostExecute adds the
                    // result, null if decoding failed, and the chain continues.
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // This runs on the UI thread, so frames only changes on that thread; a task
                // cancelled by clearFrames or release adds nothing and stops the chain.
                if (!isCancelled()) {
                    frames.add(bitmap);
                    invalidate();
                    // The next index is chained while frameNum is below framesToLoad, so indices 0
                    // through framesToLoad load one at a time, in order.
                    if (frameNum < framesToLoad) {
                        reloadFrames(frameNum + 1);
                    }
                }
            }
        };
        // Only the first argument is read, as params[0].
        currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, frameStartIndex, null, null);
    }

    public void clearFrames(){
        // Unlike release, this keeps the retriever open and invalidates, so the next onDraw finds
        // frames empty and currentTask null and reloads from frame 0.
        for(Bitmap bitmap : frames){
            if(bitmap != null){
                bitmap.recycle();
            }
        }
        frames.clear();
        if(currentTask != null){
            currentTask.cancel(true);
            currentTask = null;
        }
        invalidate();
    }

}

/*
 * A horizontal range selector drawn over a filmstrip of the video. On construction it reads the
 * video path from shared preferences, gets the duration and six frames with
 * MediaMetadataRetriever, and joins the frames into one strip. Touch drags move a left and a right
 * circular handle between min_x and max_x. After each touch event the listener, when one is set,
 * gets both handle positions mapped linearly to milliseconds by tim_getter. tim_to_xval runs that
 * mapping backwards, so a playback time moves the play line, and from then on disp_val holds that
 * time instead of the duration.
 */
package com.dorvitra.root.statuscutter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import lombok.SneakyThrows;

public class cust_slider extends View {
    private int scr_width, scr_height;

    private float pxl_wdth, pxl_hgt;
    private int height;

    private int lft_arw_clr, rht_arw_clr, ply_stk_clr, inside_arr_clr;

    private slider_lft_arr lft_arr_slider;
    private slider_rht_arr rht_arr_slider;
    private playback_line lin_playback;

    private Paint inside_arr;

    /**
     * x_thresh is one fifth of the slder_hit dimension and serves as the side margin, the touch
     * half-width and the handle size. min_x and max_x keep the handles x_thresh from each display
     * edge; for example, slder_hit 100 px on a 1080 px wide display gives 20, 20 and 1060.
     */
    private float x_thresh, min_x, max_x;
    /**
     * Current handle x positions, mirrored in the handle objects for drawing.
     */
    private float lft_x, rht_x;

    /**
     * Distance from the touch point to the handle centre at grip time, so a drag keeps the handle
     * from jumping under the finger.
     */
    private float dragLeftOffset, dragRightOffset;

    private boolean lftDragmode, rhtDragmode;

    private frame_sldr_lsnr slide_lsnr;
    // duration of video, later the time at the playback line
    public long disp_val;

    private Context sldr_context;

    private String vid_path;
    private SharedPreferences shrd_prefs;
    private SharedPreferences.Editor pref_editor;

    private MediaMetadataRetriever retriever;

    private Bitmap mybmp1, mybmp2, mybmp3, mybmp4, mybmp5, mybmp6;
    private Bitmap scld_bmp;

    /**
     * Video duration in ms from the file's metadata; every time this view produces is in this
     * unit.
     */
    private long max_vid_tm;

    public cust_slider(Context context) {
        super(context);

        init(context, null, 0);
    }

    public cust_slider(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    public cust_slider(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        scr_width = getMeasuredWidth();

        // The view height is fixed to the slder_hit dimension whatever the parent offers. This
        // also replaces the 15% of display height that the touch areas use until the first
        // measure.
        height = getResources().getDimensionPixelOffset(R.dimen.slder_hit);

        scr_height = height;
        rht_arr_slider.setRheight(scr_height);
        rht_arr_slider.setRwidth(scr_width / 6);

        lft_arr_slider.setLheight(height);
        lft_arr_slider.setLwidth(scr_width / 6);

        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The filmstrip starts at x_thresh, the same left margin as min_x, so x positions line up
        // with the time mapping.
        canvas.drawBitmap(scld_bmp, x_thresh, 0, null);

        Path path = new Path();

        // Closed outline from the left to the right handle over the full height, stroked 10 px
        // wide in inside_arr_clr.
        path.moveTo(lft_x, 0);
        path.lineTo(lft_x, scr_height);
        path.lineTo(rht_x, scr_height);
        path.lineTo(rht_x, 0);
        path.lineTo(lft_x, 0);

        path.close();

        // Drawn before the range outline and the handles, which paint over it.
        lin_playback.draw_playline(canvas);
        canvas.drawPath(path, inside_arr);

        lft_arr_slider.draw_lft_arr(canvas);
        rht_arr_slider.draw_rht_arr(canvas);
    }

    /**
     * Returns null when no path has been stored, so the path must be saved under inp_path_pref_nam
     * before this view is built.
     */
    private String vidpath_set(){
        String str = shrd_prefs.getString(sldr_context.getResources().getString(R.string.inp_path_pref_nam), null);

        pref_editor.commit();

        return str;
    }

    /**
     * SneakyThrows lets checked exceptions from the steps below leave init without being declared.
     */
    @SneakyThrows
    private void init(Context context, AttributeSet attrs, int defStyle){
        sldr_context = context;
        shrd_prefs = sldr_context.getSharedPreferences(sldr_context.getResources().getString(R.string.shrd_pref_name), Context.MODE_PRIVATE);
        pref_editor = shrd_prefs.edit();

        vid_path = vidpath_set();

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.cust_slider);

        try {
            // Colors fall back to the given defaults when the layout sets no attribute.
            lft_arw_clr = ta.getColor(R.styleable.cust_slider_lft_arw_clr, getResources().getColor(R.color.lft_rht_arr_clr));
            rht_arw_clr = ta.getColor(R.styleable.cust_slider_rht_arw_clr, getResources().getColor(R.color.lft_rht_arr_clr));
            ply_stk_clr = ta.getColor(R.styleable.cust_slider_ply_stk_clr, Color.GREEN);
            inside_arr_clr = ta.getColor(R.styleable.cust_slider_inside_arr_clr, Color.BLACK);
        } catch (Exception ex){

        } finally {
            ta.recycle();
        }

        inside_arr = new Paint(Paint.ANTI_ALIAS_FLAG);
        inside_arr.setStyle(Paint.Style.STROKE);
        inside_arr.setStrokeWidth(10);
        inside_arr.setColor(inside_arr_clr);

        // The context must be an Activity, since its window manager supplies the display size. The
        // full display width, not the view width, sets max_x.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        pxl_wdth = metrics.widthPixels;
        pxl_hgt = metrics.heightPixels;

        // Only a first value; onMeasure replaces it.
        height = (int) pxl_hgt * 15 / 100;

        x_thresh = getResources().getDimension(R.dimen.slder_hit) / 5;
        min_x = x_thresh;
        max_x = pxl_wdth - min_x;

        lft_x = min_x;
        rht_x = max_x;

        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(vid_path);

        // Duration in ms; a file with no duration metadata makes Long.valueOf throw, and
        // construction fails.
        max_vid_tm = Long.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

        // Frames are taken at 0, 20, 40, 60, 80 and 90 percent of the duration. Each is scaled to
        // a fifth of the track width and to the slider height; for example, width 1080 and
        // x_thresh 20 give 208 px per frame.
        mybmp1 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(0), (int)(pxl_wdth - x_thresh * 2) / 5, (int)getResources().getDimension(R.dimen.slder_hit), false);
        mybmp2 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(to_micro(2)), (int)(pxl_wdth - x_thresh * 2) / 5, (int)getResources().getDimension(R.dimen.slder_hit), false);
        mybmp3 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(to_micro(4)), (int)(pxl_wdth - x_thresh * 2) / 5, (int)getResources().getDimension(R.dimen.slder_hit), false);
        mybmp4 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(to_micro(6)), (int)(pxl_wdth - x_thresh * 2) / 5, (int)getResources().getDimension(R.dimen.slder_hit), false);
        mybmp5 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(to_micro(8)), (int)(pxl_wdth - x_thresh * 2) / 5, (int)getResources().getDimension(R.dimen.slder_hit), false);
        mybmp6 = Bitmap.createScaledBitmap(retriever.getFrameAtTime(to_micro(9)), (int)(pxl_wdth - x_thresh * 2) / 5, (int)getResources().getDimension(R.dimen.slder_hit), false);
        // Released once the frames are in hand, since nothing later reads the retriever.
        retriever.release();

        Bitmap combined_bmp = comb_bitmap(new Bitmap[] {mybmp1, mybmp2, mybmp3, mybmp4, mybmp5, mybmp6});
        scld_bmp = Bitmap.createScaledBitmap(combined_bmp, combined_bmp.getWidth(), (int)getResources().getDimension(R.dimen.slder_hit), false);

        lft_arr_slider = new slider_lft_arr(min_x, 0);
        rht_arr_slider = new slider_rht_arr(max_x, 0);

        lin_playback = new playback_line(min_x);

        disp_val = max_vid_tm;
    }

    // time in microseconds at mn tenths of the video duration
    private long to_micro(int mn){
        // Milliseconds times 1000 give the microseconds that getFrameAtTime expects; for example,
        // mn 2 on a 30000 ms video gives 2*30000*1000/10 = 6000000, the 6 second mark.
        return mn * (max_vid_tm) * 1000 / 10;
    }

    /**
     * Draws on a new bitmap as wide as the track between the margins; each frame is placed wk
     * pixels right of the one before.
     */
    private Bitmap comb_bitmap(Bitmap[] bitmaps) {
        Bitmap bmp = Bitmap.createBitmap((int)(pxl_wdth - x_thresh * 2), (int)getResources().getDimension(R.dimen.slder_hit), Bitmap.Config.ARGB_8888);
        Canvas comb = new Canvas(bmp);

        float wk = (pxl_wdth - x_thresh * 2) / 5;

        for (int i = 0;i < bitmaps.length;i++)
            comb.drawBitmap(bitmaps[i], wk * i, 0, null);
        return bmp;
    }

    private class slider_lft_arr{
        private float lx, ly;
        private int lwidth, lheight;
        private Paint lpaint;

        public slider_lft_arr(float lx, float ly){
            this.lx = lx;
            this.ly = ly;

            lpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            lpaint.setStyle(Paint.Style.FILL);
            lpaint.setColor(lft_arw_clr);
        }

        public float getx() {
            return lx;
        }

        public void setx(float lx) {
            this.lx = lx;

            invalidate();
        }

        public float gety() {
            return ly;
        }

        public void sety(float ly) {
            this.ly = ly;

            invalidate();
        }

        public void setLwidth(int lwidth) {
            this.lwidth = lwidth;
        }

        public void setLheight(int lheight) {
            this.lheight = lheight;
        }

        public boolean isleftgripped(int x, int y) {
            // Both rectangles reach x_thresh to either side, so a touch grips the handle when its
            // x is less than 2*x_thresh away. With x_thresh 20 and the handle at 20, a touch at 55
            // grips and one at 60 does not. y is ignored.
            Rect rectTouch = new Rect((int) (lx - (x_thresh)), 0, (int) (lx + (x_thresh)), height);
            return (rectTouch.intersect((int) (x - x_thresh), 0, (int) (x + x_thresh), height));
        }

        public void draw_lft_arr(Canvas canvas){
            // The radius is 9/16 of x_thresh, 11.25 px when x_thresh is 20, and the centre sits at
            // mid height.
            canvas.drawCircle(lx, lheight / 2, x_thresh * 9 / 16, lpaint);
        }
    }

    private class slider_rht_arr{
        private float rx, ry;
        private int rwidth, rheight;
        private Paint rpaint;

        public slider_rht_arr(float rx, float ry){
            this.rx = rx;
            this.ry = ry;

            rpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            rpaint.setStyle(Paint.Style.FILL);
            rpaint.setColor(rht_arw_clr);
        }

        public float getx() {
            return rx;
        }

        public void setx(float rx) {
            this.rx = rx;

            invalidate();
        }

        public float gety() {
            return ry;
        }

        public void sety(float ry) {
            this.ry = ry;

            invalidate();
        }

        public void setRwidth(int rwidth) {
            this.rwidth = rwidth;
        }

        public void setRheight(int rheight) {
            this.rheight = rheight;
        }

        public boolean isrightgripped(int x, int y) {
            // Same grip test as the left handle, centred on rx.
            Rect rectTouch = new Rect((int) (rx - (x_thresh)), 0, (int) (rx + (x_thresh)), height);
            return (rectTouch.intersect((int) (x - x_thresh), 0, (int) (x + x_thresh), height));
        }

        public void draw_rht_arr(Canvas canvas){
            canvas.drawCircle(rx, rheight / 2, x_thresh * 9 / 16, rpaint);
        }
    }

    private class playback_line {
        private float playback_x;
        private Paint lin_paint;

        public playback_line(float playback_x){
            this.playback_x = playback_x;

            lin_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            lin_paint.setStyle(Paint.Style.STROKE);
            lin_paint.setStrokeWidth(x_thresh / 10);
            lin_paint.setColor(ply_stk_clr);
        }

        public float getPlayback_x() {
            return playback_x;
        }

        /**
         * invalidate makes the outer view redraw with the new line position.
         */
        public void setPlayback_x(float playback_x) {
            this.playback_x = playback_x;

            invalidate();
        }

        public void draw_playline(Canvas canvas){
            Path path = new Path();

            path.moveTo(playback_x, 0);
            path.lineTo(playback_x, getResources().getDimension(R.dimen.slder_hit));

            path.close();

            canvas.drawPath(path, lin_paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();

        switch (event.getAction()) {
            // A touch near both handles grips both, and a later move can then shift either one.
            case MotionEvent.ACTION_DOWN:
                if (lft_arr_slider.isleftgripped((int) x, (int) event.getY())) {
                    setLftDragMode(true);
                    dragLeftOffset = x - lft_arr_slider.getx();
                }

                if (rht_arr_slider.isrightgripped((int) x, (int) event.getY())) {
                    setRhtDragMode(true);
                    dragRightOffset = x - rht_arr_slider.getx();
                }

                break;

            case MotionEvent.ACTION_MOVE:
                // The lower bound checks the handle's new position, but the upper bound checks the
                // raw finger x, which must stay more than 2*x_thresh left of the right handle. A
                // move that fails either test leaves the handle where it is.
                if (lftDragmode && event.getX() - dragLeftOffset >= min_x && event.getX() < rht_x - x_thresh * 2) {
                    lft_x = event.getX() - dragLeftOffset;
                    lft_arr_slider.setx(lft_x);
                }

                // Mirror rule for the right handle: the new position is at most max_x, and the
                // finger is more than 2*x_thresh right of the left handle.
                if (rhtDragmode && event.getX() - dragRightOffset <= max_x && event.getX() > lft_x + x_thresh * 2) {
                    rht_x = event.getX() - dragRightOffset;
                    rht_arr_slider.setx(rht_x);
                }

                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setLftDragMode(false);
                setRhtDragMode(false);
                break;
        }

        // Runs after every event, including down and up with no movement, so the listener gets
        // repeated reports of unchanged values.
        notifysliderupdate();
        // Returning true claims the gesture, so move and up events keep coming to this view.
        return true;
    }

    private void setLftDragMode(boolean val) {
        lftDragmode = val;
    }

    private void setRhtDragMode(boolean val){
        rhtDragmode = val;
    }

    // function to update the position of playback line

    private void update_playline(int x){
        // disp_val is recomputed from the pixel, so it is the time rounded to the pixel grid, not
        // the exact time passed to tim_to_xval.
        lin_playback.setPlayback_x(x);
        disp_val = tim_getter(x);
    }

    public interface frame_sldr_lsnr{
        /**
         * val[0] is the left handle's time and val[1] the right's, both in ms.
         */
        void onslide(long[] val);
    }

    public void setListener(frame_sldr_lsnr slide){
        // Only one listener is kept; a new call replaces the old one.
        slide_lsnr = slide;
    }

    private void notifysliderupdate(){
        if (slide_lsnr != null){
            long[] val = {
                    tim_getter(lft_x),
                    tim_getter(rht_x)
            };

            slide_lsnr.onslide(val);
        }
    }

    private long tim_getter(float seeker){
        // Positions are cut to whole pixels before the mapping. With min_x 20, max_x 1060, a
        // duration of 30000 and x 540, this gives 520*30000/1040 = 15000 ms.
        return ((long)seeker - (long)min_x) * max_vid_tm / ((long)max_x - (long)min_x);
    }

    public void tim_to_xval (long tim){
        // Inverse of tim_getter: with the same numbers, 15000 ms maps to 1040*15000/30000 + 20 =
        // 540. A zero duration makes the division throw ArithmeticException.
        long dif = (long)max_x - (long)min_x;
        update_playline((int)(((dif) * tim) / max_vid_tm + (long)min_x));
    }
}

/*
 * Draws a filled yellow dot at each point handed to setPoints. The points are used in this view's
 * own pixel coordinates with no scaling, and each new array replaces the previous one.
 */
package com.garnolio.icommunityqrcode.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class PointsOverlayView extends View {

    private Paint paint;
    PointF[] points;

    public PointsOverlayView(Context context) {
        super(context);
        init();
    }

    public PointsOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PointsOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        paint = new Paint();

        paint.setColor(Color.YELLOW); // you can change it to whatever you like
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * The array is kept by reference. Passing null clears the dots on the next draw, and
     * invalidate() schedules that redraw.
     */
    public void setPoints(PointF[] qrRectPoints) {
        points = qrRectPoints;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // The dots are drawn after super.draw, so they appear on top of the view's background and
        // content.
        super.draw(canvas);
        if (points != null) {
            for (PointF pointF : points) {
                //10 is the radius of the circle, you can adjust it
                canvas.drawCircle(pointF.x, pointF.y, 10, paint);
            }
        }
    }
}

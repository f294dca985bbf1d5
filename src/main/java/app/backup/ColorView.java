/*
 * A view that fills its whole area with one color. setColor stores the color and invalidates the
 * view so that onDraw repaints with it.
 */
package app.backup;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class ColorView extends View {
    /**
     * Holds 0 until setColor is called.
     */
    private int color;
    public ColorView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
    public void setColor(int col) {
        this.color = col;
        invalidate();
    }
}

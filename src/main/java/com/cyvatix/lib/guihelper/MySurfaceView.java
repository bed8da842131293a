package com.cyvatix.lib.guihelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import kinematics.Planet;
import surface.SurfaceHost;

/**
 * Draws each body's icon at its projected position inside the frame of the current view, with
 * the axes and their labels. Earlier positions stay as traces in lastFrame until reset.
 */
public class MySurfaceView extends View {
	private static final int ICON_SIZE = 24;
	public final SurfaceHost host;
	public int viewWidth, viewHeight;
	public int viewType;
	public double frameLeft, frameRight, frameTop, frameBottom, frameScaleX, frameScaleY;
	public String xAxisLabel, yAxisLabel;
	/* the picture drawn so far; null until the next frame is drawn */
	public volatile Bitmap lastFrame;
	/* pixel positions of the bodies drawn last */
	public volatile ArrayList<float[]> drawnPositions = new ArrayList<>();
	private volatile boolean attached;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		host = (SurfaceHost) context;
		paint.setTextSize(28f);
	}

	/* erases the traces */
	public void reset() {
		lastFrame = null;
		drawnPositions = new ArrayList<>();
		postInvalidate();
	}

	public void setFrame(int viewType, int viewWidth, int viewHeight, double frameLeft,
			double frameRight, double frameTop, double frameBottom, double frameScaleX,
			double frameScaleY, String xAxisLabel, String yAxisLabel) {
		this.viewType = viewType;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.frameLeft = frameLeft;
		this.frameRight = frameRight;
		this.frameTop = frameTop;
		this.frameBottom = frameBottom;
		this.frameScaleX = frameScaleX;
		this.frameScaleY = frameScaleY;
		this.xAxisLabel = xAxisLabel;
		this.yAxisLabel = yAxisLabel;
		postInvalidate();
	}

	/* draws the bodies at the given projected positions; false once the view can no longer draw */
	public synchronized boolean showPlanets(Planet[] planets, ArrayList<double[]> positions) {
		if (!attached || viewWidth <= 0 || viewHeight <= 0) {
			return false;
		}
		Bitmap frame = lastFrame;
		if (frame == null) {
			frame = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
			drawAxes(new Canvas(frame));
		}
		Canvas canvas = new Canvas(frame);
		ArrayList<float[]> drawn = new ArrayList<>();
		/* traces of the positions drawn before */
		paint.setColor(Color.GRAY);
		for (float[] point : drawnPositions) {
			canvas.drawPoint(point[0], point[1], paint);
		}
		for (int i = 0; i < positions.size(); i++) {
			Planet planet = planets[i];
			if (planet.primary) {
				continue;
			}
			double[] position = positions.get(i);
			float x = (float) ((position[0] - frameLeft)*frameScaleX);
			float y = (float) ((frameTop - position[1])*frameScaleY);
			if (planet.texture != null) {
				canvas.drawBitmap(planet.texture, null, new android.graphics.RectF(x - ICON_SIZE/2f,
						y - ICON_SIZE/2f, x + ICON_SIZE/2f, y + ICON_SIZE/2f), null);
			}
			drawn.add(new float[] {x, y});
		}
		lastFrame = frame;
		drawnPositions = drawn;
		postInvalidate();
		return true;
	}

	private void drawAxes(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		paint.setColor(Color.WHITE);
		float x0 = (float) (-frameLeft*frameScaleX);
		float y0 = (float) (frameTop*frameScaleY);
		canvas.drawLine(0, y0, viewWidth, y0, paint);
		canvas.drawLine(x0, 0, x0, viewHeight, paint);
		if (xAxisLabel != null) {
			canvas.drawText(xAxisLabel, viewWidth - paint.measureText(xAxisLabel) - 8, y0 - 8, paint);
			canvas.drawText(yAxisLabel, x0 + 8, paint.getTextSize(), paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap frame = lastFrame;
		if (frame != null) {
			canvas.drawBitmap(frame, 0, 0, null);
		} else {
			canvas.drawColor(Color.BLACK);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		if (w > 0 && h > 0 && host.getCalculator() != null) {
			host.startPlanets();
		}
	}

	/* shown again, as a surface is created again: the host starts the planets again */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (visibility == VISIBLE && viewWidth > 0 && viewHeight > 0 && host.getCalculator() != null) {
			host.startPlanets();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		super.onDetachedFromWindow();
	}
}

/*
 * A custom View that draws a set of Graphic objects over a camera preview. Graphics are added,
 * removed or cleared from any thread under one lock, and each change posts an invalidate so onDraw
 * runs on the UI thread. onDraw derives scale factors from the canvas size over the preview size
 * set by setCameraInfo, then has every graphic draw itself.
 */
package it.priteza.lotto.barcode.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View
{
	/**
	 * Guards graphics and the preview fields; onDraw holds it while drawing, so changes wait for a
	 * frame to finish.
	 */
	private final Object lock = new Object();
	private int previewWidth;
	private float widthScaleFactor = 1.0f;
	private int previewHeight;
	private float heightScaleFactor = 1.0f;
	private int cameraFacing = 0;
	private Set<T> graphics = new HashSet<>();

	public static abstract class Graphic
	{

		private GraphicOverlay           overlay;

		public Graphic(GraphicOverlay overlay)
		{
			this.overlay = overlay;
		}

		public abstract void draw(Canvas canvas);

		public void invalidate()
		{
			// postInvalidate rather than invalidate, so a graphic updated off the UI thread can
			// still request a redraw.
			overlay.postInvalidate();
		}
	}

	public GraphicOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Removes all graphics from the overlay.
	 */
	public void clear()
	{
		synchronized (lock)
		{
			graphics.clear();
		}
		postInvalidate();
	}

	/**
	 * Adds a graphic to the overlay.
	 */
	public void add(T graphic)
	{
		synchronized (lock)
		{
			graphics.add(graphic);
		}
		postInvalidate();
	}

	/**
	 * Removes a graphic from the overlay.
	 */
	public void remove(T graphic)
	{
		synchronized (lock)
		{
			graphics.remove(graphic);
		}
		postInvalidate();
	}

	public List<T> getGraphics()
	{
		synchronized (lock)
		{
			// Returns a copy so callers can iterate without holding the lock.
			return new Vector<>(graphics);
		}
	}

	/**
	 * Read without the lock; the value is the one computed by the latest onDraw.
	 */
	public float getWidthScaleFactor()
	{
		return widthScaleFactor;
	}

	public float getHeightScaleFactor()
	{
		return heightScaleFactor;
	}

	/**
	 * Sets the camera attributes for size and facing direction.
	 */
	public void setCameraInfo(int previewWidth, int previewHeight, int facing)
	{
		synchronized (lock)
		{
			this.previewWidth = previewWidth;
			this.previewHeight = previewHeight;
			this.cameraFacing = facing;
		}
		postInvalidate();
	}

	/**
	 * Draws the overlay with its associated graphic objects.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		synchronized (lock)
		{
			// Skips zero sizes to avoid dividing by zero; until setCameraInfo runs, both factors
			// stay 1.0. Example: a canvas 1080 wide over a preview 720 wide gives a
			// widthScaleFactor of 1.5.
			if ((previewWidth != 0) && (previewHeight != 0))
			{
				widthScaleFactor = (float) canvas.getWidth() / (float) previewWidth;
				heightScaleFactor = (float) canvas.getHeight() / (float) previewHeight;
			}

			for (Graphic graphic : graphics)
				graphic.draw(canvas);
		}
	}
}

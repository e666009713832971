/*
 * Holds the latest barcode for one tracked item on a GraphicOverlay; setBarcode stores it and has
 * the overlay redraw.
 */
package it.priteza.lotto.barcode;

import android.graphics.Canvas;

import com.google.android.gms.vision.barcode.Barcode;

import it.priteza.lotto.barcode.camera.GraphicOverlay;

public class BarcodeGraphic extends GraphicOverlay.Graphic 
{
  	private int trackingId;

  	/**
  	 * Volatile, so a barcode set on one thread is seen by draw on another; draw copies it to a
  	 * local once so the null check and later reads agree.
  	 */
  	private volatile Barcode barcode;

  	BarcodeGraphic(GraphicOverlay overlay) 
	{
		super(overlay);
    }

  	public void setTrackingId(int trackingId) 
	{
    	this.trackingId = trackingId;
  	}

  	public Barcode getBarcode() 
	{
  		return barcode;
  	}

  	void setBarcode(Barcode barcode)
	{
    	this.barcode = barcode;
    	invalidate();
  	}

	@Override
	public void draw(Canvas canvas) 
	{
    	Barcode barcode = this.barcode;

    	if (barcode == null) 
    		return;
  	}
}

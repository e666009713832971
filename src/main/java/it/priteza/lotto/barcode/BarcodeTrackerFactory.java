/*
 * Supplies the vision MultiProcessor with one BarcodeGraphicTracker per detected barcode, each
 * given its own new BarcodeGraphic on the shared overlay and the shared update listener.
 */
package it.priteza.lotto.barcode;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import it.priteza.lotto.barcode.camera.GraphicOverlay;

class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode>
{
	private GraphicOverlay<BarcodeGraphic> graphicOverlay;
	private BarcodeGraphicTracker.BarcodeUpdateListener listener;

	BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> barcodeGraphicOverlay, BarcodeGraphicTracker.BarcodeUpdateListener listener) 
	{
		graphicOverlay = barcodeGraphicOverlay;
		this.listener = listener;
	}

	@Override
	public Tracker<Barcode> create(Barcode barcode) 
	{
    	// A fresh graphic per tracker lets each tracked barcode keep its own barcode and tracking
    	// id.
    	BarcodeGraphic graphic = new BarcodeGraphic(graphicOverlay);
    	return new BarcodeGraphicTracker(graphicOverlay, graphic, this.listener);
  	}
}

package it.priteza.lotto.barcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import it.priteza.lotto.barcode.camera.GraphicOverlay;

/**
 * Follows one barcode across frames: keeps its graphic on the overlay while it is seen, and tells
 * the listener when the barcode first appears.
 */
class BarcodeGraphicTracker extends Tracker<Barcode>
{
	private GraphicOverlay<BarcodeGraphic> overlay;
	private BarcodeGraphic graphic;
	private BarcodeUpdateListener listener;

	/**
	 * Told of each newly detected barcode, on the detector's thread.
	 */
	interface BarcodeUpdateListener
	{
		void onBarcodeDetected(Barcode barcode);
	}

	BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, BarcodeUpdateListener listener)
	{
		this.overlay = overlay;
		this.graphic = graphic;
		this.listener = listener;
	}

	@Override
	public void onNewItem(int id, Barcode item)
	{
		graphic.setTrackingId(id);
		listener.onBarcodeDetected(item);
	}

	@Override
	public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode item)
	{
		overlay.add(graphic);
		graphic.setBarcode(item);
	}

	@Override
	public void onMissing(Detector.Detections<Barcode> detectionResults)
	{
		overlay.remove(graphic);
	}

	@Override
	public void onDone()
	{
		overlay.remove(graphic);
	}
}

/*
 * Turns a CameraX frame in YUV_420_888 layout into an upright Bitmap. The three planes are packed
 * into one NV21 byte array, by a bulk copy when the chroma planes already share interleaved memory
 * and by a strided copy per plane otherwise. The array is then compressed to JPEG, decoded and
 * rotated by the frame's rotation degrees, with a FrameMetadata carrying the sizes and rotation
 * between steps.
 */
package it.priteza.lotto.litscanner.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.util.Log;

import androidx.camera.core.ImageProxy;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ImageConverter {

    // Checks whether the V plane is the U plane shifted by one byte, i.e. the chroma data is already NV21-interleaved
    private static boolean isSemiPlanar(Image.Plane[] planes, int width, int height) {
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int vBufferPosition = vBuffer.position();
        int uBufferLimit = uBuffer.limit();
        // Skipping V's first byte and dropping U's last byte lines the two views up when they are
        // the same memory offset by one; compareTo then tests the bytes equal. For 640x480 the
        // shifted V view must hold 2*640*480/4-2 = 153598 bytes.
        vBuffer.position(vBufferPosition + 1);
        uBuffer.limit(uBufferLimit - 1);
        boolean isVUInterleaved = vBuffer.remaining() == (2 * width * height / 4 - 2) && vBuffer.compareTo(uBuffer) == 0;
        // Both buffers are restored so the later copy starts from the original position and limit.
        vBuffer.position(vBufferPosition);
        uBuffer.limit(uBufferLimit);
        return isVUInterleaved;
    }

    public static Bitmap imageProxyToBitmap(ImageProxy image) {
        FrameMetadata frameMetadata = new FrameMetadata.Builder()
                .setWidth(image.getWidth())
                .setHeight(image.getHeight())
                .setRotation(image.getImageInfo().getRotationDegrees())
                .build();
        ByteBuffer nv21Buffer = yuv420888ToNv21(image.getImage().getPlanes(), image.getWidth(), image.getHeight());
        return nv21ToBitmap(nv21Buffer, frameMetadata);
    }

    public static Bitmap nv21ToBitmap(ByteBuffer nv21Buffer, FrameMetadata frameMetadata) {
        nv21Buffer.rewind();
        byte[] nv21 = new byte[nv21Buffer.limit()];
        nv21Buffer.get(nv21, 0, nv21.length);
        try {
            YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, frameMetadata.getWidth(), frameMetadata.getHeight(), null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, frameMetadata.getWidth(), frameMetadata.getHeight()), 80, stream);
            Bitmap bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
            stream.close();
            return rotateAndFlip(bitmap, frameMetadata.getRotation(), false, false);
        } catch (Exception e) {
            // Any failure while encoding or decoding is logged and null is returned, so callers
            // must handle a null bitmap.
            Log.e("VisionProcessorBase", "Error: " + e.getMessage());
        }
        return null;
    }

    private static Bitmap rotateAndFlip(Bitmap source, int rotateDegrees, boolean flipHorizontally, boolean flipVertically) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateDegrees);
        matrix.postScale(flipHorizontally ? -1f : 1f, flipVertically ? -1f : 1f);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // createBitmap can return the source itself when the matrix changes nothing, so only a new
        // bitmap lets the source be recycled.
        if (bitmap != source) {
            source.recycle();
        }
        return bitmap;
    }

    private static void copyPlane(Image.Plane plane, int width, int height, byte[] output, int offset, int pixelStride) {
        ByteBuffer buffer = plane.getBuffer();
        buffer.rewind();
        // Rows are the buffer length over the row stride, rounded up because the last row may lack
        // padding. A chroma plane of a 640x480 frame gives 240 rows, scaleFactor 2 and 320
        // columns.
        int numRow = (buffer.limit() + plane.getRowStride() - 1) / plane.getRowStride();
        if (numRow == 0) {
            return;
        }
        int scaleFactor = height / numRow;
        int numCol = width / scaleFactor;
        int bufferIndex = 0;
        int outputIndex = offset;
        for (int row = 0; row < numRow; row++) {
            int colIndex = 0;
            for (int col = 0; col < numCol; col++) {
                output[outputIndex] = buffer.get(bufferIndex + colIndex);
                outputIndex += pixelStride;
                colIndex += plane.getPixelStride();
            }
            bufferIndex += plane.getRowStride();
        }
    }

    private static ByteBuffer yuv420888ToNv21(Image.Plane[] planes, int width, int height) {
        int ySize = width * height;
        int uvSize = width * height / 4;
        // NV21 holds the full Y plane, then one V,U pair per 2x2 block: 640x480 gives 307200 +
        // 2*76800 = 460800 bytes.
        byte[] nv21 = new byte[ySize + uvSize * 2];
        if (isSemiPlanar(planes, width, height)) {
            planes[0].getBuffer().get(nv21, 0, ySize);
            ByteBuffer uBuffer = planes[1].getBuffer();
            ByteBuffer vBuffer = planes[2].getBuffer();
            // NV21 chroma starts with V, so the first V byte goes first and the U buffer, whose
            // memory continues as U,V,U,V, fills the rest.
            vBuffer.get(nv21, ySize, 1);
            uBuffer.get(nv21, ySize + 1, ySize * 2 / 4 - 1);
        } else {
            copyPlane(planes[0], width, height, nv21, 0, 1);
            // U lands on odd offsets and V on even offsets after the Y plane, each stepping by 2,
            // which yields NV21's V,U order.
            copyPlane(planes[1], width, height, nv21, ySize + 1, 2);
            copyPlane(planes[2], width, height, nv21, ySize, 2);
        }
        return ByteBuffer.wrap(nv21);
    }
}

/*
 * Holds the width, height and rotation of one camera frame as an immutable value that can only be
 * made through its nested builder; the image converter uses width and height to size the JPEG and
 * rotation to turn the decoded bitmap.
 */
package it.priteza.lotto.litscanner.utils;

/** Metadata for a given camera frame. */
public class FrameMetadata {

    private final int width;
    private final int height;
    private final int rotation;

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getWidth() {
        return width;
    }

    private FrameMetadata(int width, int height, int rotation) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    /** Builder of {@link FrameMetadata}. */
    public static class Builder {

        /**
         * Fields that are never set stay 0, so build() yields zero dimensions unless both size
         * setters are called.
         */
        private int width;
        private int height;
        private int rotation;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setRotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public FrameMetadata build() {
            return new FrameMetadata(width, height, rotation);
        }
    }
}

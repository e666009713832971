/*
 * Holds three fixed integer ids that other code reads as static fields.
 */
package com.lansano.otpublishers.headless;

public final class ImageResourceIds {

    public static final int firstImageId;
    public static final int secondImageId;
    public static final int thirdImageId;

    static {
            // Assigning them in a static block keeps them out of compile-time constants.
            firstImageId = 2131165762;
            secondImageId = 2131165787;
            thirdImageId = 2131165788;
    }

}

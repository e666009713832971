/*
 * Holds one fixed integer id, assigned when the class initializes.
 */
package com.lansano.otpublishers.headless;

public final class StyleResourceIds {

    public static final int primaryStyleId;

    static {
        primaryStyleId = 2131952162;
    }

}

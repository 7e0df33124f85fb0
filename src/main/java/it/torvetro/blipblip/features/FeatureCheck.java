/*
 * Reports whether a feature is supported; the answer is always false.
 */
package it.torvetro.blipblip.features;

import android.content.Context;

public class FeatureCheck {

    public static boolean isFeatureSupported(Context context) {
        return false;
    }
}

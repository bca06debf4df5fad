/*
 * Stand-in for the ad SDK's banner view (the ad SDK is not served here): an empty view that the
 * main layout inflates and UnblockScreen shows in the menu and hides elsewhere. It loads no ads.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}

package com.fenvanor.ai.Others;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The launcher's battery ring: CircularTimerView's ring, filled to the battery level.
 */
public class BatteryCircleView extends CircularTimerView {

    public BatteryCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Level in percent, 0 to 100. */
    public void setLevel(int level) {
        setProgress(level / 100f);
    }
}

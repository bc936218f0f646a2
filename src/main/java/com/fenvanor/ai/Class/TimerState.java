package com.fenvanor.ai.Class;

import com.fenvanor.ai.Activitys.FocusModeActivity;

/**
 * What FocusModeService publishes on every tick: the time to show, the mode and the state.
 */
public class TimerState {
    public final long timeInMillis;
    public final FocusModeActivity.Mode mode;
    public final FocusModeActivity.FocusState state;

    public TimerState(long timeInMillis, FocusModeActivity.Mode mode, FocusModeActivity.FocusState state) {
        this.timeInMillis = timeInMillis;
        this.mode = mode;
        this.state = state;
    }
}

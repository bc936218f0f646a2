/*
 * Bottom sheet in which the user picks an hours, minutes and seconds duration on three number
 * pickers and sends it to the host activity. onAttach casts the context to TimePickerListener and
 * throws if the host does not implement it. onCreateView sets the picker ranges, a 15-minute
 * default and one shared change listener that refreshes the summary text and ticks the vibrator.
 * The start button reads all three values, calls onTimeSet and dismisses the sheet.
 */
package com.fenvanor.ai.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvanor.ai.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class TimePickerFragment extends BottomSheetDialogFragment {

    private NumberPicker hoursPicker, minutesPicker,secondsPicker;
    private TextView durationText;
    /**
     * Set in onAttach from the host context, and the start button calls it without a null check.
     */
    private TimePickerListener mListener;
    private Vibrator vibrator;
    /**
     * Built once and reused for every picker tick.
     */
    private VibrationEffect tickEffect;



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_time_picker, container, false);

        hoursPicker = view.findViewById(R.id.pickerHours);
        minutesPicker = view.findViewById(R.id.pickerMinutes);
        secondsPicker = view.findViewById(R.id.pickerSeconds);
        durationText = view.findViewById(R.id.durationText);
        FloatingActionButton btnStartTime = view.findViewById(R.id.btnStartTime);
        // Initialize the Vibrator
        vibrator = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Amplitude runs from 1 to 255, so 50 gives a light tick.
        tickEffect = VibrationEffect.createOneShot(10, 50); // 10ms vibration at amplitude 50

        // Set ranges for hours, minutes and seconds
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(23);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        // The sheet opens on 15 minutes, so the first summary reads "Duration: 15 min".
        minutesPicker.setValue(15);
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);

        // Update the duration text when values change
        NumberPicker.OnValueChangeListener valueChangeListener = (picker, oldVal, newVal) -> {
            // One listener can serve all three pickers because the summary is rebuilt from every
            // current value, not just from the picker that changed.
            updateDurationText();
            // Trigger vibration
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(tickEffect);
            }
        };

        hoursPicker.setOnValueChangedListener(valueChangeListener);
        minutesPicker.setOnValueChangedListener(valueChangeListener);
        secondsPicker.setOnValueChangedListener(valueChangeListener);

        // Fills in the summary before any change so it matches the defaults.
        updateDurationText();

        btnStartTime.setOnClickListener(v -> {
            int hours = hoursPicker.getValue();
            int minutes = minutesPicker.getValue();
            int seconds = secondsPicker.getValue();
            mListener.onTimeSet(hours, minutes, seconds);
            dismiss();
        });

        return view;
    }

    private void updateDurationText() {
        int hours = hoursPicker.getValue();
        int minutes = minutesPicker.getValue();
        int seconds = secondsPicker.getValue();

        String duration = "Duration: ";
        if (hours > 0) duration += hours + " hr ";
        if (minutes > 0) duration += minutes + " min";
        // Seconds appear only when hours and minutes are both zero, so for example 1 hr 0 min 30
        // sec reads "Duration: 1 hr ".
        if (hours == 0 && minutes == 0) duration += seconds + " sec";
        durationText.setText(duration);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Rethrowing with a message names the host that lacks the interface, so a missing
            // implementation fails at attach time rather than at the button press.
            mListener = (TimePickerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TimePickerListener");
        }
    }

    // Listener Interface for Passing Time Data Back
    public interface TimePickerListener {
        void onTimeSet(int hours, int minutes, int seconds);
    }

}

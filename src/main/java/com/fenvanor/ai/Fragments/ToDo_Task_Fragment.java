/*
 * Lists tasks grouped by day in a RecyclerView backed by TaskStorage. onCreateView loads the
 * stored days, drops past days that have no tasks in any of their three lists, adds an empty entry
 * for today if one is missing, and sorts the days newest first. It hands the list to
 * DayGroupAdapter, whose update callback writes the list back to storage. The fragment also hides
 * the soft keyboard when the user touches outside a focused EditText, and it toggles a
 * task-details panel from the tutorial text.
 */
package com.fenvanor.ai.Fragments;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Adapters.DayGroupAdapter;
import com.fenvanor.ai.Class.WindowInsetsHelper;
import com.fenvanor.ai.Model.DayTasks;
import com.fenvanor.ai.R;
import com.fenvanor.ai.TaskStorage;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ToDo_Task_Fragment extends Fragment {

    private RecyclerView recyclerViewDayGroups;
    private DayGroupAdapter dayGroupAdapter;
    /**
     * The same list object is given to the adapter, and the adapter's callback passes back the
     * list that gets saved.
     */
    private List<DayTasks> dayTasksList;
    private TaskStorage taskStorage;
    private LinearLayout daily_tasks_ll;
    private LinearLayout taskDetailsContainer;
    private TextView tutorialText;
    private LinearLayout tutorialLL;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_todo_task, container, false);

        daily_tasks_ll = view.findViewById(R.id.daily_tasks_ll);
        WindowInsetsHelper.applyWindowInsets(daily_tasks_ll);

        recyclerViewDayGroups = view.findViewById(R.id.recycler_view_day_groups);
        taskStorage = new TaskStorage(requireContext());
        dayTasksList = taskStorage.loadDayTasks();
        String todayDate = TaskStorage.getTodayDate();

        // Remove only day entries that are empty.
        // Loop and remove only those DayTasks that:
        // - are not today, and
        // - have no tasks in tasksA, tasksB, and tasksC.
        Iterator<DayTasks> iterator = dayTasksList.iterator();
        // An Iterator is used because removing from the list inside a for-each loop would throw
        // ConcurrentModificationException.
        while (iterator.hasNext()) {
            DayTasks dayTasks = iterator.next();
            if (!dayTasks.getDate().equals(todayDate) &&
                    dayTasks.getTasksA().isEmpty() &&
                    dayTasks.getTasksB().isEmpty() &&
                    dayTasks.getTasksC().isEmpty()) {
                iterator.remove();
            }
        }
        // Today can be missing either because nothing was stored for it or because storage held no
        // days, and in both cases a fresh DayTasks is added so the list always has a group for
        // today.
        boolean dayExists = false;
        for (DayTasks dayTasks : dayTasksList) {
            if (dayTasks.getDate().equals(todayDate)) {
                dayExists = true;
                break;
            }
        }
        if (!dayExists) {
            dayTasksList.add(new DayTasks(todayDate));
        }

        // Sort days in descending order (newest first)
        Collections.sort(dayTasksList, new Comparator<DayTasks>() {
            @Override
            public int compare(DayTasks o1, DayTasks o2) {
                // Dates are compared as strings with o2 before o1 for descending order, so
                // newest-first holds only when the date format sorts that way, as year-month-day
                // does.
                return o2.getDate().compareTo(o1.getDate());
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext(),RecyclerView.VERTICAL, false);
        recyclerViewDayGroups.setLayoutManager(layoutManager);

        // Every change the adapter reports saves the whole list, not just the day that changed.
        dayGroupAdapter = new DayGroupAdapter(dayTasksList, taskStorage, dayTasksListUpdated -> {
            taskStorage.saveDayTasks(dayTasksListUpdated);
        });
        recyclerViewDayGroups.setAdapter(dayGroupAdapter);

        // Dismiss keyboard for outside clicks. The listener removes itself after the first layout:
        // once attached it sits on the window's observer, which outlives this view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The root view's touch listener runs only for touches that no child view
                // consumes, and returning false leaves the event unhandled so normal dispatch goes
                // on.
                view.setOnTouchListener((View v, MotionEvent event) -> {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        View focusedView = requireActivity().getCurrentFocus();
                        if (focusedView instanceof EditText) {
                            Rect rect = new Rect();
                            // A touch outside the focused field's visible rectangle hides the
                            // keyboard, while a touch inside it leaves the keyboard open for
                            // typing.
                            focusedView.getGlobalVisibleRect(rect);
                            if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                                hideKeyboard();
                            }
                        }
                    }
                    return false;
                });
            }
        });

        taskDetailsContainer = view.findViewById(R.id.taskDetailsContainer);
        tutorialText = view.findViewById(R.id.tutorialText);
        tutorialLL = view.findViewById(R.id.tutorialLL);

        // Set onClickListener to toggle visibility
        tutorialText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the details also hides tutorialLL, and closing them does not bring it
                // back, so the tutorial panel stays hidden for the rest of this view's life.
                if (taskDetailsContainer.getVisibility() == View.GONE) {
                    taskDetailsContainer.setVisibility(View.VISIBLE);
                    tutorialLL.setVisibility(View.GONE);
                } else {
                    taskDetailsContainer.setVisibility(View.GONE);
                }
            }
        });

        return view;
    }

    private void hideKeyboard() {
        // Focus is read from the activity, so this acts on whichever view has focus in the window,
        // not only on views in this fragment.
        View view = requireActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Clearing focus after hiding leaves no field focused, so the next outside touch finds
            // no EditText and does nothing.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
        }
    }
}

/*
 * Shows one collapsible card per day, each holding three task groups A, B and C, each drawn by its
 * own nested TaskAdapter. Cards for today and yesterday are always expanded, and only on those
 * cards do the add buttons insert tasks. Older cards open or close when their header is tapped.
 * Every change a nested adapter reports, and every task added through an add button, is passed to
 * OnDayGroupChangedListener with the whole day list so the caller can store it. Today's card is
 * found by string equality with TaskStorage.getTodayDate, and yesterday's by isYesterday, which
 * parses both strings as yyyy-MM-dd.
 */
package com.fenvanor.ai.Adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Class.Utils.VibrationUtil;
import com.fenvanor.ai.Model.DayTasks;
import com.fenvanor.ai.Model.Task_Model;
import com.fenvanor.ai.R;
import com.fenvanor.ai.TaskStorage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DayGroupAdapter extends RecyclerView.Adapter<DayGroupAdapter.DayGroupViewHolder> {

    /**
     * Shared with the caller; add buttons append to the task lists inside these DayTasks objects,
     * and header taps and binds change their expanded flags.
     */
    private List<DayTasks> dayTasksList;
    private TaskStorage taskStorage;
    private OnDayGroupChangedListener dayGroupChangedListener;

    @NonNull
    @Override
    public DayGroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_day_group, parent, false);
        return new DayGroupViewHolder(itemView);
    }

    public DayGroupAdapter(List<DayTasks> dayTasksList, TaskStorage taskStorage, OnDayGroupChangedListener dayGroupChangedListener) {
        this.dayTasksList = dayTasksList;
        this.taskStorage = taskStorage;
        this.dayGroupChangedListener = dayGroupChangedListener;
    }

    @Override
    public void onBindViewHolder(DayGroupViewHolder holder, @SuppressLint("RecyclerView") int position) {
        DayTasks dayTasks = dayTasksList.get(position);

        String date = dayTasks.getDate();
        // Read on every bind, so the labels and editing rules follow the current day each time a
        // card is rebound.
        String currentDate = TaskStorage.getTodayDate();

        // Display "Today" and "Yesterday"'s Task dates
        String displayDate;
        if (date.equals(currentDate)) {
            displayDate = "CREATE TASK FOR Today";
        } else if (isYesterday(date, currentDate)) {
            displayDate = "Yesterday";
        } else {
            displayDate = date;
        }
        holder.tvHeader.setText(displayDate);

        // This flag decides whether the card is forced open, whether the header toggles, and
        // whether add buttons accept new tasks; it is also passed to each TaskAdapter.
        boolean isTodayOrYesterday = (date.equals(currentDate) || isYesterday(date, currentDate));

        if (isTodayOrYesterday) {
            // The stored flag is overwritten to true, so once this day falls outside the two-day
            // window its card starts out expanded.
            dayTasks.setExpanded(true);
            holder.ivExpand.setVisibility(View.GONE);
            holder.llTasksContainer.setVisibility(View.VISIBLE);
            // A recycled row may still hold an older day's toggle.
            holder.llTaskHeader.setOnClickListener(null);
        } else {
            // Header visibility is set only in this branch; the other branch leaves it as the
            // layout or an earlier bind left it.
            holder.llTaskHeader.setVisibility(View.VISIBLE);
            holder.ivExpand.setVisibility(View.VISIBLE);
            if (dayTasks.isExpanded()) {
                holder.ivExpand.setImageResource(R.drawable.angle_expand);
                holder.llTasksContainer.setVisibility(View.VISIBLE);
            } else {
                holder.ivExpand.setImageResource(R.drawable.angle_down);
                holder.llTasksContainer.setVisibility(View.GONE);
            }

            // Flipping the flag and rebinding the card redraws the arrow and the task container
            // from the new state.
            holder.llTaskHeader.setOnClickListener(v -> {
                dayTasks.setExpanded(!dayTasks.isExpanded());
                notifyItemChanged(position);
            });
        }

        // Set up Task Group A
        TaskAdapter tasksAAdapter = new TaskAdapter(dayTasks.getTasksA(), isTodayOrYesterday,
                tasks -> dayGroupChangedListener.onDayGroupChanged(dayTasksList), "A");
        holder.recyclerViewTaskA.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        holder.recyclerViewTaskA.setAdapter(tasksAAdapter);

        // Set up Task Group B
        TaskAdapter tasksBAdapter = new TaskAdapter(dayTasks.getTasksB(), isTodayOrYesterday,
                tasks -> dayGroupChangedListener.onDayGroupChanged(dayTasksList), "B");
        holder.recyclerViewTaskB.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        holder.recyclerViewTaskB.setAdapter(tasksBAdapter);

        // Set up Task Group C
        TaskAdapter tasksCAdapter = new TaskAdapter(dayTasks.getTasksC(), isTodayOrYesterday,
                tasks -> dayGroupChangedListener.onDayGroupChanged(dayTasksList), "C");
        holder.recyclerViewTaskC.setLayoutManager(new LinearLayoutManager(holder.itemView.getContext()));
        holder.recyclerViewTaskC.setAdapter(tasksCAdapter);

        // Button click listeners for each task group
        holder.llAddTaskA.setOnClickListener(v -> {
            VibrationUtil.vibrate(v.getContext(), 50);
            // Each group holds at most four tasks: with three present a tap adds a fourth, with
            // four it only vibrates, and on older days it also only vibrates.
            if (isTodayOrYesterday && dayTasks.getTasksA().size() < 4) {
                // New tasks start with two empty strings and are appended, so the inserted
                // position is the last index, for example 3 after growing from three to four
                // tasks.
                dayTasks.getTasksA().add(new Task_Model("", ""));
                tasksAAdapter.notifyItemInserted(dayTasks.getTasksA().size() - 1);
                dayGroupChangedListener.onDayGroupChanged(dayTasksList);
            }
        });

        // Same rule as group A, applied to group B's list and adapter.
        holder.llAddTaskB.setOnClickListener(v -> {
            VibrationUtil.vibrate(v.getContext(), 50);
            if (isTodayOrYesterday && dayTasks.getTasksB().size() < 4) {
                dayTasks.getTasksB().add(new Task_Model("", ""));
                tasksBAdapter.notifyItemInserted(dayTasks.getTasksB().size() - 1);
                dayGroupChangedListener.onDayGroupChanged(dayTasksList);
            }
        });

        // Same rule as group A, applied to group C's list and adapter.
        holder.llAddTaskC.setOnClickListener(v -> {
            VibrationUtil.vibrate(v.getContext(), 50);
            if (isTodayOrYesterday && dayTasks.getTasksC().size() < 4) {
                dayTasks.getTasksC().add(new Task_Model("", ""));
                tasksCAdapter.notifyItemInserted(dayTasks.getTasksC().size() - 1);
                dayGroupChangedListener.onDayGroupChanged(dayTasksList);
            }
        });
    }

    /**
     * Parses currentDate, steps a Calendar back one day and formats the result, then compares it
     * with taskDate parsed and formatted the same way; the Calendar step handles month and year
     * boundaries, so the first of a month maps to the last day of the month before.
     */
    private boolean isYesterday(String taskDate, String currentDate) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date task = sdf.parse(taskDate);
            Date current = sdf.parse(currentDate);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(current);
            calendar.add(Calendar.DATE, -1);

            String yesterdayDate = sdf.format(calendar.getTime());
            return sdf.format(task).equals(yesterdayDate);
        } catch (ParseException e) {
            // A string that does not parse is logged and treated as not yesterday.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return dayTasksList.size();
    }

    /**
     * Receives the full day list after any task edit or addition in any group.
     */
    public interface OnDayGroupChangedListener {
        void onDayGroupChanged(List<DayTasks> updatedTasks);
    }

    public static class DayGroupViewHolder extends RecyclerView.ViewHolder {
        TextView tvHeader;
        ImageView ivExpand;
        LinearLayout llAddTaskA, llAddTaskB, llAddTaskC, llTasksContainer, llTaskHeader;
        RecyclerView recyclerViewTaskA, recyclerViewTaskB, recyclerViewTaskC;

        public DayGroupViewHolder(View itemView) {
            super(itemView);
            tvHeader = itemView.findViewById(R.id.tv_header);
            ivExpand = itemView.findViewById(R.id.iv_expand);
            llAddTaskA = itemView.findViewById(R.id.ll_btn_add_taskA);
            llAddTaskB = itemView.findViewById(R.id.ll_btn_add_taskB);
            llAddTaskC = itemView.findViewById(R.id.ll_btn_add_taskC);
            recyclerViewTaskA = itemView.findViewById(R.id.recycler_view_taskA);
            recyclerViewTaskB = itemView.findViewById(R.id.recycler_view_taskB);
            recyclerViewTaskC = itemView.findViewById(R.id.recycler_view_taskC);
            llTasksContainer = itemView.findViewById(R.id.ll_tasks_container);
            llTaskHeader = itemView.findViewById(R.id.ll_task_header);
        }
    }
}

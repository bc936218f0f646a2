/*
 * Shows a list of Task_Model items as numbered rows, each with a description field and two mark
 * buttons. When the adapter is editable, a long press offers a delete popup, leaving the
 * description field stores the typed text, and the mark buttons set the task as completed or
 * crossed. Every change edits the list given to the constructor in place and then passes that same
 * list to OnTaskChangedListener, so the caller holds the data and decides what to do with it.
 * updateButtonVisibility works out which marks show from the description and the two flags.
 */
package com.fenvanor.ai.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvanor.ai.Class.Utils.VibrationUtil;
import com.fenvanor.ai.Model.Task_Model;
import com.fenvanor.ai.R;

import java.util.ArrayList;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.TaskViewHolder> {

    /**
     * Held by reference, not copied, so removals and flag changes made here show up in the
     * caller's list.
     */
    private ArrayList<Task_Model> tasks;
    /**
     * Decides whether bind attaches edit listeners or clears them, and whether the description
     * field accepts input.
     */
    private boolean editable;
    private String taskCategory;

    /**
     * Called after every edit, mark or delete, with the whole list rather than the single changed
     * task.
     */
    public interface OnTaskChangedListener {
        void onTaskChanged(ArrayList<Task_Model> tasks);
    }

    private OnTaskChangedListener listener;

    public TaskAdapter(ArrayList<Task_Model> tasks, boolean editable, OnTaskChangedListener listener, String taskCategory) {
        this.tasks = tasks;
        this.editable = editable;
        this.listener = listener;
        this.taskCategory = taskCategory;
    }

    @NonNull
    @Override
    public TaskViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.task_item, parent, false);
        return new TaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TaskViewHolder holder, int position) {
        Task_Model task = tasks.get(position);
        // The number comes from the adapter position, so position 0 shows "Task - 1", and later
        // rows renumber when they are rebound after a delete.
        holder.taskNumber.setText("Task - " + (position + 1));
        holder.taskDescription.setText(task.getDescription());
        holder.taskDescription.setEnabled(editable);

        // Holders are recycled, so the else branch must clear the long-click listener, or a
        // read-only row could keep one from an earlier editable bind.
        if (editable) {
            holder.itemView.setOnLongClickListener(v -> {
                Context context = holder.itemView.getContext();
                // The popup is built in code from a single TextView. Being focusable and
                // outside-touchable lets a tap elsewhere dismiss it.
                PopupWindow popupWindow = new PopupWindow(context);
                TextView textView = new TextView(context);
                textView.setText("Delete Task");
                textView.setTextColor(Color.WHITE);
                textView.setBackgroundColor(Color.BLACK);
                textView.setPadding(20, 10, 20, 10);
                textView.setGravity(Gravity.CENTER);
                popupWindow.setContentView(textView);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);

                popupWindow.showAsDropDown(holder.itemView);

                textView.setOnClickListener(view -> {
                    popupWindow.dismiss();
                    // The removal uses the position captured when this row was bound. The range
                    // change that follows rebinds every later row, so their numbers shift down by
                    // one.
                    tasks.remove(position);
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, tasks.size());
                    listener.onTaskChanged(tasks);
                });
                // Returning true consumes the long press so no normal click follows it.
                return true;
            });
        } else {
            holder.itemView.setOnLongClickListener(null);
        }

        updateButtonVisibility(holder, task);

        if (editable) {
            holder.taskDescription.setOnFocusChangeListener((v, hasFocus) -> {
                // The text is saved only when focus leaves the field. Any non-empty text clears
                // both flags, so a completed task edited to "Read" goes back to showing both
                // marks. Empty text keeps its flags.
                if (!hasFocus) {
                    String newDescription = holder.taskDescription.getText().toString();
                    task.setDescription(newDescription);
                    if (!newDescription.isEmpty()) {
                        task.setCompleted(false);
                        task.setCrossed(false);
                    }
                    listener.onTaskChanged(tasks);
                    // Posted to the main looper so the visibility change runs after the current
                    // callback has returned, rather than inside it.
                    new Handler(Looper.getMainLooper()).post(() -> updateButtonVisibility(holder, task));
                }
            });

            // Setting completed also clears crossed, so after a click at most one flag is true.
            // The cross-mark handler below mirrors this.
            holder.rightMark.setOnClickListener(v -> {
                VibrationUtil.vibrate(v.getContext(), 25);
                task.setCompleted(true);
                task.setCrossed(false);
                listener.onTaskChanged(tasks);
                new Handler(Looper.getMainLooper()).post(() -> updateButtonVisibility(holder, task));
            });

            holder.crossMark.setOnClickListener(v -> {
                VibrationUtil.vibrate(v.getContext(),25);
                task.setCompleted(false);
                task.setCrossed(true);
                listener.onTaskChanged(tasks);
                new Handler(Looper.getMainLooper()).post(() -> updateButtonVisibility(holder, task));
            });
        } else {
            holder.taskDescription.setOnFocusChangeListener(null);
            holder.rightMark.setOnClickListener(null);
            holder.crossMark.setOnClickListener(null);
        }
    }

    /**
     * An empty description, or neither flag set, shows both marks. Completed shows only the right
     * mark, and crossed shows only the cross mark. Completed is checked first, so it wins if both
     * flags are set.
     */
    private void updateButtonVisibility(TaskViewHolder holder, Task_Model task) {
        if (task.getDescription().isEmpty()) {
            holder.rightMark.setVisibility(View.VISIBLE);
            holder.crossMark.setVisibility(View.VISIBLE);
        } else {
            if (task.isCompleted()) {
                holder.rightMark.setVisibility(View.VISIBLE);
                holder.crossMark.setVisibility(View.GONE);
            } else if (task.isCrossed()) {
                holder.rightMark.setVisibility(View.GONE);
                holder.crossMark.setVisibility(View.VISIBLE);
            } else {
                holder.rightMark.setVisibility(View.VISIBLE);
                holder.crossMark.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    public static class TaskViewHolder extends RecyclerView.ViewHolder {
        TextView taskNumber;
        EditText taskDescription;
        LinearLayout rightMark;
        LinearLayout crossMark;

        public TaskViewHolder(@NonNull View itemView) {
            super(itemView);
            taskNumber = itemView.findViewById(R.id.textView2);
            taskDescription = itemView.findViewById(R.id.et_task_description);
            rightMark = itemView.findViewById(R.id.iv_right_mark);
            crossMark = itemView.findViewById(R.id.iv_cross_mark);
        }
    }
}

/*
 * Shows download tasks as rows with a state-dependent title, size, time, progress bar and action
 * icon, and supports multi-select by layout position. setSelectionMode turns selection on or off
 * and redraws every row. Checkbox changes go through setItemChecked, which updates the shared
 * selectedPositions list and posts the selected count on the EventBus. Selection state lives only
 * in this list, and each bind reapplies it to the recycled checkboxes.
 */
package info.video.diload.adapter;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.arialyy.aria.core.download.DownloadEntity;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import info.video.diload.R;
import info.video.diload.model.TaskItem;
import info.video.diload.model.MessageEvent;
import info.video.diload.util.TimeFormatter;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class TaskAdapter extends BaseQuickAdapter<TaskItem, BaseViewHolder> {
    private boolean selectionMode = false;
    private int count = 0;
    /**
     * Stores the layout positions of selected rows as boxed Integers, not item identities, so the
     * positions stop matching their rows if the data order changes.
     */
    private List<Integer> selectedPositions = new ArrayList<>();

    @Override
    protected void convert(BaseViewHolder holder, TaskItem item) {
        bind(holder, item);
    }

    public TaskAdapter(@Nullable List<TaskItem> data) {
        super(R.layout.item_task, data);
    }

    protected void bind(BaseViewHolder viewHolder, TaskItem task) {
        TextView title = viewHolder.getView(R.id.tv_title),
                time = viewHolder.getView(R.id.tv_time),
                size = viewHolder.getView(R.id.tv_size);
        ImageView icon = viewHolder.getView(R.id.iv_state);
        CheckBox checkBox = viewHolder.getView(R.id.cb_select);
        ProgressBar progressBar = viewHolder.getView(R.id.download_progressbar);
        title.setText(task.getFileName());
        viewHolder.addOnClickListener(R.id.iv_state);
        // A state with no case here leaves the recycled row's text, icon and progress bar exactly
        // as its previous binding set them.
        switch (task.getState()) {
            case DownloadEntity.STATE_FAIL: {
                // On failure the two fields swap roles: the size field shows the failure text and
                // the time field shows the file size.
                size.setText("下载失败");
                time.setVisibility(View.VISIBLE);
                time.setText(task.getConvertFileSize());
                progressBar.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.ic_error_outline_24dp);
            }
            break;
            case DownloadEntity.STATE_COMPLETE: {
                size.setText(task.getConvertFileSize());
                time.setVisibility(View.VISIBLE);
                time.setText(TimeFormatter.format(task.getStartDownloadTime()));
                progressBar.setVisibility(View.GONE);
                icon.setVisibility(View.GONE);
            }
            break;
            case DownloadEntity.STATE_STOP: {
                size.setText(task.getPercent() + "%");
                time.setVisibility(View.VISIBLE);
                time.setText(task.getConvertFileSize());
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(task.getPercent());
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.ic_file_download_black_18dp);
            }
            break;
            case DownloadEntity.STATE_WAIT: {
                size.setText(task.getConvertFileSize());
                time.setText("任务等待中...");
                time.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
            break;
            case DownloadEntity.STATE_RUNNING: {
                size.setText(task.getConvertSpeed());
                time.setVisibility(View.VISIBLE);
                time.setText(TimeFormatter.format(task.getStartDownloadTime()));
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(task.getPercent());
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(R.drawable.ic_pause_black_18dp);
            }
            break;
            case DownloadEntity.STATE_PRE: {
                size.setText(task.getConvertFileSize());
                time.setText("开始下载...");
                time.setVisibility(View.VISIBLE);
                icon.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
            break;
        }
        // The tag and listener are replaced before setChecked, so any change event fired while
        // rebinding records this row's current position, not the one from the row the view last
        // showed.
        checkBox.setTag(viewHolder.getLayoutPosition());
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setItemChecked((Integer) buttonView.getTag(), isChecked);
        });
        if (selectionMode) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(selectedPositions.contains(viewHolder.getLayoutPosition()));
            // Selection mode overrides the icon visibility that the state switch set, hiding the
            // action button while the checkbox is shown.
            icon.setVisibility(View.GONE);
        } else checkBox.setVisibility(View.GONE);
    }

    /**
     * A non-negative position turns selection on and seeds the list with that row; a negative one
     * turns it off and clears the list. For example, 2 gives [2] and -1 gives []. Every row is
     * then redrawn.
     */
    public void setSelectionMode(int position) {
        selectionMode = position >= 0;
        if (selectionMode) selectedPositions.add(position);
        else selectedPositions.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setItemChecked(int position, boolean state) {
        // The Integer cast makes remove match by value, not by index. With the list [5, 2],
        // removing position 2 drops the element 2, whereas remove(int 2) would go out of range.
        if (selectedPositions.contains(position) && !state)
            selectedPositions.remove((Integer) position);
        else if (state && !selectedPositions.contains(position))
            selectedPositions.add(position);
        // The current count is posted even when nothing changed, for example when an
        // already-selected row is checked again.
        EventBus.getDefault().post(new MessageEvent("CANCEL_SELECTED", selectedPositions.size()));
    }

    public List<Integer> getSelectedPositions() {
        // Returns the live list, so a caller that changes it changes the adapter's selection
        // directly.
        return selectedPositions;
    }
}

/*
 * Shows one plain CheckBox per device and keeps the tick state in checkedMap, keyed by adapter
 * position, instead of in the views, so recycled boxes are redrawn from the map. The constructor
 * copies the given entries. getSelectedList returns the live map itself, so the caller sees every
 * tick and untick as a Boolean entry. A position without an entry counts as unticked.
 */
package adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.bridarex.baselib.bean.DataBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices a baby can be linked to, one check box each; a tap toggles the row's entry in the
 * checked map, which is keyed by position.
 */
public class NursingAdapter extends RecyclerView.Adapter<NursingAdapter.Holder> {

    public final Context context;
    public final List<DataBean> devices;
    public final Map<Integer, Boolean> checkedMap = new HashMap<>();

    public NursingAdapter(Context context, List<DataBean> devices, Map<Integer, Boolean> checked) {
        this.context = context;
        this.devices = devices;
        if (checked != null) {
            // The entries are copied, so later ticks do not change the caller's map.
            checkedMap.putAll(checked);
        }
    }

    public Map<Integer, Boolean> getSelectedList() {
        return checkedMap;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        CheckBox box = new CheckBox(context);
        box.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Holder(box);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // The listener is detached first, so the setChecked below does not write to checkedMap
        // while the row is only being redrawn.
        holder.box.setOnCheckedChangeListener(null);
        holder.box.setText(devices.get(position).getDeviceName());
        // Boolean.TRUE.equals treats a missing or null entry as unticked.
        holder.box.setChecked(Boolean.TRUE.equals(checkedMap.get(position)));
        holder.box.setOnCheckedChangeListener((view, isChecked) ->
                checkedMap.put(holder.getBindingAdapterPosition(), isChecked));
    }

    @Override
    public int getItemCount() {
        // A null device list shows no rows.
        return devices == null ? 0 : devices.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final CheckBox box;

        public Holder(CheckBox box) {
            super(box);
            this.box = box;
        }
    }
}

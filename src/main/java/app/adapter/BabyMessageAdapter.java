/*
 * Shows baby event messages as rows, each with localized event text, a status marker and a round
 * thumbnail that arrives through an asynchronous callback. The owner supplies the list through the
 * constructor or setData, and marks the playing row with setSelectedPosition. That call rebinds
 * every row through the payload overload of onBindViewHolder, so only the marker and icon change.
 * A full bind fills in the text, color, image and click handlers, and clicks reach the owner's
 * listeners through dispatchItemClick and dispatchItemLongClick. The list reference and
 * selectedPosition are the state that every bind reads.
 */
package app.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import listener.OnItemClickListener;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.baselib.util.SimFileUtils;
import com.landador.obvera.R;
import com.bridarex.device.data.MessageType;
import com.landador.obvera.bean.MessageEventsBean;
import java.util.List;

public class BabyMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final FragmentActivity context;
    private List<MessageEventsBean.DataBean> messages;
    /**
     * -1 means no row is selected. The value is compared directly with bind positions, so any
     * value outside 0..size-1 shows every row as unselected.
     */
    private int selectedPosition = -1;
    /**
     * Row height in pixels, written at bind time. 0 keeps the height from the inflated layout.
     */
    private final int itemHeight;
    private  OnItemLongClickListener longClickListener;
    private  OnItemClickListener itemClickListener;

    public BabyMessageAdapter(FragmentActivity context, List<MessageEventsBean.DataBean> messages,int itemHeight) {
        this.context = context;
        this.messages = messages;
        this.itemHeight = itemHeight;
    }

    /**
     * Notifies every row, not just the old and new ones, because the previous selection is not
     * stored. With 10 messages and position 3, ten partial binds run and only row 3 shows
     * currentPlayFlag.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        if (messages != null && !messages.isEmpty()) {
            for (int i = 0; i < messages.size(); i++) {
                notifyItemChanged(i,"payload");
            }
        }
    }

    /**
     * Replacing the list also clears the selection, since an old index would point into different
     * data.
     */
    public void setData(List<MessageEventsBean.DataBean> messages) {
        this.messages = messages;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    /**
     * Caches the four views that each bind touches, so findViewById runs once per inflated row.
     */
    public static class BabyMessageViewHolder extends RecyclerView.ViewHolder {

        private final ImageView playerImage;
        private final ImageView playerIcon;
        private final ImageView currentPlayFlag;
        private final TextView messageText;

        public BabyMessageViewHolder(View itemView) {
            super(itemView);
            playerImage = itemView.findViewById(R.id.playerImg);
            playerIcon = itemView.findViewById(R.id.playerIcon);
            currentPlayFlag = itemView.findViewById(R.id.currentPlayFlag);
            messageText = itemView.findViewById(R.id.message);
        }
    }

    public void setCommonOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setCommonOnLongItemClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Long-press callback. It receives only the pressed view, not the position or the message.
     */
    public interface OnItemLongClickListener {
        void setItemLongClick(View view);
    }

    /**
     * The position checked against the current size is the one captured when the row was bound. A
     * click on a row whose list has since shrunk is dropped: with 3 messages left, a captured
     * position 4 sends nothing.
     */
    private void dispatchItemClick(int position, View view) {
        if (itemClickListener != null) {
            if(position < messages.size()) {
                itemClickListener.onItemClick(view, position, messages.get(position));
            }
        }
    }

    /**
     * Returns true whether or not a listener is set. The long press is therefore always consumed,
     * and the same gesture does not also fire the click listener.
     */
    private boolean dispatchItemLongClick(View v){
        if(longClickListener != null){
            longClickListener.setItemLongClick(v);
        }
        return true;
    }
    /**
     * Partial bind used by setSelectedPosition. A non-empty payload list only toggles the marker
     * and icon, and keeps the text, image and listeners from the last full bind. An empty list
     * falls back to the full bind.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            BabyMessageViewHolder messageHolder = (BabyMessageViewHolder) holder;
            if (selectedPosition == position) {
                messageHolder.currentPlayFlag.setVisibility(View.VISIBLE);
                messageHolder.playerIcon.setVisibility(View.GONE);
            } else {
                messageHolder.currentPlayFlag.setVisibility(View.GONE);
                messageHolder.playerIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        BabyMessageViewHolder messageHolder = (BabyMessageViewHolder) holder;
        // Changes the inflated layout params in place, and is skipped when itemHeight is 0.
        if (itemHeight != 0)
            messageHolder.itemView.getLayoutParams().height = itemHeight;
        // Stays empty when the list is empty, so the chain below falls through to clearing the
        // text.
        String eventType = "";
        if (messages != null && !messages.isEmpty()) {
            eventType = messages.get(position).getEventType();
        }

        // Every type here uses the same text color except IN_DANGER, which uses a red one. A type
        // matching none of these branches clears the text.
        if (eventType.equals(MessageType.BABY_CRYING.getEventTypeValue())) {
            messageHolder.messageText.setText(MessageType.BABY_CRYING.getEventMessage(context));
            messageHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"));
        } else if (eventType.equals(MessageType.FACE_BOLCK.getEventTypeValue())) {
            messageHolder.messageText.setText(MessageType.FACE_BOLCK.getEventMessage(context));
            messageHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"));
        } else if (eventType.equals(MessageType.OUT_OF_FENCE.getEventTypeValue())) {
            messageHolder.messageText.setText(MessageType.OUT_OF_FENCE.getEventMessage(context));
            messageHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"));
        } else if (eventType.equals(MessageType.DEEP_SLEEP.getEventTypeValue())) {
            messageHolder.messageText.setText(MessageType.DEEP_SLEEP.getEventMessage(context));
            messageHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"));
        } else if (eventType.equals(MessageType.LIGHT_SLEEP.getEventTypeValue())) {
            messageHolder.messageText.setText(MessageType.LIGHT_SLEEP.getEventMessage(context));
            messageHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"));
        } else if (eventType.equals(MessageType.BABYAWAKEN.getEventTypeValue())) {
            messageHolder.messageText.setText(MessageType.BABYAWAKEN.getEventMessage(context));
            messageHolder.messageText.setTextColor(Color.parseColor("#4DD0D2"));
        } else if (eventType.equals(MessageType.IN_DANGER.getEventTypeValue())) {
            messageHolder.messageText.setText(MessageType.IN_DANGER.getEventMessage(context));
            messageHolder.messageText.setTextColor(Color.parseColor("#F85555"));
        } else {
            messageHolder.messageText.setText("");
        }

        // Repeats the payload bind's marker and icon toggle, because a full bind may land on a
        // recycled view that shows another row's state.
        if (selectedPosition == position) {
            messageHolder.currentPlayFlag.setVisibility(View.VISIBLE);
            messageHolder.playerIcon.setVisibility(View.GONE);
        } else {
            messageHolder.currentPlayFlag.setVisibility(View.GONE);
            messageHolder.playerIcon.setVisibility(View.VISIBLE);
        }

        if (messages != null && !messages.isEmpty()) {
            // The tag is the row's bean string. The async callback compares it to tell whether the
            // view has since been rebound.
            final String imageTag = messages.get(position).toString();
            messageHolder.playerImage.setTag(imageTag);
            // 加载图片逻辑
            String eventName = messages.get(position).getEventName();
            String deviceId = messages.get(position).getDeviceId();
            String secretEventName = messages.get(position).getSecretEventName();
            // Asks for the file eventName + ".jpg" under EVENT_IMAGE_DIR for this device, passing
            // the secret event name. The resulting path comes back through the callback, which may
            // run after this row view has been reused.
            SimFileUtils.setImageDecrypt(
                    context,
                    AppConstants.EVENT_IMAGE_DIR,
                    deviceId,
                    eventName + ".jpg",
                    secretEventName,
                    (path) -> {
                        // Loads the image only if the view still carries this row's tag. Otherwise
                        // the path belongs to a row no longer shown in this view.
                        if (imageTag.equals(messageHolder.playerImage.getTag())) {
                            GlideImageLoader.loadCircleImage(
                                    context,
                                    path,
                                    R.drawable.bg_small_baby,
                                    messageHolder.playerImage
                            );
                        }
                        // The callback is a Kotlin function type, so the Java lambda must return
                        // Unit.
                        return kotlin.Unit.INSTANCE;
                    }
            );
            // Both listeners are set only inside the non-empty branch and capture the bind-time
            // position, which dispatchItemClick bounds-checks.
            messageHolder.itemView.setOnClickListener((v)->{
                dispatchItemClick(position,v);
            });
            messageHolder.itemView.setOnLongClickListener((v)->{
                return dispatchItemLongClick(v);
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passes the parent so the root's layout params are created, with attachToRoot false
        // because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.baby_message_item, parent, false);
        return new BabyMessageViewHolder(view);
    }

}

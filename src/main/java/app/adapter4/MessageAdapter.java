/*
 * Shows device event messages in a RecyclerView, each row with a decrypted circular thumbnail, a
 * text chosen by event type and a flag for the row being played. setMessages replaces the data and
 * clears the playing row. setPlayingPosition marks one row and sends a payload change to every
 * row, and the payload overload of onBindViewHolder handles it by toggling only the flag and the
 * message visibility. Full binds record each holder in boundHolders, which performItemClick
 * searches to simulate a tap. Taps and long presses go to the listeners set through the two
 * setters.
 */
package app.adapter4;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.config.AppConstants;
import listener.OnItemClickListener;

import com.bridarex.babypro.R;
import com.bridarex.baselib.util.SimFileUtils;
import com.bridarex.baselib.util.GlideImageLoader;
import com.bridarex.device.bean.MessageEventsBean;
import com.bridarex.device.data.MessageType;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final FragmentActivity activity;
    public List<MessageEventsBean.DataBean.DataBean1> messages;
    /**
     * -1 matches no position, so no row shows the play flag.
     */
    public int playingPosition = -1;
    /**
     * Zero keeps the layout's own row height; any other value is written onto each row when it is
     * bound.
     */
    public final int itemHeight;
    /**
     * Holds each holder passed through the full bind at most once; performItemClick matches them
     * by layout position.
     */
    public final List<MessageViewHolder> boundHolders = new ArrayList<>();
    public OnItemClickListener itemClickListener;
    public OnItemLongClickListener longClickListener;

    public MessageAdapter(FragmentActivity activity, List<MessageEventsBean.DataBean.DataBean1> messages, int itemHeight) {
        this.activity = activity;
        this.messages = messages;
        this.itemHeight = itemHeight;
    }

    /**
     * An index with no holder laid out at that position does nothing. The layout position is
     * still set right after setMessages, when the adapter position is not yet known.
     */
    public void performItemClick(final int selectedIndex) {
        for (MessageViewHolder boundHolder : boundHolders) {
            if (boundHolder.getLayoutPosition() == selectedIndex) {
                // performClick fires the listener set in onBindViewHolder, which reports the
                // position captured when that holder was bound.
                boundHolder.itemView.performClick();
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    public void setCommonOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setCommonOnLongItemClickListener(OnItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setPlayingPosition(int position) {
        this.playingPosition = position;
        if (messages != null && !messages.isEmpty()) {
            for (int i = 0; i < messages.size(); i++) {
                // Every row gets the "payload" marker instead of a full rebind, so only the flag
                // and message visibility change and the thumbnails are not decrypted or loaded
                // again.
                notifyItemChanged(i, "payload");
            }
        }
    }

    public void setMessages(List<MessageEventsBean.DataBean.DataBean1> messageEventsBeans) {
        this.messages = messageEventsBeans;
        // Reset because a position from the old list would mark an unrelated row in the new one.
        playingPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final MessageViewHolder poseHolder = (MessageViewHolder) holder;
        // Each holder is kept here once; performItemClick reads this list.
        boundHolders.remove(poseHolder);
        boundHolders.add(poseHolder);

        // lp is the view's own params object and is changed in place.
        if (itemHeight != 0) {
            ViewGroup.LayoutParams lp = poseHolder.itemView.getLayoutParams();
            lp.height = itemHeight;
        }
        // A null or empty list yields "", which matches no type; like an unknown type, it clears
        // the message text.
        String eventType = (messages == null || messages.isEmpty()) ? "" : messages.get(position).getEventType();
        // Each known type takes its text from MessageType; only IN_DANGER uses a different text
        // color from the rest.
        if (eventType.equals(MessageType.BABY_CRYING.getEventTypeValue())) {
            poseHolder.message.setText(MessageType.BABY_CRYING.getEventMessage(activity));
            poseHolder.message.setTextColor(Color.parseColor("#4DD0D2"));
        } else if (eventType.equals(MessageType.FACE_BOLCK.getEventTypeValue())) {
            poseHolder.message.setText(MessageType.FACE_BOLCK.getEventMessage(activity));
            poseHolder.message.setTextColor(Color.parseColor("#4DD0D2"));
        } else if (eventType.equals(MessageType.OUT_OF_FENCE.getEventTypeValue())) {
            poseHolder.message.setText(MessageType.OUT_OF_FENCE.getEventMessage(activity));
            poseHolder.message.setTextColor(Color.parseColor("#4DD0D2"));
        } else if (eventType.equals(MessageType.DEEP_SLEEP.getEventTypeValue())) {
            poseHolder.message.setText(MessageType.DEEP_SLEEP.getEventMessage(activity));
            poseHolder.message.setTextColor(Color.parseColor("#4DD0D2"));
        } else if (eventType.equals(MessageType.LIGHT_SLEEP.getEventTypeValue())) {
            poseHolder.message.setText(MessageType.LIGHT_SLEEP.getEventMessage(activity));
            poseHolder.message.setTextColor(Color.parseColor("#4DD0D2"));
        } else if (eventType.equals(MessageType.BABYAWAKEN.getEventTypeValue())) {
            poseHolder.message.setText(MessageType.BABYAWAKEN.getEventMessage(activity));
            poseHolder.message.setTextColor(Color.parseColor("#4DD0D2"));
        } else if (eventType.equals(MessageType.IN_DANGER.getEventTypeValue())) {
            poseHolder.message.setText(MessageType.IN_DANGER.getEventMessage(activity));
            poseHolder.message.setTextColor(Color.parseColor("#F85555"));
        } else {
            poseHolder.message.setText("");
        }

        // The playing row swaps its message text for the play flag.
        if (playingPosition == position) {
            poseHolder.currentPlayFlag.setVisibility(View.VISIBLE);
            poseHolder.message.setVisibility(View.GONE);
        } else {
            poseHolder.currentPlayFlag.setVisibility(View.GONE);
            poseHolder.message.setVisibility(View.VISIBLE);
        }
        // Images and click listeners are set only when there is data and the activity is not
        // destroyed; otherwise the recycled holder keeps whatever listeners it had before.
        if (messages != null && !messages.isEmpty() && activity != null && !activity.isDestroyed()) {
            // The item's toString is stored as the image view's tag before the asynchronous
            // decrypt starts. The callback loads the image only if the tag still matches, so a
            // holder already rebound to another message ignores the late result.
            final String imageTag = messages.get(position).toString();
            poseHolder.playerImg.setTag(imageTag);
            // The decrypt call takes the device id, the event name with ".jpg" appended, and the
            // secret event name.
            SimFileUtils.setImageDecrypt(activity, AppConstants.IMAGE_DIR, messages.get(position).getDeviceId(), messages.get(position).getEventName() + ".jpg", messages.get(position).getSecretEventName(), path -> {
                if (imageTag.equals(poseHolder.playerImg.getTag())) {
                    GlideImageLoader.loadCircleImage(activity, path, R.drawable.bg_small_babypro, poseHolder.playerImg);
                }
                return Unit.INSTANCE;
            });

            poseHolder.itemView.setOnClickListener(v -> {
                // position is the value captured at bind time; the size check stops a click that
                // arrives after the list shrank from reading past its end.
                if (itemClickListener != null && position < messages.size()) {
                    itemClickListener.onItemClick(v, position, messages.get(position));
                }
            });

            poseHolder.itemView.setOnLongClickListener(v -> {
                if (longClickListener != null) {
                    longClickListener.setItemLongClick(v);
                }
                // Returns true even when no listener is set, so every long press is consumed and
                // no normal click follows it.
                return true;
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full bind. The "payload" marker sent by setPlayingPosition
        // takes the short path, which only toggles visibility.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            final MessageViewHolder poseHolder = (MessageViewHolder) holder;
            if (playingPosition == position) {
                poseHolder.currentPlayFlag.setVisibility(View.VISIBLE);
                poseHolder.message.setVisibility(View.GONE);
            } else {
                poseHolder.currentPlayFlag.setVisibility(View.GONE);
                poseHolder.message.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.babypro_message_item, parent, false);
        return new MessageViewHolder(view);
    }

    /**
     * Looks up the row's views once, when the holder is created, so binds do not repeat
     * findViewById.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {

        public final ImageView playerImg;
        public final ImageView playerIcon;

        public final ImageView currentPlayFlag;
        public final TextView message;

        public MessageViewHolder(View itemView) {
            super(itemView);
            playerImg = itemView.findViewById(R.id.playerImg);
            playerIcon = itemView.findViewById(R.id.playerIcon);
            currentPlayFlag = itemView.findViewById(R.id.currentPlayFlag);
            message = itemView.findViewById(R.id.message);
        }
    }

    /**
     * Receives only the pressed view, not the position or the item.
     */
    public interface OnItemLongClickListener {
        void setItemLongClick(View view);
    }
}

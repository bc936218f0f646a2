/*
 * Binds chat messages to a RecyclerView, with one row layout for user messages and another for bot
 * replies that also serves as the loading placeholder. Bot text is rendered as Markdown with
 * strikethrough and clickable links. Only the newest finished bot reply gets a typing animation,
 * driven by a runnable that reposts itself on a main-thread Handler. Each bot holder keeps its
 * runnable and an isAnimating flag, so rebinding or recycling can stop a running animation before
 * the view shows other text.
 */
package com.fenvanor.ai.Ai;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.fenvanor.ai.R;

import io.noties.markwon.Markwon;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.linkify.LinkifyPlugin;

import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Loading messages are not user messages, so they get the bot type and are handled inside the
     * bot row.
     */
    private static final int VIEW_TYPE_USER = 1;
    private static final int VIEW_TYPE_BOT = 2;
    private static final int VIEW_TYPE_LOADING = 3; // Loading Indicator View Type

    /**
     * Each tick reveals one more character: a 100-character reply takes about 101 ticks, roughly
     * one second.
     */
    private static final long TYPING_DELAY_MS = 10;
    /**
     * Fill starts moving only once the ghost run is this many characters ahead, and it then keeps
     * that distance.
     */
    private static final int GHOST_LAG_CHARS = 25;

    /**
     * Bound to the main looper, so every tick runs on the UI thread and can touch views directly;
     * all holders share it.
     */
    private final Handler animationHandler = new Handler(Looper.getMainLooper());
    /**
     * The caller's list, held by reference rather than copied.
     */
    private List<ChatMessage> chatMessages;
    private final Context context;
    private final Markwon markwon;

    // View holder for bot messages, including the loading indicator
    static class BotViewHolder extends RecyclerView.ViewHolder {
        TextView botMessage;
        TextView referenceMessage;
        LottieAnimationView loadingIndicator;
        /**
         * The tick currently queued for this holder, or null when idle; kept so it can be removed
         * from the handler.
         */
        Runnable typingRunnable;
        /**
         * Checked at the start of each tick and before reposting, so clearing it stops an
         * animation even if a tick is already queued.
         */
        boolean isAnimating = false;

        BotViewHolder(@NonNull View itemView) {
            super(itemView);
            botMessage = itemView.findViewById(R.id.botMessage);
            referenceMessage = itemView.findViewById(R.id.referenceMessage);
            loadingIndicator = itemView.findViewById(R.id.loadingIndicator); // Initialize view
        }
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {
        TextView userMessage;

        UserViewHolder(@NonNull View itemView) {
            super(itemView);
            userMessage = itemView.findViewById(R.id.userMessage);
        }
    }

    public ChatAdapter(Context context, List<ChatMessage> chatMessages) {
        this.context = context;
        this.chatMessages = chatMessages;
        // Initialize Markwon with plugins
        this.markwon = Markwon.builder(context)
                .usePlugin(StrikethroughPlugin.create())
                .usePlugin(LinkifyPlugin.create())
                .build();
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessage message = chatMessages.get(position);
        if (message.isUser()) {
            return VIEW_TYPE_USER;
        } else {
            return VIEW_TYPE_BOT;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_USER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_message_layout, parent, false);
            return new UserViewHolder(view);
        } else { // VIEW_TYPE_BOT
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bot_message_layout, parent, false);
            return new BotViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = chatMessages.get(position);
        if (holder.getItemViewType() == VIEW_TYPE_USER) {
            ((UserViewHolder) holder).userMessage.setText(message.getMessage());
        } else {
            BotViewHolder botHolder = (BotViewHolder) holder;
            // Holders are reused, so an animation still typing an earlier message into this
            // TextView must be stopped before new text is set.
            stopAnimationForViewHolder(botHolder);

            // Handle the Loading State
            if (message.isLoading()) {
                // Loading rows show the indicator and placeholder text, then return early so no
                // Markdown or animation runs for them.
                botHolder.loadingIndicator.setVisibility(View.VISIBLE);
                botHolder.referenceMessage.setVisibility(View.GONE);
                // Show a temporary loading text alongside the animation
                botHolder.botMessage.setText("FenvaNor is thinking...");
                return;
            } else {
                // Hide loading and show content
                botHolder.loadingIndicator.setVisibility(View.GONE);
                botHolder.referenceMessage.setVisibility(View.VISIBLE);
            }

            // Rebinding this row, for example after a scroll, restarts its typing from the first
            // character.
            if (isLastBotMessage(position)) {
                animateBotTextWithDualEffect(botHolder.botMessage, message.getMessage(), botHolder);
            } else {
                markwon.setMarkdown(botHolder.botMessage, message.getMessage());
                botHolder.botMessage.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    @Override
    public int getItemCount() {
        return chatMessages.size();
    }

    /**
     * The flag also stops any tick the removal misses, because run() returns at once when it is
     * false.
     */
    private void stopAnimationForViewHolder(BotViewHolder holder) {
        if (holder.typingRunnable != null) {
            animationHandler.removeCallbacks(holder.typingRunnable);
            holder.typingRunnable = null;
        }
        holder.isAnimating = false;
        animationHandler.removeCallbacksAndMessages(holder.botMessage);
    }

    /**
     * Scans from the end for the newest message that is neither from the user nor loading.
     * Example: for [user, bot, user, loading] the scan skips 3 and 2 and stops at 1, so only
     * position 1 animates; with no bot reply the result is false.
     */
    private boolean isLastBotMessage(int position) {
        for (int i = chatMessages.size() - 1; i >= 0; i--) {
            // Only check non-user, non-loading messages
            if (!chatMessages.get(i).isUser() && !chatMessages.get(i).isLoading()) {
                return i == position;
            }
        }
        return false;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // A recycled bot holder may still have a queued tick; stopping it keeps that tick from
        // writing into a reused view.
        if (holder instanceof BotViewHolder) {
            stopAnimationForViewHolder((BotViewHolder) holder);
        }
    }

    // Types out the rendered text: a ghost-colored run leads, the filled color follows GHOST_LAG_CHARS behind
    private void animateBotTextWithDualEffect(final TextView tv, final String fullText, final BotViewHolder holder) {

        int colorGhost = context.getResources().getColor(R.color.dark_grey_ghost_text, null);
        int colorFill = context.getResources().getColor(R.color.white_fill_text, null);

        holder.isAnimating = true;

        // Renders once to capture the styled text whose spans each tick copies onto the revealed
        // prefix.
        markwon.setMarkdown(tv, fullText);
        final CharSequence fullRenderedText = tv.getText();

        // One-element arrays let the anonymous runnable update the counters across ticks; both
        // start at zero on every call.
        final int[] ghostIndex = {0};
        final int[] fillIndex = {0};

        holder.typingRunnable = new Runnable() {
            @Override
            public void run() {
                if (!holder.isAnimating) {
                    return;
                }

                SpannableString finalRenderedSpannable;
                // Each tick works from a fresh copy of the rendered text; if the captured text is
                // not a SpannableString, the Markdown is rendered again and that result is copied.
                if (fullRenderedText instanceof SpannableString) {
                    finalRenderedSpannable = new SpannableString(fullRenderedText);
                } else {
                    markwon.setMarkdown(tv, fullText);
                    finalRenderedSpannable = new SpannableString(tv.getText());
                }

                // The ghost counter is bounded by the raw Markdown length, so it is clamped to the
                // rendered length before slicing.
                int currentAnimationIndex = Math.min(ghostIndex[0], finalRenderedSpannable.length());
                SpannableString revealedText = new SpannableString(finalRenderedSpannable.subSequence(0, currentAnimationIndex));

                // Each span overlapping the revealed prefix is set again with its end clipped to
                // the current index, so formatting appears as characters are revealed.
                for (Object span : finalRenderedSpannable.getSpans(0, currentAnimationIndex, Object.class)) {
                    int spanStart = finalRenderedSpannable.getSpanStart(span);
                    int spanEnd = finalRenderedSpannable.getSpanEnd(span);
                    int spanFlags = finalRenderedSpannable.getSpanFlags(span);

                    spanEnd = Math.min(spanEnd, currentAnimationIndex);

                    if (spanStart < currentAnimationIndex && spanEnd > 0) {
                        revealedText.setSpan(span, spanStart, spanEnd, spanFlags);
                    }
                }

                // With ghost at 30 and fill at 6, the first 6 characters get the fill color and
                // the next 24 the ghost color.
                if (fillIndex[0] > 0) {
                    int fillEnd = Math.min(fillIndex[0], currentAnimationIndex);
                    revealedText.setSpan(new ForegroundColorSpan(colorFill), 0, fillEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (ghostIndex[0] > fillIndex[0]) {
                    int ghostStart = Math.min(fillIndex[0], currentAnimationIndex);
                    int ghostEnd = Math.min(ghostIndex[0], currentAnimationIndex);
                    if (ghostEnd > ghostStart) {
                        revealedText.setSpan(new ForegroundColorSpan(colorGhost), ghostStart, ghostEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                tv.setText(revealedText);
                tv.setMovementMethod(LinkMovementMethod.getInstance());

                boolean ghostAdvanced = false;
                boolean fillAdvanced = false;

                if (ghostIndex[0] < fullText.length()) {
                    ghostIndex[0]++;
                    ghostAdvanced = true;
                }

                // Once the ghost stops at the end, fill keeps advancing until the gap drops to 24,
                // after which neither counter moves.
                if (ghostIndex[0] - fillIndex[0] >= GHOST_LAG_CHARS &&
                        fillIndex[0] < fullText.length()) {
                    fillIndex[0]++;
                    fillAdvanced = true;
                }

                // When nothing moved, a full Markdown render replaces the partly colored text, so
                // the last ghosted characters end in plain styling and the holder is marked idle.
                if ((ghostAdvanced || fillAdvanced) && holder.isAnimating) {
                    animationHandler.postDelayed(this, TYPING_DELAY_MS);
                } else {
                    markwon.setMarkdown(tv, fullText);
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.typingRunnable = null;
                    holder.isAnimating = false;
                }
            }
        };

        // Posted rather than run directly, so the first tick executes after the current bind
        // returns.
        animationHandler.post(holder.typingRunnable);
    }
}

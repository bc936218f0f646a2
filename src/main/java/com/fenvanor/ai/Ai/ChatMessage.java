/*
 * An immutable chat entry in three shapes. The public constructor gives a user or bot message that
 * is not loading. createLoading gives a bot entry with empty text and the loading flag set, and
 * that factory is the only way to set the flag.
 */
package com.fenvanor.ai.Ai;

/**
 * One chat bubble: the user's message, the bot's answer, or the bot's "thinking" placeholder.
 */
public class ChatMessage {
    private final String message;
    private final boolean isUser;
    private final boolean isLoading;

    public ChatMessage(String message, boolean isUser) {
        this(message, isUser, false);
    }

    private ChatMessage(String message, boolean isUser, boolean isLoading) {
        this.message = message;
        this.isUser = isUser;
        this.isLoading = isLoading;
    }

    public static ChatMessage createLoading() {
        return new ChatMessage("", false, true);
    }

    public String getMessage() {
        return message;
    }

    public boolean isUser() {
        return isUser;
    }

    public boolean isLoading() {
        return isLoading;
    }
}

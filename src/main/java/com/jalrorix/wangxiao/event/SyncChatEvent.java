package com.jalrorix.wangxiao.event;

/**
 * The chat input text, to be copied into the other inputs; tag tells the sending input.
 */
public class SyncChatEvent {
    public final int tag;
    public final CharSequence charSequence;

    public SyncChatEvent(int tag, CharSequence charSequence) {
        this.tag = tag;
        this.charSequence = charSequence;
    }
}

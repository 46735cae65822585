/*
 * Stand-in for the Tencent IM chat library (com.tencent.qcloud.timchat, not served here), a
 * sign-in and messaging service: signing in always succeeds, and the group chat is kept in memory
 * on this device, so a message sent comes straight back to the listeners as a new message.
 */
package com.tencent.qcloud.timchat.utils;

import java.util.ArrayList;
import java.util.List;

public class TimHelper {
    public static final int STATUS_OFFLINE = 0;
    public static final int STATUS_ONLINE = 2;
    /** message types: a user's text, a notice (flowers, entering, leaving...), a custom message */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_NOTICE = 2;
    public static final int TYPE_CUSTOM = 3;

    private static TimHelper instance;

    private final List<Message> messages = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private int status = STATUS_OFFLINE;
    private String groupId;
    private int nextId;

    public static synchronized TimHelper getInstance() {
        if (instance == null) {
            instance = new TimHelper();
        }
        return instance;
    }

    /**
     * A chat message of one of the TYPE_ types.
     */
    public static class Message {
        public String id;
        public String fromName;
        public String text;
        public int type;
    }

    public interface Listener {
        void onMessagesChanged(boolean newMessage);
    }

    /**
     * One user as found by a search in the chat's user list.
     */
    public static class SearchableUser<T> {
        private final T user;
        private final String searchText;
        private String matchKeywords = "";

        public SearchableUser(T user, String searchText) {
            this.user = user;
            this.searchText = searchText == null ? "" : searchText;
        }

        public T getUser() {
            return user;
        }

        /**
         * Whether the keyword occurs in the user's text; an empty keyword matches everyone.
         */
        public boolean match(String keyword) {
            matchKeywords = keyword == null ? "" : keyword;
            return searchText.contains(matchKeywords);
        }

        public String getMatchKeywords() {
            return matchKeywords;
        }
    }

    public void login(String userId, String groupId) {
        if (status == STATUS_ONLINE && groupId != null && groupId.equals(this.groupId)) {
            return;
        }
        this.groupId = groupId;
        messages.clear();
        status = STATUS_ONLINE;
    }

    public void logout() {
        status = STATUS_OFFLINE;
        messages.clear();
        listeners.clear();
    }

    public int getStatus() {
        return status;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends a message to the group (nothing while signed out); it is the group's new message.
     */
    public Message send(String fromName, String text, int type) {
        if (status != STATUS_ONLINE) {
            return null;
        }
        Message message = new Message();
        message.id = String.valueOf(++nextId);
        message.fromName = fromName;
        message.text = text;
        message.type = type;
        messages.add(message);
        notifyListeners(true);
        return message;
    }

    /**
     * Withdraws a message from the group.
     */
    public void delete(String messageId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).id.equals(messageId)) {
                messages.remove(i);
                notifyListeners(false);
                return;
            }
        }
    }

    public List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    public void notifyListeners(boolean newMessage) {
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onMessagesChanged(newMessage);
        }
    }
}

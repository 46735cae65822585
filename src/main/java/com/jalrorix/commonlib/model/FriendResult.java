package com.jalrorix.commonlib.model;

/**
 * The answer to a friend request.
 */
public class FriendResult {
    public String retcode;
    public String description;
}

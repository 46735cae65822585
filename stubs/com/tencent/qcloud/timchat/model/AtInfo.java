/*
 * Stand-in for the Tencent IM chat library's AtInfo (com.tencent.qcloud.timchat, not served
 * here): one piece of a chat message, plain text (type 0) or an @-mention of a user (type 1).
 */
package com.tencent.qcloud.timchat.model;

public class AtInfo {
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_AT = 1;

    public int type;
    /** the text of a type 0 piece */
    public String content;
    /** the IM id of the mentioned user */
    public String userId;
    public String nickName;
}

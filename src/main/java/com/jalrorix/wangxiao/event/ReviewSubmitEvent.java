/*
 * An empty type whose instances carry no state at all.
 */
package com.jalrorix.wangxiao.event;

public class ReviewSubmitEvent {
}

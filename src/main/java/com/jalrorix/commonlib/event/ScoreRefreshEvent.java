package com.jalrorix.commonlib.event;

/**
 * EventBus event: the student's score has changed and should be fetched again.
 */
public class ScoreRefreshEvent {
}

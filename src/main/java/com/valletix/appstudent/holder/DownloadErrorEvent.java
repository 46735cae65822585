package com.valletix.appstudent.holder;

/**
 * Posted when a lesson download fails while this device is being prepared; carries no data.
 */
public class DownloadErrorEvent {
}

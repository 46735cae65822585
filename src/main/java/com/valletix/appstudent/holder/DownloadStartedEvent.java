package com.valletix.appstudent.holder;

/**
 * Posted when a lesson download starts receiving data while this device is being prepared;
 * carries no data.
 */
public class DownloadStartedEvent {
}

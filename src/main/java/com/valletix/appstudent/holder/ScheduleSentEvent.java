package com.valletix.appstudent.holder;

/**
 * Posted each time the schedule is sent to a device, so this device starts its own downloads too;
 * carries no data.
 */
public class ScheduleSentEvent {
}

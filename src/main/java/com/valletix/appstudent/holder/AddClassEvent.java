package com.valletix.appstudent.holder;

/**
 * Posted when the "add class" tile is clicked, to scan a class code; carries no data.
 */
public class AddClassEvent {
}

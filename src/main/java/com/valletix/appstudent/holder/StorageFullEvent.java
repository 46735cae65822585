package com.valletix.appstudent.holder;

/**
 * Posted when there is too little free storage to download the lessons; carries no data.
 */
public class StorageFullEvent {
}

package com.valletix.appstudent.holder;

/**
 * Has no fields; an instance carries no data beyond its type.
 */
public class EmptyHolder {
}

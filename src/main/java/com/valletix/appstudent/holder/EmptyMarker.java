package com.valletix.appstudent.holder;

/**
 * Has no fields; only the type itself distinguishes its instances.
 */
public class EmptyMarker {
}

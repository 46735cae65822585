/*
 * Pairs a key string with a name string in public fields.
 */
package com.valletix.appstudent.model;

/**
 * key name类型
 */
public class KeyNamePair {
    public String key;
    public String name;
}

/*
 * Pairs an alias string with an int progress value; both are fixed at construction and exposed
 * only through getters.
 */
package com.valletix.appstudent.holder;

public class AliasProgressBean {

    private String alias;
    private int progress;

    public AliasProgressBean(String alias, int progress) {
        this.alias = alias;
        this.progress = progress;
    }

    public String getAlias() {
        return alias;
    }

    public int getProgress() {
        return progress;
    }
}

/*
 * Carries one boolean selection flag, set at construction and read through isSelect.
 */
package com.valletix.appstudent.holder;

public class SelectionHolder {

    private boolean select;

    public SelectionHolder(boolean select) {
        this.select = select;
    }

    public boolean isSelect() {
        return select;
    }
}

/*
 * Carries an int assignment state together with an alias string, both set once in the constructor
 * and readable only through getters.
 */
package com.valletix.appstudent.holder;

public class AssignAliasBean {

    private int assignState;
    private String alias;

    public AssignAliasBean(int assignState, String alias){
        this.assignState = assignState;
        this.alias = alias;
    }

    public int getAssignState() {
        return assignState;
    }

    public String getAlias() {
        return alias;
    }
}

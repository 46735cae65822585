/*
 * Pairs a user id string with a boolean login flag; both are set in the constructor and exposed
 * read-only through getters.
 */
package com.valletix.appstudent.holder;

public class UserLoginBean {

    private String userId;
    private boolean login;

    public UserLoginBean(String userId, boolean login) {
        this.userId = userId;
        this.login = login;
    }

    public boolean isLogin() {
        return login;
    }

    public String getUserId() {
        return userId;
    }
}

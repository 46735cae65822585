/*
 * Serializable holder for a user's identity, role, session id, class score and login flag.
 */
package com.valletix.appstudent.model;

import java.io.Serializable;

public class User implements Serializable {
    public String role;
    public String user_id;
    public String sessionid;
    public String name;
    public String head_img;
    public long class_score;
    public boolean isLogin;
}

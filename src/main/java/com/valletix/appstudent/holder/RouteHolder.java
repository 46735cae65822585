/*
 * Wraps a single KeyNamePair route, supplied at construction and exposed through getRoute without
 * a setter.
 */
package com.valletix.appstudent.holder;

import com.valletix.appstudent.model.KeyNamePair;

public class RouteHolder {

    private KeyNamePair route;

    public RouteHolder(KeyNamePair route) {
        this.route = route;
    }

    public KeyNamePair getRoute() {
        return route;
    }
}

/*
 * Generic one-method callback that receives the clicked item of type T.
 */
package com.jalrorix.wangxiao.interfaces;

public interface ItemClickListener<T> {
    void clicked(T item);
}

/*
 * Stand-in for the analytics SDK's hook that lets the caller add its own fields to a record.
 */
package com.yy.statis.api;

public interface OnFillParamsListener<T> {
    void onFillExtras(T elem);
}

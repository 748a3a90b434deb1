/*
 * Stand-in for the analytics SDK's app-session records.
 */
package com.yy.statis.api;

public class AppaInfo extends Info<AppaElemInfo> {
    private static final long serialVersionUID = 1L;
}

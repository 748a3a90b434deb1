/*
 * Stand-in for the analytics SDK's page-flow records.
 */
package com.yy.statis.api;

public class PageInfo extends Info<PageElemInfo> {
    private static final long serialVersionUID = 1L;
}

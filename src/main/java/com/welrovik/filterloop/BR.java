/*
 * Integer ids for data binding properties; 0 stands for all properties, and news is the only named
 * one.
 */
package com.welrovik.filterloop;

public class BR {
    public static final int _all = 0;
    public static final int news = 1;
}

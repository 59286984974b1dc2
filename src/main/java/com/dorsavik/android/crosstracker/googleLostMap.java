package com.dorsavik.android.crosstracker;

/**
 * The lost places opened on the Google path; the same list as baiduLostMap.
 */
public class googleLostMap extends baiduLostMap {
}

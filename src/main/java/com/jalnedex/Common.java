/*
 * Declares one shared static constant, APP_ID, whose value here is zero.
 */
package com.jalnedex;

public class Common {

    //小米AppId，占位值，由游戏替换为自己的
    public static final long APP_ID = 0L;
}

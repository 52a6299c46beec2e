/*
 * Stand-in for the phone's idle-screen API (com.sonyericsson.ui.idlescreen): told of each key
 * pressed while the standby screen shows the item.
 */
package com.sonyericsson.ui.idlescreen;

public interface IdleKeyListener
{
    void onIdleKeyPressed(IdleKey idleKey);
}

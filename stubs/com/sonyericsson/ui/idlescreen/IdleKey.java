/*
 * Stand-in for the phone's idle-screen API (com.sonyericsson.ui.idlescreen): the key pressed on
 * the standby screen, handed to the IdleKeyListener.
 */
package com.sonyericsson.ui.idlescreen;

public final class IdleKey
{
    private final int keyCode;

    IdleKey(int keyCode)
    {
        this.keyCode = keyCode;
    }
}

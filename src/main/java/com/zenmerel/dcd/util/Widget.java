/*
 * Base for the drawn, focusable controls. It keeps position, focus, open state and a default font;
 * subclasses paint, handle keys and close, reading these protected fields directly. Callers place
 * a widget with setPosition and mark focus with setFocused.
 */
package com.zenmerel.dcd.util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 控件(微单元)
 * DCD定义的可绘制控件基类
 */
public abstract class Widget  {
	protected boolean focused = false;
	protected boolean open = false;
	
	protected int x = 0;
	protected int y = 0;

	/**
	 * The small plain system font.
	 */
	protected Font baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * 关闭
	 */
	public abstract void close();
	
	/**
	 * 处理按键
	 * @param keyCode 按键
	 */
	public abstract void handleKey(int keyCode);
	
	/**
	 * 绘制界面
	 * @param g 画笔
	 */
	public abstract void paint(Graphics g);

	/**
	 * 设置位置
	 * @param x 横坐标
	 * @param y 纵坐标
	 */
	public final void setPosition(int x,int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * 设置当前是否处于焦点状态
	 * @param focused 焦点
	 */
	public final void setFocused(boolean focused) {
		this.focused = focused;
	}

	/**
	 * 是否已打开
	 */
	public final boolean isOpen() {
		return this.open;
	}
}

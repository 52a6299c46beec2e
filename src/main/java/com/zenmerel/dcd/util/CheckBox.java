/*
 * Draws a labelled tick box and flips its checked state when FIRE arrives while it has focus. The
 * box is boxSize pixels square and centred on one text line, and the label starts three pixels to
 * its right. Focus changes only the label colour. close() has no effect.
 */
package com.zenmerel.dcd.util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * DCD勾选框
 * 简单实现勾选
 */
public final class CheckBox  extends Widget {
	private String text = "";
	private Font font = baseFont;
	private int color = 0x000000;
	private int focusColor = 0x41C5F0;
	private boolean checked = false;
	private int boxSize = 12;

	public CheckBox(String text, boolean checked) {
		this.text = text;
		this.checked = checked;
	}

	/**
	 * 设置颜色
	 *
	 * @param color 颜色
	 */
	public final void setColor(int color) {
		this.color = color;
	}

	/**
	 * 设置当前的选择状态
	 *
	 * @param checked 是否已勾选
	 */
	public final void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * 返回勾选框当前的状态
	 *
	 * @return 是否被选中
	 */
	public final boolean isChecked() {
		return checked;
	}

	/**
	 * 处理按键
	 * 获得焦点时确认键切换勾选状态
	 *
	 * @param keyCode 按键
	 */
	public final void handleKey(int keyCode) {
		if (!focused) return;
		// -5 is the same FIRE code ComboBox uses; all other keys are ignored.
		if (keyCode == -5) { // KEY_OK
			checked = !checked;
		}
	}

	/**
	 * 绘制勾选框
	 * 每个方框大小占12px点，文本偏移3px
	 *
	 * @param graphics g
	 */
	public final void paint(Graphics graphics) {
		graphics.setColor(this.color);
		graphics.setFont(this.font);

		// 绘制选框
		graphics.drawRect(x, y + ((this.font.getHeight() / 2) - (boxSize / 2)), boxSize, boxSize);
		if (checked)
			graphics.fillRect(x + 2, y + ((this.font.getHeight() / 2) - (boxSize / 2)) + 2, boxSize - 4, boxSize - 4);

		// A null or blank label draws no text, so focus then shows nowhere.
		if (text == null || text.trim().equals("")) return;
		if (focused) graphics.setColor(this.focusColor);
		graphics.drawString(text, x + boxSize + 3, y, 0);
	}

	/**
	 * 关闭
	 */
	public final void close() {
	}
}

/*
 * Draws a one-line drop-down chooser and drives it from key codes. When closed it shows
 * items[selectedIndex] next to an arrow; FIRE opens a list in which up and down move cursorIndex,
 * and a second FIRE copies cursorIndex into selectedIndex and closes it. close() collapses the
 * list and moves the cursor back to the committed choice. focused and open come from Widget;
 * handleKey only changes state, so the caller repaints.
 */
package com.zenmerel.dcd.util;

import com.zenmerel.sync.ImageScaler;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * DCD的下拉选择组件
 * 用于简单的下拉选择组件的绘制
 */
public final class ComboBox extends Widget {

	private int width;
	private int height;
	private Image arrow = null;
	private int arrowWidth = 16;
	private String[] items = null;
	private int selectedColor = 0x41C5F0;
	private int textColor = 0x000000;
	private int backgroundColor = 0xFFFFFF;
	/**
	 * baseFont is already set here because Widget's field initializers run before this class's.
	 */
	private Font selectedFont = baseFont;
	private Font font = baseFont;
	private int selectedIndex = 0;
	private int cursorIndex = 0;

	/**
	 * 创建下拉选择组件
	 * @param items 选项
	 * @param width 组件宽度
	 * @param height 组件高度
	 * @param arrow 箭头图片
	 */
	public ComboBox(String[] items, int width, int height,Image arrow) {
		this.items = items;
		this.width = width;
		this.height = height;
		// Scaled to arrowWidth by height - 1 so the image fits inside the one-pixel border.
		this.arrow = ImageScaler.scale(arrow, arrowWidth, height - 1, 0);
	}

	/**
	 * 设置当前选择项索引
	 *
	 * @param index 索引
	 */
	public final void setSelectedIndex(int index) {
		// Clamps to 0..items.length-1; with 3 items, 7 becomes 2 and -4 becomes 0. cursorIndex is
		// left as it is.
		if (items != null && index >= items.length) index = items.length - 1;
		if (index <= 0) index = 0;
		selectedIndex = index;
	}

	/**
	 * 获取当前选择项索引
	 */
	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * 绘制下拉选择组件
	 *
	 * @param graphics 画笔
	 */
	public final void paint(Graphics graphics) {
		int y2 = 0;

		// 填充背景
		graphics.setColor(backgroundColor);
		if (focused) graphics.setColor(selectedColor);
		graphics.fillRect(x, y, width, height);

		// 画边框
		graphics.setColor(textColor);
		graphics.drawRect(x, y, width, height);

		// With no items, only the empty box is drawn.
		if (items == null || items.length <= 0) return;

		// 下拉展开选项菜单
		if (open) {

			// 画背景,比边框内缩1像素
			graphics.setColor(backgroundColor);
			// Open height is one selectedFont row, font rows for the rest, plus 4 pixels; 3 items
			// at font height 14 give 14*2 + 14 + 4 = 46, and the fill is inset one pixel on each
			// side.
			graphics.fillRect(x + 1, y + 1, width - 2, ((font.getHeight() * (items.length - 1)) + selectedFont.getHeight() + 4) - 2);
			graphics.setColor(textColor);
			graphics.setFont(font);

			// 画边框
			graphics.drawRect(x, y, width, ((font.getHeight() * (items.length - 1)) + selectedFont.getHeight() + 4));

			y2 = y + 1;
			for (int i = 0; i < items.length; i++) {
				// The cursor row uses selectedColor and selectedFont, and each row moves y2 down
				// by the height of the font it was drawn in.
				if (i == cursorIndex) {
					graphics.setColor(selectedColor);
					graphics.setFont(selectedFont);
					graphics.drawString(items[i], x + 2, y2, 0);
					y2 += selectedFont.getHeight();
				} else {
					graphics.setColor(textColor);
					graphics.setFont(font);
					graphics.drawString(items[i], x + 2, y2, 0);
					y2 += font.getHeight();
				}
			}

			// 折叠菜单
		} else {
			graphics.setColor(textColor);
			graphics.setFont(font);
			// Centres the text vertically; height 20 with font height 14 puts it at y + 3.
			graphics.drawString(items[selectedIndex], x + 2, y + ((height / 2) - (font.getHeight() / 2)), 0);

			// 画箭头
			if (arrow != null) {
				graphics.drawImage(arrow, x + width - arrow.getWidth(), y + 1, 0);
			} else {
				// With no image, draws a divider and a downward V in the rightmost arrowWidth
				// pixels.
				graphics.drawLine(x + width - arrowWidth, y, x + width - arrowWidth, y + height);
				graphics.drawLine(x + width - arrowWidth, y, (x + width - arrowWidth / 2), y + height);
				graphics.drawLine(x + width, y, (x + width - arrowWidth / 2), y + height);
			}
		}
	}

	/**
	 * 处理按键事件
	 * 涉及键盘按键枚举
	 *
	 * @param keyCode 按键
	 */
	public final void handleKey(int keyCode) {
		// Keys are ignored unless the box is focused and has at least one item.
		if (!focused || items == null || items.length <= 0) return;

        switch (keyCode) {
            case -5: // KEY_FIRE
                // FIRE on an open list commits the cursor; on a closed list it only opens it, and
                // the cursor stays where it was left.
                if (open) selectedIndex = cursorIndex;
                open = !open;
                return;

            // 切换选项
            case -2: // KEY_DOWN
                if (open) {
                    cursorIndex++;
                    // The cursor stops at either end instead of wrapping; while closed, up and
                    // down do nothing.
                    if (cursorIndex >= items.length) cursorIndex = items.length - 1;
                }
                break;

            case -1: // KEY_UP
                if (open) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 0;
                        return;
                    }
                }
                break;
            default:
                break;
        }
	}

	/**
	 * 关闭当前的下拉组件
	 */
	public final void close() {
		open = false;
		// Resets the cursor so the next opening starts on the committed choice.
		cursorIndex = selectedIndex;
	}
}

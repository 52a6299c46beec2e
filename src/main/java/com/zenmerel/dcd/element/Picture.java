/*
 * Holds an image with its content id, MIME type, content href and raw bytes, falling back to the
 * shared FeedCanvas.dcdImage whenever no usable image exists. isDefault tells whether that fallback
 * is showing. The content-id constructor leaves image null until loadImage or setImage runs.
 */
package com.zenmerel.dcd.element;

import com.zenmerel.sync.FeedCanvas;

import javax.microedition.lcdui.Image;

/**
 * 图片
 * 图片缺失或无法解码时显示默认图片
 */
public final class Picture {
	/**
	 * 内容标识
	 */
	public String contentId;
	/**
	 * MIME 类型
	 */
	public String mimeType;
	/** 内容地址 */
	public String href;
	/**
	 * 图片数码数据
	 */
	public byte[] data;
	/**
	 * 图片对象
	 */
	public Image image;
	/**
	 * 默认图片显示状态
	 */
	public boolean isDefault;

	/**
	 * 创建使用默认图片的对象
	 */
	public Picture() {
		this.isDefault = true;
		this.image = FeedCanvas.dcdImage;
	}

	public Picture(String contentId) {
		this.contentId = contentId;
		this.isDefault = false;
	}
	
	public Picture(Image image) {
		this.isDefault = false;
		this.image = image;
	}

	/**
	 * Null or empty data switches to the default image and leaves any earlier stored bytes
	 * untouched.
	 */
	public final void loadImage(byte[] data) {
		if(data == null || data.length == 0) {
			this.isDefault = true;
			this.image = FeedCanvas.dcdImage;
			return;
		}

		this.isDefault = false;
		this.data = null;
		// Copies the bytes so later changes to the caller's array do not reach the stored data; if
		// decoding throws, the copy is dropped and the default image used.
		this.data = new byte[data.length]; //保存图像数据
		System.arraycopy(data, 0,this.data, 0, data.length);
		try {
			this.image = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			this.isDefault = true;
			this.image = FeedCanvas.dcdImage;
			this.data = null;
		}
	}

	public final void reset() {
		this.isDefault = true;
		this.image = FeedCanvas.dcdImage;
	}

	/**
	 * 设置图片，为空时使用默认图片
	 * @param img 图片
	 */
	public final void setImage(Image img) {
		if(img == null) {
			this.isDefault = true;
			this.image = FeedCanvas.dcdImage;
		} else {
			this.isDefault = false;
			this.image = img;
		}

	}
}

/*
 * Does the work that FeedCanvas hands to the phone itself: opening a URL in the browser, sending
 * an entry by SMS or MMS through WMA, and saving an entry's picture into the photo folder through
 * JSR-75. The URL, SMS and MMS calls only queue a request; one background thread, started by the
 * constructor, takes the requests from a Vector used as a FIFO queue (wait/notify) and carries
 * them out in order, so the UI thread never waits on the network. A request that fails is dropped
 * and the thread goes on with the next one. saveImage runs at once on the caller's thread and
 * reports the outcome as a number. helper is the SyncWorker of the same canvas, created here;
 * FeedCanvas sets its simSync flag and starts its thread.
 */
package com.zenmerel.sync;

import com.zenmerel.dcd.element.Record;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

/**
 * 后台操作：打开网页、发送短信和彩信、保存图片
 */
public final class MessageSender {

    /**
     * 同步助手
     */
    protected SyncWorker helper;

    /**
     * 界面
     */
    private FeedCanvas canvas;

    /**
     * 请求队列，先进先出
     */
    private Vector queue = new Vector();

    /**
     * 构造函数
     *
     * @param canvas 界面
     */
    public MessageSender(FeedCanvas canvas) {
        this.canvas = canvas;
        helper = new SyncWorker(canvas);
        // The one sender thread lives as long as the application and sleeps on the queue while it
        // is empty.
        Thread sender = new Thread(new Runnable() {
            public void run() {
                sendQueued();
            }
        });
        sender.start();
    }

    /**
     * 排队打开网页
     *
     * @param url 网址
     */
    public void queueUrl(String url) {
        enqueue(new Request(Request.URL, url, null, null, null, null));
    }

    /**
     * 排队发送短信
     *
     * @param number 手机号码
     * @param text 短信内容
     */
    public void queueSms(String number, String text) {
        enqueue(new Request(Request.SMS, number, null, text, null, null));
    }

    /**
     * 排队发送彩信
     *
     * @param number 手机号码
     * @param subject 标题
     * @param text 内容
     */
    public void queueMms(String number, String subject, String text) {
        enqueue(new Request(Request.MMS, number, subject, text, null, null));
    }

    /**
     * 排队发送带图片的彩信
     *
     * @param number 手机号码
     * @param subject 标题
     * @param text 内容
     * @param data 图片数据
     * @param mimeType 图片类型
     */
    public void queueMmsWithAttachment(String number, String subject, String text, byte[] data, String mimeType) {
        enqueue(new Request(Request.MMS, number, subject, text, data, mimeType));
    }

    /**
     * 将图片保存到手机图片目录
     *
     * @param entry 条目
     * @return 1 已保存，2 存储空间不足，3 保存失败，4 没有图片
     */
    static int saveImage(Record entry) {
        // The file is named after the entry's id, with the extension of the picture's MIME type,
        // in the folder given by fileconn.dir.photos (a file:/// URL ending in '/'). A file of the
        // same name is overwritten. Any exception, a missing property, a missing folder or an
        // unknown type is 3.
        try {
            if (entry.picture == null || entry.picture.data == null || entry.picture.data.length == 0) {
                return 4;
            }
            byte[] data = entry.picture.data;
            String extension = extensionOf(entry.picture.mimeType);
            String folder = System.getProperty("fileconn.dir.photos");
            if (extension == null || folder == null) {
                return 3;
            }
            // A missing folder is a failure (3), not a lack of space, even where availableSize
            // reports 0 for it, as MicroEmulator does.
            FileConnection dir = (FileConnection) Connector.open(folder, Connector.READ);
            try {
                if (!dir.exists()) {
                    return 3;
                }
                if (dir.availableSize() < data.length) {
                    return 2;
                }
            } finally {
                dir.close();
            }
            FileConnection file = (FileConnection) Connector.open(folder + entry.id + extension, Connector.READ_WRITE);
            try {
                if (file.exists()) {
                    file.truncate(0);
                } else {
                    file.create();
                }
                OutputStream out = file.openOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } finally {
                file.close();
            }
            return 1;
        } catch (Exception e) {
            return 3;
        }
    }

    /**
     * 图片类型对应的扩展名
     *
     * @param mimeType 图片类型
     * @return 扩展名，未知类型为null
     */
    private static String extensionOf(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        if (mimeType.equalsIgnoreCase("image/png")) {
            return ".png";
        }
        if (mimeType.equalsIgnoreCase("image/gif")) {
            return ".gif";
        }
        if (mimeType.equalsIgnoreCase("image/jpeg")) {
            return ".jpg";
        }
        return null;
    }

    /**
     * 加入队列并唤醒发送线程
     *
     * @param request 请求
     */
    private void enqueue(Request request) {
        synchronized (queue) {
            queue.addElement(request);
            queue.notify();
        }
    }

    /**
     * 发送线程：按顺序处理队列中的请求
     */
    private void sendQueued() {
        while (true) {
            Request request;
            synchronized (queue) {
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        // keep waiting; the thread never ends
                    }
                }
                request = (Request) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            // The request is carried out outside the lock, so queueing never waits on it.
            try {
                if (request.kind == Request.URL) {
                    canvas.midlet.platformRequest(request.target);
                } else if (request.kind == Request.SMS) {
                    sendSms(request);
                } else {
                    sendMms(request);
                }
            } catch (Exception e) {
                // the failed request is dropped and the thread goes on with the next one
            }
        }
    }

    /**
     * 发送短信
     *
     * @param request 请求
     */
    private static void sendSms(Request request) throws IOException {
        MessageConnection connection = (MessageConnection) Connector.open("sms://" + request.target);
        try {
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(request.text);
            connection.send(message);
        } finally {
            connection.close();
        }
    }

    /**
     * 发送彩信，有图片数据时附带图片
     *
     * @param request 请求
     */
    private static void sendMms(Request request) throws IOException {
        MessageConnection connection = (MessageConnection) Connector.open("mms://" + request.target);
        try {
            MultipartMessage message = (MultipartMessage) connection.newMessage(MessageConnection.MULTIPART_MESSAGE);
            message.setSubject(request.subject);
            // WMA 2.0 requires a content id on every part, unique within the message.
            message.addMessagePart(new MessagePart(request.text.getBytes("UTF-8"), "text/plain", "text", null, "UTF-8"));
            if (request.data != null) {
                message.addMessagePart(new MessagePart(request.data, request.mimeType, "image", null, null));
            }
            connection.send(message);
        } finally {
            connection.close();
        }
    }

    /**
     * 排队的请求
     */
    private static final class Request {

        /**
         * 打开网页
         */
        static final int URL = 1;
        /**
         * 短信
         */
        static final int SMS = 2;
        /**
         * 彩信
         */
        static final int MMS = 3;

        /**
         * 请求类型
         */
        final int kind;
        /**
         * 网址或手机号码
         */
        final String target;
        /**
         * 彩信标题
         */
        final String subject;
        /**
         * 内容
         */
        final String text;
        /**
         * 图片数据
         */
        final byte[] data;
        /**
         * 图片类型
         */
        final String mimeType;

        /**
         * 构造函数
         */
        Request(int kind, String target, String subject, String text, byte[] data, String mimeType) {
            this.kind = kind;
            this.target = target;
            this.subject = subject;
            this.text = text;
            this.data = data;
            this.mimeType = mimeType;
        }
    }
}

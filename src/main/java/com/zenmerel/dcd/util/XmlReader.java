/*
 * Pulls XML tokens from a UTF-8 stream one at a time: next() returns 1 at end of stream, 2 for a
 * start tag with its attributes, 3 for an end tag or a closing '>', and 4 for a text run. After
 * each call, getTagName, getAttribute and getText describe only that latest token, since next()
 * clears them. One character of lookahead in current and the inTag flag carry over between calls.
 * A small fixed set of entities and backslash escapes is decoded here, by hand.
 */
package com.zenmerel.dcd.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * 简单的XML解析类
 */
public final class XmlReader extends InputStreamReader {
    private String tagName;
    private String text;
    /**
     * Set when a tag opens; cleared when a start tag ends in '>' or a lone '>' token is read.
     * While it is set, '/' does not open a tag and '>' yields token 3.
     */
    private boolean inTag;
    private Hashtable attributes = new Hashtable();
    /**
     * Last value returned by read(), or -1 at end of stream.
     */
    private int current;
    private int tokenType = 0;

    public XmlReader(InputStream inputStream) throws IOException {
        super(inputStream, "UTF-8");
        inTag = false;
    }

    /**
     * 从输入流读取下一个标识类型
     *
     * @return 标识的类型
     * @throws IOException 读异常的情况
     */
    public final int next() throws IOException {

        // 读取流中的单个字符
        // A text run ends on the '<' of the next tag, which current still holds.
        if (tokenType != 4 || current != 60) current = read();

        // 忽略空格
        if (current <= 32) {
            // Skips every character with code 32 or below, which covers space, tab and newlines,
            // so text tokens never begin with whitespace.
            for (current = read(); current <= 32 && current != -1; current = read()) ;
        }

        // 检查是否流已经达到末尾
        if (current == -1) {
            tokenType = 1;
            return tokenType;
        }

        // '/' outside a tag is also taken as the start of an end tag.
        if ((current != 60 && (current != 47 || inTag))) {

            // 检查是否当前是关闭标识
            if (current == 62 && inTag) {
                // Ends a self-closing tag: for <a/>, next() gives 2 and then 3, and tagName is
                // still a both times.
                tokenType = 3;
                inTag = false;

            } else {

                // 当前假设为正文
                tagName = null;
                this.attributes.clear();
                tokenType = 4;
                // Text runs up to '<', which the next call reads as the start of a tag.
                text = readValue('<', '<');
            }

        } else {
            inTag = true;
            tagName = null;
            text = null;
            this.attributes.clear();

            // Steps past '<' so current holds the first name character, or '/' for an end tag.
            if (current == 60) current = read();

            // 关闭标识
            if (current == 47) {
                tokenType = 3;
                current = read();
                // The name stops at '>', which is consumed; inTag stays set after an end tag.
                tagName = readName('>');

                // 忽略处理指令和注释标识
            } else if (current == 63 || current == 33) {
                while ((current = read()) != 62 && current != -1) ;
                // Skips a <?...> or <!...> block up to its first '>'; the recursive call sets
                // tokenType, so this call returns whatever token follows.
                next();

            } else {

                // 提取属性
                tokenType = 2;
                // The name stops at a space, '>' or '/'; the attribute loop runs only when a space
                // follows it.
                tagName = readName(' ');
                String attrName = null;
                String attrValue = null;

                while (current == 32) {
                    current = read();

                    // 忽略空格
                    if (current == 32) continue;

                    // 检查是否属性集合的末尾
                    if (current == 47 || current == 62) break;

                    attrName = readName('=');
                    // Reads the opening quote; the value then ends at the first quote of either
                    // kind.
                    current = read();

                    // 跳过引号，读取值的第一个字符
                    current = read();
                    attrValue = readValue('\'', '\"');

                    // 保存属性到集合中
                    if (!(attrName == null || attrValue == null || attrName.equals("") || attrValue.equals(""))) {
                        this.attributes.put(attrName, attrValue);
                    }

                    // 读取结束引号之后的字符
                    current = read();
                }

                // 检查是否需要关闭
                if (current != 47) inTag = false;
            }
        }

        return tokenType;
    }

    /**
     * 获取查询标识的名称
     *
     * @return 标识的名称
     */
    public final String getTagName() {
        return tagName;
    }

    /**
     * 获取查询属性的值
     *
     * @param attrName 属性名称
     * @return 属性值
     */
    public final String getAttribute(String attrName) {
        return (String) attributes.get(attrName);
    }

    /**
     * 获取标识文本内容
     *
     * @return 内部的正文
     */
    public final String getText() {
        return text;
    }

    /**
     * 读取值(属性的值或者正文)
     *
     * @param terminator      终止符
     * @param otherTerminator 另一个终止符，仅为双引号时生效
     * @return 值
     * @throws IOException 读异常
     */
    private String readValue(int terminator, int otherTerminator) throws IOException {
        // Entities are recognised by their first letter only: &am… gives &, any other &a… gives ',
        // &q gives ", &l gives <, &g gives >, &n gives a space, and anything else gives ?. So &lt;
        // becomes < and &#39; becomes ?. The attribute branch, chosen when otherTerminator is
        // 34, stops at either quote; the text branch stops only at terminator.
        StringBuffer tmpBuffer = new StringBuffer("");

        // 读属性的值
        if (otherTerminator == 34) {
            while (current != terminator && current != otherTerminator && current != -1) {
                // --检查当前字符是否是实体标识
                if (current == 38) {// &
                    current = read();
                    switch (current) {
                        case 97:// a
                        {
                            if (read() == 109)// m
                                tmpBuffer.append('&');
                            else
                                tmpBuffer.append('\'');// apos
                            break;
                        }
                        case 113:// q
                        {
                            tmpBuffer.append('\"');// quot
                            break;
                        }
                        case 108:// l
                        {
                            tmpBuffer.append('<');// lt
                            break;
                        }
                        case 103:// g
                        {
                            tmpBuffer.append('>');// gt
                            break;
                        }
                        case 110:// n
                        {
                            tmpBuffer.append(' ');// nbsp
                            break;
                        }
                        default:
                            tmpBuffer.append('?');
                            break;
                    }

                    // 查找分号
                    while (current != -1 && (current = read()) != 59 && current != -1) ;// ;

                } else if (current == 92) {// \

                    // 在'\'之后检查是不是终结的'<'字符
                    if ((current = read()) == 60) break;
                    tmpBuffer.append((char) current);
                } else
                    tmpBuffer.append((char) current);
                current = read();
            }
        } else {
            while (current != terminator && current != -1) {
                // --检查当前字符是否是实体标识
                if (current == 38) {// &
                    current = read();
                    switch (current) {
                        case 97:// a
                        {
                            if (read() == 109)// m
                                tmpBuffer.append('&');
                            else
                                tmpBuffer.append('\'');// apos
                            break;
                        }
                        case 113:// q
                        {
                            tmpBuffer.append('\"');// quot
                            break;
                        }
                        case 108:// l
                        {
                            tmpBuffer.append('<');// lt
                            break;
                        }
                        case 103:// g
                        {
                            tmpBuffer.append('>');// gt
                            break;
                        }
                        case 110:// n
                        {
                            tmpBuffer.append(' ');// nbsp
                            break;
                        }
                        default:
                            tmpBuffer.append('?');
                            break;
                    }

                    // 查找分号
                    while (current != -1 && (current = read()) != 59 && current != -1) ;// ;

                } else if (current == 92) {// \

                    // 在'\'之后检查是不是终结的'<'字符
                    if ((current = read()) == 60) break;
                    tmpBuffer.append((char) current);
                } else
                    tmpBuffer.append((char) current);
                current = read();
            }
        }
        return tmpBuffer.toString();
    }

    /**
     * 读取标识名称
     * 在终止字符、'>'或'/'之前停止，当前字符保留为该终止字符
     *
     * @param ch 终止字符
     * @return 名称
     * @throws IOException 读异常
     */
    private String readName(int ch) throws IOException {
        // Appends current before reading, so the caller must leave the first name character in
        // current; the result always has at least that one character, and current is left on the
        // terminator.
        final StringBuffer tmpBuffer = new StringBuffer("");
        do {
            tmpBuffer.append((char) current);
        } while ((current = read()) != ch && current != 62/* > */ && current != 47/* / */ && current != -1);
        return tmpBuffer.toString();
    }
}

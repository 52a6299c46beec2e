/*
 * Holds constant label tables for the connection, auto-start, speed and standby options, two
 * main-menu variants, a context menu, and built-in help content as an Item, two Records and a line
 * array. Implementing classes read these as shared constants. Reading the initialized field is
 * what causes initialize() to run.
 */
package com.zenmerel.sync;

import com.zenmerel.dcd.element.Item;
import com.zenmerel.dcd.element.Record;

public interface MenuStrings
{

    String[] connectModes =
    { "始终连接", "从不连接", "国际漫游下关闭" };

    String[] autoStartOptions =
    { "开机时自动启动" };

    String[] speedLevels =
    { "快", "中", "慢" };

    String[] standbyOptions =
    { "待机屏幕显示" };

    /**
     * Both main-menu variants have seven entries and differ only in the last one, so an index
     * chosen in one array points to the same action in the other.
     */
    String channelMenuItems[] =
    { "快讯收藏", "添加频道", "删除频道", "刷新", "设置", "帮助", "关闭快讯" };

    String entryMenuItems[] =
    { "快讯收藏", "添加频道", "删除频道", "刷新", "设置", "帮助", "隐藏" };

    String contextMenuItems[] =
    { "查看所有频道", "添加频道", "删除频道", "收藏此条目", "图片另存为", "通过短信发送",
            "通过彩信发送", "隐藏" };

    /**
     * The guide Item and the first help Record both use the id "000001"; the second Record uses
     * "000002".
     */
    Item guideEntry = new Item("000001", "使用指南", "如何使用移动快讯", 2,
            "ftti");

    Record openServiceEntry = new Record("如何开通快讯服务",
            "您可以通过菜单里面添加频道开通业务，也可以通过此功能添加新的内容频道，使用快讯需开通GPRS业"
                    + "务，详情请咨询客户服务热线10086。在您使用快讯业务时GPRS流量免费。", "000001", "etti");

    Record usageEntry = new Record("使用帮助",
            "1、添加频道后，内容即可自动显示在手机的主屏上。\n"
                    + "2、点击中间的导航键，查看滚动标题的摘要。\n"
                    + "3、点击“更多”，获取更加丰富的内容和服务。", "000002", "etti");

    String[] serviceDescription =
    { "服务说明：",
            "快讯是中国移动提供的一项服务，提供此服务的手机在待机屏幕上即时显示内容。您可以通过订购精品频道套"
                    + "餐选择多个频道的内容。", "使用说明：", "1、添加频道后，内容即可自动显示在手机的主屏上。",
            "2、点击中间的导航键，查看滚动标题的摘要。", "3、点击“更多”，获取更加丰富的内容和服务。" };

    /**
     * Interface fields are initialized once, on first use of the interface, so initialize() runs
     * exactly once then and this field is always true.
     */
    boolean initialized = MenuStrings.initialize();

    static boolean initialize()
    {
        String strings[] =
        { "快讯客户端", "", "C905c", "For Example Vendor Copyright 2008" };
        return true;
    }

}

/*
 * Builds the user agent from the microedition.platform property plus fixed profile labels.
 */
package com.zenmerel.dcd.util;

/**
 * UA信息配置
 */
public interface Constants {
	String userAgent = System.getProperty("microedition.platform")+" DCD/1.0"+" Profile/MIDP-2.1"+" Configuration/CLDC-1.1";
}

package com.dradavex.newsflash;

/**
 * Server addresses, each read once from a system property when NewsFlash is first used, with a
 * placeholder address as the default.
 */
public class NewsFlashConstants {
	// Where requestJsonData POSTs a placement request.
	public static final String baseURL = System.getProperty("newsflash.url", "https://newsflash.example/newsflash");
	// Prefix of every image and icon path that the server sends.
	public static final String assetURL = System.getProperty("newsflash.asset.url", "https://newsflash.example/assets/");
	// Where impressions and clicks are POSTed.
	public static final String reportingURL = System.getProperty("newsflash.reporting.url", "https://newsflash.example/report");
}

/*
 * Holds the preference file name, preference key strings and time constants shared across the app;
 * rulesKey stores the JSON array that ManageMessagesActivity saves.
 */
package com.pelmerix;

public class PrefKeys {

	public static String prefsName = "fbextractor";
	
	/**
	 * 60000 ms; hourMillis is 3600000 and dayMillis 86400000.
	 */
	public static long minuteMillis = 1000 * 60;
	public static long hourMillis = minuteMillis * 60;
	public static long dayMillis = hourMillis * 24;
	
	public static boolean isEnabled;
	
	public static String noFlag = "NO";
	
	public static String sleepFromKey = "SLEEP_FROM";
	public static String sleepToKey = "SLEEP_TO";
	public static String scrollCountKey = "SCROLL_COUNT";
	
	public static String logKey = "LOGGG";
	public static String rulesKey = "RULES";
	/**
	 * Field name inside each object of the rulesKey array.
	 */
	public static String ruleMsgKey = "RULE_MSG";
	
	public static String deleteOneOldKey = "DEL_ONE_OLD";
	public static String deleteOneMoreOldKey = "DEL_ONE_MORE_OLD";
	public static String autoPauseResumeKey = "AUTO_PAUSE_RESUME_SCREEN";
	public static String postCommentIfNoKey = "POST_COMMENT_NO_COMMENTPOST";
	public static String pauseCommentFromKey = "PAUSE_COMMENT_FROM";
	public static String pauseCommentToKey = "PAUSE_COMMENT_TO";
	public static String totalCommentHomeKey = "TOTAL_COMMENT_HOME";
	public static int maxCount = 10;
}

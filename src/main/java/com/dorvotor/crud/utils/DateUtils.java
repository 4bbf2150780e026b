package com.dorvotor.crud.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 
*
* 日期解析工具类.
*
 */
public class DateUtils {
	
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/**
	 * 利用ThreadLocal安全的使用DateFormat.
	 */
	private static final ThreadLocal<DateFormat> DATE_FORMAT_LOCAL = new ThreadLocal<DateFormat>();
	
	/**
	 * 利用ThreadLocal安全的使用DateFormat.
	 */
	private static final ThreadLocal<DateFormat> DATETIME_FORMAT_LOCAL = new ThreadLocal<DateFormat>();

	/**
	 * 返回DateFormat的ThreadLocal变量.
	 * @return dateFormat
	 */
	private static DateFormat getDateFormat() {
		// SimpleDateFormat keeps mutable state, so each thread builds and caches its own instance
		// on first use instead of sharing one static formatter.
		DateFormat df = DATE_FORMAT_LOCAL.get();
		if(df == null) {
			df = new SimpleDateFormat(DATE_FORMAT);
			DATE_FORMAT_LOCAL.set(df);
		}
		return df;
	}
	
	/**
	 * 返回DateFormat的ThreadLocal变量.
	 * @return dateFormat
	 */
	private static DateFormat getDateTimeFormat() {
		DateFormat df = DATETIME_FORMAT_LOCAL.get();
		if(df == null) {
			df = new SimpleDateFormat(DATETIME_FORMAT);
			DATETIME_FORMAT_LOCAL.set(df);
		}
		return df;
	}

	/**
	 * 日期解析.
	 * @param dateStr 待解析的日期字符串
	 * @return date 
	 * @throws ParseException 解析异常
	 */
	public static Date parseDate(String dateStr) throws ParseException {
		// parse reads from the start of the string and does not require the whole string to match;
		// input it cannot read raises ParseException.
		return getDateFormat().parse(dateStr);
	}
	
	/**
	 * 日期解析.
	 * @param dateTimeStr 待解析的日期字符串
	 * @return datetime 
	 * @throws ParseException 解析异常
	 */
	public static Date parseDateTime(String dateTimeStr) throws ParseException {
		return getDateTimeFormat().parse(dateTimeStr);
	}
	
	/**
	 * 日期格式化.
	 * @param date 待格式化的日期对象
	 * @return datetime 
	 * @throws ParseException 解析异常
	 */
	public static String formatDateTime(Date date) throws ParseException {
		return getDateTimeFormat().format(date);
	}

}

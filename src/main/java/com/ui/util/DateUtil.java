/*
 * Maps a month label and a week label to a fixed Monday-to-Sunday range, with the start at
 * 00:00:00 and the end at 23:59:59, and returns it as "start/end". getDate keeps the range in two
 * public static fields. It overwrites both fields whenever both labels match, then joins them. The
 * fields therefore hold the result of the last matching call, and they are also what is returned
 * when the labels match nothing. Code that reads the fields directly sees whatever the last
 * matching call or assignment left there.
 */
package com.ui.util;

public class DateUtil {
	
	/**
	 * Start half of the fallback range. It equals the start of 一月 第二周 and is replaced by every
	 * matching getDate call.
	 */
	public static String startDate = "2015-01-05 00:00:00";
	/**
	 * End half of the fallback range. 2016-01-01 23:59:59 is not the end of any weekly range
	 * below, so a result ending with it means no matching call has run and no other code has
	 * assigned this field.
	 */
	public static String endDate = "2016-01-01 23:59:59";
	/**
	 * Returns "start/end" for the given month and week labels. If either label matches no branch,
	 * nothing is assigned and the values left by the last matching call, or the defaults, are
	 * returned. Calls run one at a time, so each caller gets the range it asked for.
	 */
	public static synchronized String getDate(String month,String week){
		// The literal is the receiver of equals, so a null month or week just matches nothing
		// instead of throwing.
		if("一月".equals(month)){
		   // Week 1 of each month is the Monday-to-Sunday week that holds the 1st. Here it
		   // therefore starts in the previous year: 2015-01-01 lies within 2014-12-29 to
		   // 2015-01-04.
		   if("第一周".equals(week)){
		    	startDate = "2014-12-29 00:00:00";
		    	endDate = "2015-01-04 23:59:59";
		    }else if("第二周".equals(week)){
		    	// Each later week starts seven days after the one before: 2014-12-29 plus 7 days
		    	// gives 2015-01-05. In general, week N starts at week 1's start plus 7×(N−1) days.
		    	startDate = "2015-01-05 00:00:00";
		    	endDate = "2015-01-11 23:59:59";
		    }else if("第三周".equals(week)){
		    	startDate = "2015-01-12 00:00:00";
		    	endDate = "2015-01-18 23:59:59";
		    }else if("第四周".equals(week)){
		    	startDate = "2015-01-19 00:00:00";
		    	endDate = "2015-01-25 23:59:59";
		    }else if("第五周".equals(week)){
		    	// Week 5 can run into the next month. This one ends 2015-02-01, the same range
		    	// that 二月 第一周 gives.
		    	startDate = "2015-01-26 00:00:00";
		    	endDate = "2015-02-01 23:59:59";
		    }
		}else if("二月".equals(month)){
			if("第一周".equals(week)){
		    	startDate = "2015-01-26 00:00:00";
		    	endDate = "2015-02-01 23:59:59";
		    }else if("第二周".equals(week)){
		    	startDate = "2015-02-02 00:00:00";
		    	endDate = "2015-02-08 23:59:59";
		    }else if("第三周".equals(week)){
		    	startDate = "2015-02-09 00:00:00";
		    	endDate = "2015-02-15 23:59:59";
		    }else if("第四周".equals(week)){
		    	startDate = "2015-02-16 00:00:00";
		    	endDate = "2015-02-22 23:59:59";
		    }else if("第五周".equals(week)){
		    	startDate = "2015-02-23 00:00:00";
		    	endDate = "2015-03-01 23:59:59";
		    }
		}else if("三月".equals(month)){
			if("第一周".equals(week)){
		    	// 2015-03-01 is a Sunday, so 三月 week 1 is the same range as 二月 week 5, and the two
		    	// label pairs return equal strings.
		    	startDate = "2015-02-23 00:00:00";
		    	endDate = "2015-03-01 23:59:59";
		    }else if("第二周".equals(week)){
		    	startDate = "2015-03-02 00:00:00";
		    	endDate = "2015-03-08 23:59:59";
		    }else if("第三周".equals(week)){
		    	startDate = "2015-03-09 00:00:00";
		    	endDate = "2015-03-15 23:59:59";
		    }else if("第四周".equals(week)){
		    	startDate = "2015-03-16 00:00:00";
		    	endDate = "2015-03-22 23:59:59";
		    }else if("第五周".equals(week)){
		    	startDate = "2015-03-23 00:00:00";
		    	// March week 5 ends 2015-03-29, so 30 and 31 March fall only under 四月 第一周 below,
		    	// not under any 三月 label.
		    	endDate = "2015-03-29 23:59:59";
		    }
		}else if("四月".equals(month)){
			if("第一周".equals(week)){
		    	// 四月 week 1 starts on 2015-03-30, the Monday after 三月 week 5 ends, because
		    	// 2015-04-01 falls in that week.
		    	startDate = "2015-03-30 00:00:00";
		    	endDate = "2015-04-05 23:59:59";
		    }else if("第二周".equals(week)){
		    	startDate = "2015-04-06 00:00:00";
		    	endDate = "2015-04-12 23:59:59";
		    }else if("第三周".equals(week)){
		    	startDate = "2015-04-13 00:00:00";
		    	endDate = "2015-04-19 23:59:59";
		    }else if("第四周".equals(week)){
		    	startDate = "2015-04-20 00:00:00";
		    	endDate = "2015-04-26 23:59:59";
		    }else if("第五周".equals(week)){
		    	startDate = "2015-04-27 00:00:00";
		    	endDate = "2015-05-03 23:59:59";
		    }
		}else if("五月".equals(month)){
			if("第一周".equals(week)){
		    	startDate = "2015-04-27 00:00:00";
		    	endDate = "2015-05-03 23:59:59";
		    }else if("第二周".equals(week)){
		    	startDate = "2015-05-04 00:00:00";
		    	endDate = "2015-05-10 23:59:59";
		    }else if("第三周".equals(week)){
		    	startDate = "2015-05-11 00:00:00";
		    	endDate = "2015-05-17 23:59:59";
		    }else if("第四周".equals(week)){
		    	startDate = "2015-05-18 00:00:00";
		    	endDate = "2015-05-24 23:59:59";
		    }else if("第五周".equals(week)){
		    	startDate = "2015-05-25 00:00:00";
		    	endDate = "2015-05-31 23:59:59";
		    }
		}else if("六月".equals(month)){
			if("第一周".equals(week)){
		    	// 2015-06-01 is a Monday, so 六月 week 1 starts on the 1st and shares no range with
		    	// 五月 week 5, which ends 2015-05-31.
		    	startDate = "2015-06-01 00:00:00";
		    	endDate = "2015-06-07 23:59:59";
		    }else if("第二周".equals(week)){
		    	startDate = "2015-06-08 00:00:00";
		    	endDate = "2015-06-14 23:59:59";
		    }else if("第三周".equals(week)){
		    	startDate = "2015-06-15 00:00:00";
		    	endDate = "2015-06-21 23:59:59";
		    }else if("第四周".equals(week)){
		    	startDate = "2015-06-22 00:00:00";
		    	endDate = "2015-06-28 23:59:59";
		    }else if("第五周".equals(week)){
		    	startDate = "2015-06-29 00:00:00";
		    	endDate = "2015-07-05 23:59:59";
		    }
		}else if("七月".equals(month)){
			if("第一周".equals(week)){
		    	startDate = "2015-06-29 00:00:00";
		    	endDate = "2015-07-05 23:59:59";
		    }else if("第二周".equals(week)){
		    	startDate = "2015-07-06 00:00:00";
		    	endDate = "2015-07-12 23:59:59";
		    }else if("第三周".equals(week)){
		    	startDate = "2015-07-13 00:00:00";
		    	endDate = "2015-07-19 23:59:59";
		    }else if("第四周".equals(week)){
		    	startDate = "2015-07-20 00:00:00";
		    	endDate = "2015-07-26 23:59:59";
		    }else if("第五周".equals(week)){
		    	startDate = "2015-07-27 00:00:00";
		    	endDate = "2015-08-02 23:59:59";
		    }
		}else if("八月".equals(month)){
			if("第一周".equals(week)){
		    	startDate = "2015-07-27 00:00:00";
		    	endDate = "2015-08-02 23:59:59";
		    }else if("第二周".equals(week)){
		    	startDate = "2015-08-03 00:00:00";
		    	endDate = "2015-08-09 23:59:59";
		    }else if("第三周".equals(week)){
		    	startDate = "2015-08-10 00:00:00";
		    	endDate = "2015-08-16 23:59:59";
		    }else if("第四周".equals(week)){
		    	startDate = "2015-08-17 00:00:00";
		    	endDate = "2015-08-23 23:59:59";
		    }else if("第五周".equals(week)){
		    	startDate = "2015-08-24 00:00:00";
		    	endDate = "2015-08-30 23:59:59";
		    }
		}else if("九月".equals(month)){
			if("第一周".equals(week)){
		    	// 2015-09-01 falls in the week starting Monday 2015-08-31, so 九月 week 1 starts in
		    	// August, the day after 八月 week 5 ends on 2015-08-30.
		    	startDate = "2015-08-31 00:00:00";
		    	endDate = "2015-09-06 23:59:59";
		    }else if("第二周".equals(week)){
		    	startDate = "2015-09-07 00:00:00";
		    	endDate = "2015-09-13 23:59:59";
		    }else if("第三周".equals(week)){
		    	startDate = "2015-09-14 00:00:00";
		    	endDate = "2015-09-20 23:59:59";
		    }else if("第四周".equals(week)){
		    	startDate = "2015-09-21 00:00:00";
		    	endDate = "2015-09-27 23:59:59";
		    }else if("第五周".equals(week)){
		    	startDate = "2015-09-28 00:00:00";
		    	endDate = "2015-10-04 23:59:59";
		    }
		}else if("十月".equals(month)){
			if("第一周".equals(week)){
		    	startDate = "2015-09-28 00:00:00";
		    	endDate = "2015-10-04 23:59:59";
		    }else if("第二周".equals(week)){
		    	startDate = "2015-10-05 00:00:00";
		    	endDate = "2015-10-11 23:59:59";
		    }else if("第三周".equals(week)){
		    	startDate = "2015-10-12 00:00:00";
		    	endDate = "2015-10-18 23:59:59";
		    }else if("第四周".equals(week)){
		    	startDate = "2015-10-19 00:00:00";
		    	endDate = "2015-10-25 23:59:59";
		    }else if("第五周".equals(week)){
		    	startDate = "2015-10-26 00:00:00";
		    	endDate = "2015-11-01 23:59:59";
		    }
		}else if("十一月".equals(month)){
			if("第一周".equals(week)){
		    	startDate = "2015-10-26 00:00:00";
		    	endDate = "2015-11-01 23:59:59";
		    }else if("第二周".equals(week)){
		    	startDate = "2015-11-02 00:00:00";
		    	endDate = "2015-11-08 23:59:59";
		    }else if("第三周".equals(week)){
		    	startDate = "2015-11-09 00:00:00";
		    	endDate = "2015-11-15 23:59:59";
		    }else if("第四周".equals(week)){
		    	startDate = "2015-11-16 00:00:00";
		    	endDate = "2015-11-22 23:59:59";
		    }else if("第五周".equals(week)){
		    	startDate = "2015-11-23 00:00:00";
		    	endDate = "2015-11-29 23:59:59";
		    }
		}else if("十二月".equals(month)){
			if("第一周".equals(week)){
		    	startDate = "2015-11-30 00:00:00";
		    	endDate = "2015-12-06 23:59:59";
		    }else if("第二周".equals(week)){
		    	startDate = "2015-12-07 00:00:00";
		    	endDate = "2015-12-13 23:59:59";
		    }else if("第三周".equals(week)){
		    	startDate = "2015-12-14 00:00:00";
		    	endDate = "2015-12-20 23:59:59";
		    }else if("第四周".equals(week)){
		    	startDate = "2015-12-21 00:00:00";
		    	endDate = "2015-12-27 23:59:59";
		    }else if("第五周".equals(week)){
		    	startDate = "2015-12-28 00:00:00";
		    	// 十二月 week 5 is the only range that ends in 2016, on Sunday 2016-01-03, and it
		    	// differs from the default end value.
		    	endDate = "2016-01-03 23:59:59";
		    }
		}
		// The result is start, a slash, then end. For example, getDate("三月","第二周") returns
		// "2015-03-02 00:00:00/2015-03-08 23:59:59". An unknown month, or an unknown week under a
		// known month, returns the fields unchanged.
		return startDate + "/" + endDate;
	}
}

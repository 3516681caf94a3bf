/*
 * Turns schedules of the task engine off.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.taskengine.TaskEngine;

public class CalendarScheduler {

	public static void disableTaskInputForSchedule(String scheduleName) {
		TaskEngine.getInstance().unschedule(scheduleName);
	}
}

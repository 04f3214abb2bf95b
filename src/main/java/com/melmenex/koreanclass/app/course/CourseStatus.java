/*
 * Declares three int course status codes, IDLE, GOING and READY, valued 0, 1 and 2.
 */
package com.melmenex.koreanclass.app.course;

public class CourseStatus {
	public final static int IDLE = 0;
	public final static int GOING = 1;
	public final static int READY = 2;
}

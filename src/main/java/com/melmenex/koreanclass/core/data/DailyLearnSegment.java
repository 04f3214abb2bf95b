/*
 * Declares an empty Serializable type with no fields, so an instance holds no data of its own.
 */
package com.melmenex.koreanclass.core.data;

import java.io.Serializable;

public class DailyLearnSegment implements Serializable {
}

/*
 * A concrete list type of ProvinceData for Gson to fill from a JSON array.
 */
package com.melmenex.koreanclass.core.data;

import java.util.ArrayList;

public class ProvinceList extends ArrayList<ProvinceData> {
}

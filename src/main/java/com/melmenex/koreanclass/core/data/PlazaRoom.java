package com.melmenex.koreanclass.core.data;

import java.io.Serializable;

/**
 * 广场房间信息
 */
public class PlazaRoom implements Serializable {
}

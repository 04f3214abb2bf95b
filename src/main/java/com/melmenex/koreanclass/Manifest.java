package com.melmenex.koreanclass;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String GetuiService="getui.permission.GetuiService";
    }
}

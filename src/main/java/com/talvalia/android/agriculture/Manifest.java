package com.talvalia.android.agriculture;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String agriculture="getui.permission.GetuiService.com.jack.android.agriculture";
    }
}

/*
 * Holds one custom permission name as a string constant so code can refer to it.
 */
package com.tortemex.hospital;

public final class Manifest {
    public static final class permission {
        public static final String hosptial="getui.permission.GetuiService.com.ifeng.hosptial";
    }
}

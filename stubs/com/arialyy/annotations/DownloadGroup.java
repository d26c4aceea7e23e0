// Stand-in for Aria's group-download callback annotations (com.arialyy.annotations.DownloadGroup): the
// library calls a receiver's method for a group-task event only when the method carries its annotation.
// Kept at runtime here, so the stand-in can look for them by reflection.
package com.arialyy.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public @interface DownloadGroup {
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) @interface onPre {}

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) @interface onTaskStart {}

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) @interface onTaskResume {}

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) @interface onTaskRunning {}

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) @interface onTaskComplete {}

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) @interface onTaskFail {}
}

/*
 * Stand-in for the media library's task runner (medialibrary, native in the SDK): a Robolectric shadow of
 * TaskQueue's native. The tasks are the library's own native jobs, of which there are none here: a task that
 * comes due is dropped.
 */
package com.duowan.mobile.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TaskQueue.class)
public class ShadowTaskQueue {
    @Implementation
    protected void RunTask(long taskid, int callback, int context, int priority) {
    }
}

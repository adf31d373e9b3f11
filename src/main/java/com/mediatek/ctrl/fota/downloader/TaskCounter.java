/*
 * Count paired with the task holder given at construction.
 */
package com.mediatek.ctrl.fota.downloader;

class TaskCounter {

    final TaskHolder holder;
    int count;

    TaskCounter(TaskHolder holder) {
        this.holder = holder;
    }

}

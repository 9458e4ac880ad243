/*
 * Summarizes one sleep session from a list of band activity records. The constructor walks the
 * list from the last element back, counting records of type 20 or above as sleep (type 22 as deep,
 * the rest as shallow). endTime comes from the first sleep record met, and beginTime moves back
 * with each sleep record taken in. Runs of non-sleep records between sleep blocks are measured in
 * whole minutes: a gap above four hours stops the scan, and a shorter gap that ends in more sleep
 * is added to sleepWake. An empty list leaves the times as "" and every count at 0.
 */
package com.jalribex.fma.entity;

import com.jalribex.fma.util.Utils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class BandSleepInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String beginTime = "";
    private String endTime = "";
    private int sleepTotal = 0;
    private int sleepShallow = 0;
    private int sleepDeep = 0;
    private int sleepWake = 0;

    public BandSleepInfo(List<BandActivity> items) {
        // Maximum gap in minutes that still counts as the same sleep
        long BREAK = 4 * 60;
        // `sleep` turns on at the first sleep record met; `check` marks that a non-sleep record
        // has been seen since the last sleep record.
        boolean check = false;
        boolean sleep = false;

        for (int i = items.size() - 1; i >= 0; i--) {
            BandActivity activity = items.get(i);
            int act_type = activity.getType();
            int act_duration = activity.getDuration();

            if (act_type >= 20) {
                if (!sleep) {
                    sleep = true;
                    endTime = activity.getEndTime();
                } else if (check) {
                    // Gap from this earlier record's end to the earliest sleep begin kept so far,
                    // e.g. kept begin 01:00 and this end 00:30 gives 30, added as wake; an end of
                    // 20:00 gives 300 (over 240) and stops the scan.
                    Date date_begin = Utils.toDateTime(beginTime);
                    Date date_end = Utils.toDateTime(activity.getEndTime());
                    long diff = date_begin.getTime() - date_end.getTime();
                    // Integer division truncates, so a 90-second gap counts as 1 minute.
                    diff /= 60000;
                    if (diff > BREAK) {
                        break;
                    } else {
                        check = false;
                        // The compound assignment narrows the long minute count to int.
                        sleepWake += diff;
                    }
                }

                // Runs for every sleep record that is kept, so beginTime ends at the earliest one
                // before the scan stops.
                beginTime = activity.getBeginTime();

                sleepTotal += act_duration;
                if (act_type == 22) {
                    sleepDeep += act_duration;
                } else {
                    sleepShallow += act_duration;
                }
            } else {
                if (sleep) {
                    // The first non-sleep record after sleep only sets check; each further one
                    // tests how far its begin lies before the kept sleep begin.
                    if (!check) {
                        check = true;
                    } else {
                        Date date_begin = Utils.toDateTime(beginTime);
                        Date date_end = Utils.toDateTime(activity.getBeginTime());
                        long diff = date_begin.getTime() - date_end.getTime();
                        diff /= 60000;
                        if (diff > BREAK) {
                            // Stops with no wake time added, so a long awake stretch never enters
                            // sleepWake.
                            break;
                        }
                    }
                }
            }
        }

        // This replaces the running total summed in the loop, so wake gaps are included.
        sleepTotal = sleepWake + sleepShallow + sleepDeep;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getSleepTotal() {
        return sleepTotal;
    }

    public void setSleepTotal(int sleepTotal) {
        this.sleepTotal = sleepTotal;
    }

    public int getSleepShallow() {
        return sleepShallow;
    }

    public void setSleepShallow(int sleepShallow) {
        this.sleepShallow = sleepShallow;
    }

    public int getSleepDeep() {
        return sleepDeep;
    }

    public void setSleepDeep(int sleepDeep) {
        this.sleepDeep = sleepDeep;
    }

    public int getSleepWake() {
        return sleepWake;
    }

    public void setSleepWake(int sleepWake) {
        this.sleepWake = sleepWake;
    }
}

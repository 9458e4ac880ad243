/*
 * Totals steps, distance and calories over band activity records and splits them into walking and
 * running. A null or empty list leaves every count at 0. Only records with steps above zero count;
 * each adds to the overall totals, and those with a type from 11 to 19 also add to run (type 12)
 * or walk (the other types). So the overall totals can exceed walk plus run: records (type 12, 500
 * steps), (type 11, 300 steps) and (type 5, 200 steps) give steps 1000, runSteps 500 and walkSteps
 * 300.
 */
package com.jalribex.fma.entity;

import java.io.Serializable;
import java.util.List;

public class BandWakeInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int steps = 0;
    private int distances = 0;
    private int calories = 0;
    private int walkSteps = 0;
    private int walkDistances = 0;
    private int walkCalories = 0;
    private int runSteps = 0;
    private int runDistances = 0;
    private int runCalories = 0;
    public BandWakeInfo(List<BandActivity> items) {
        if (null == items || items.size() <= 0) {
            return;
        }

        // The results are plain sums, so walking the list backwards gives the same totals as
        // walking it forwards.
        for (int i = items.size() - 1; i >= 0; i--) {
            BandActivity activity = items.get(i);
            int act_type = activity.getType();
            int act_steps = activity.getSteps();
            int act_distance = activity.getDistance();
            int act_calorie = activity.getCalories();

            // A record with zero or negative steps is skipped whole, including its distance and
            // calories.
            if (act_steps > 0) {
                steps += act_steps;
                distances += act_distance;
                calories += act_calorie;
                // Types outside 11 to 19 have already been added to the overall totals above and
                // go no further.
                if (act_type > 10 && act_type < 20) {
                    if (act_type == 12) {
                        runSteps += act_steps;
                        runDistances += act_distance;
                        runCalories += act_calorie;
                    } else {
                        walkSteps += act_steps;
                        walkDistances += act_distance;
                        walkCalories += act_calorie;
                    }
                }
            }
        }
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getDistances() {
        return distances;
    }

    public void setDistances(int distances) {
        this.distances = distances;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public int getWalkSteps() {
        return walkSteps;
    }

    public void setWalkSteps(int walkSteps) {
        this.walkSteps = walkSteps;
    }

    public int getWalkDistances() {
        return walkDistances;
    }

    public void setWalkDistances(int walkDistances) {
        this.walkDistances = walkDistances;
    }

    public int getWalkCalories() {
        return walkCalories;
    }

    public void setWalkCalories(int walkCalories) {
        this.walkCalories = walkCalories;
    }

    public int getRunSteps() {
        return runSteps;
    }

    public void setRunSteps(int runSteps) {
        this.runSteps = runSteps;
    }

    public int getRunDistances() {
        return runDistances;
    }

    public void setRunDistances(int runDistances) {
        this.runDistances = runDistances;
    }

    public int getRunCalories() {
        return runCalories;
    }

    public void setRunCalories(int runCalories) {
        this.runCalories = runCalories;
    }
}

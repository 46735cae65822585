/*
 * Holds the list of exercises returned for the after-class review.
 */
package com.jalrorix.wangxiao.bean;

import java.util.List;

public class ExerciseReview {
    public List<Exercise> exercises;
}

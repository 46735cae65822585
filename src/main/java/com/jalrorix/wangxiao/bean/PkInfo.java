package com.jalrorix.wangxiao.bean;

import java.util.List;

/**
 * Team contest summary of a class.
 */
public class PkInfo {
    public List<PkResult> groups_results;
    public int my_score;
    public int my_rank_in_group;
}

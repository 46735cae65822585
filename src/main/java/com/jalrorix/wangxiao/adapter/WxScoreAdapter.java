/*
 * Shows one score row per ClassScore.ScoreItem. For each row it checks whether the logged-in user
 * is found in roomData as an instructor. An instructor sees "--" and the class average. A student
 * sees "+personal" and, unless in review mode, a comparison text and an up, down or equal icon
 * chosen from personal minus average. Rows with an explain text show a question icon, and a click
 * on the name frame passes that text to the ItemClickListener. The last row's name is drawn bold.
 * isReview can be changed with setIsReview, but rows already bound change only when they are
 * rebound.
 */
package com.jalrorix.wangxiao.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.simplifyspan.SimplifySpanBuild;
import com.jalrorix.simplifyspan.unit.SpecialTextUnit;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.bean.ClassScore;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.interfaces.ItemClickListener;

import java.util.List;

public class WxScoreAdapter extends RecyclerView.Adapter<WxScoreAdapter.WxScoreViewHolder> {

    /**
     * Receives the explain text of the clicked row; while it is null, clicks do nothing.
     */
    private ItemClickListener<String> listener;

    public void setItemClickListener(ItemClickListener<String> listener) {
        this.listener = listener;
    }

    /**
     * datas may be null, in which case getItemCount reports no rows; roomData may be null, in
     * which case every row is shown in student form.
     */
    public WxScoreAdapter(Context context, boolean isReview, List<ClassScore.ScoreItem> datas, Room roomData) {
        this.context = context;
        this.isReview = isReview;
        this.datas = datas;
        this.roomData = roomData;
    }

    @NonNull
    @Override
    public WxScoreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the context passed to the constructor rather than the parent's context.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_item_score, parent, false);
        return new WxScoreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WxScoreViewHolder holder, int position) {
        holder.setData(position);
    }


    /**
     * A non-static inner class, so setData reads the adapter's context, datas, roomData, isReview
     * and listener directly.
     */
    class WxScoreViewHolder extends RecyclerView.ViewHolder {

        public WxScoreViewHolder(View item) {
            super(item);
            tvName = item.findViewById(R.id.wx_ke_hou_score_item_name);
            tvGap = item.findViewById(R.id.wx_ke_hou_score_gap);
            ivAscend = item.findViewById(R.id.wx_ke_hou_score_ascend);
            ivDescend = item.findViewById(R.id.wx_ke_hou_score_descend);
            ivEqual = item.findViewById(R.id.wx_ke_hou_score_equal);
            tvScore = item.findViewById(R.id.wx_ke_hou_score_value);
            ivQuestion = item.findViewById(R.id.ivQuestion);
            scoreNameFrame = item.findViewById(R.id.scoreNameFrame);
        }

        TextView tvName;
        ImageView ivQuestion;
        TextView tvGap;
        ImageView ivAscend;
        ImageView ivDescend;
        ImageView ivEqual;
        TextView tvScore;
        View scoreNameFrame;

        private void setData(int position) {
            // A new builder on every bind keeps text from a previous bind out of tvGap.
            SimplifySpanBuild spanBuild = new SimplifySpanBuild(context, tvGap);
            // The row is looked up by the position given to onBindViewHolder, which is set even
            // while adapter updates are pending.
            final ClassScore.ScoreItem scoreItem = getData(position);
            // The bold flag is set in both branches because holders are reused; only the row at
            // index datas.size() - 1 is bold.
            if (datas.size() - 1 == position) {
                tvName.getPaint().setFakeBoldText(true);
            } else {
                tvName.getPaint().setFakeBoldText(false);
            }
            tvName.setText(scoreItem.desc);
            boolean isTeacher = false;
            // The logged-in user id is read again on every bind; the instructor check uses it
            // together with roomData.
            long uid = Utils.getLongLoginUserId(context);
            if (roomData != null) {
                // Teacher status depends on the logged-in user id being found in the room. Without
                // room data or that user, every row is shown in student form.
                Room.User me = roomData.getUser(uid);
                isTeacher = me != null && me.isInstructor();
            }
            // Instructors get no arrows and "--" instead of a personal score; the gap text is set
            // to the average further down.
            if (isTeacher) {
                ivDescend.setVisibility(View.INVISIBLE);
                ivAscend.setVisibility(View.INVISIBLE);
                ivEqual.setVisibility(View.INVISIBLE);
                tvScore.setText("--");
            } else {
                tvScore.setText("+" + scoreItem.personal);
            }
            // The question icon and the click on the name frame exist only for items that have an
            // explain text; a reused holder loses those of its previous row.
            if (!TextUtils.isEmpty(scoreItem.explain)) {
                ivQuestion.setVisibility(View.VISIBLE);
                scoreNameFrame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.clicked(scoreItem.explain);
                        }
                    }
                });
            } else {
                ivQuestion.setVisibility(View.GONE);
                scoreNameFrame.setOnClickListener(null);
            }
            // The gap is personal minus average, e.g. personal 30 and average 35 give -5, which
            // selects the "lower" text with 5 in red and the descend icon.
            int gap = scoreItem.personal - scoreItem.average;
            if (isTeacher) {
                tvGap.setText("班级平均分" + scoreItem.average);
            } else {
                // Review mode hides the comparison text and all three icons, leaving only the
                // "+personal" score.
                if (isReview) {
                    tvGap.setVisibility(View.INVISIBLE);
                    ivDescend.setVisibility(View.INVISIBLE);
                    ivAscend.setVisibility(View.INVISIBLE);
                    ivEqual.setVisibility(View.INVISIBLE);
                } else {
                    tvGap.setVisibility(View.VISIBLE);
                    if (gap < 0) {
                        // Calling equals on the literal avoids a NullPointerException when desc is
                        // null; rows with this description get fixed texts instead of the numeric
                        // gap.
                        if ("团队胜利学分".equals(scoreItem.desc)) {
                            spanBuild.appendNormalText("胜利可获得40学分");
                        } else {
                            spanBuild.appendNormalText("比班级平均分低")
                                    .appendSpecialUnit(new SpecialTextUnit("" + Math.abs(gap)).setSpecialTextColor(0xFFFF0036));
                        }
                        ivDescend.setVisibility(View.VISIBLE);
                        ivAscend.setVisibility(View.INVISIBLE);
                        ivEqual.setVisibility(View.INVISIBLE);
                    } else if (gap > 0) {
                        if ("团队胜利学分".equals(scoreItem.desc)) {
                            spanBuild.appendNormalText("恭喜你队获得胜利");
                        } else {
                            spanBuild.appendNormalText("比班级平均分高")
                                    .appendSpecialUnit(new SpecialTextUnit("" + Math.abs(gap)).setSpecialTextColor(0xFFFF0036));
                        }
                        ivDescend.setVisibility(View.INVISIBLE);
                        ivAscend.setVisibility(View.VISIBLE);
                        ivEqual.setVisibility(View.INVISIBLE);
                    } else {
                        if ("团队胜利学分".equals(scoreItem.desc)) {
                            spanBuild.appendNormalText("胜利可获得40学分");
                        } else {
                            spanBuild.appendNormalText("与班级平均分持平");
                        }
                        ivDescend.setVisibility(View.INVISIBLE);
                        ivAscend.setVisibility(View.INVISIBLE);
                        ivEqual.setVisibility(View.VISIBLE);
                    }
                    // tvGap is written only in the non-review student branch, after exactly one of
                    // the three icons has been made visible.
                    tvGap.setText(spanBuild.build());
                }
            }
        }

    }

    private Context context;
    private boolean isReview;
    private List<ClassScore.ScoreItem> datas;
    private Room roomData;

    /**
     * Public so other code can read a row's item; it throws for positions outside the list's
     * range.
     */
    public ClassScore.ScoreItem getData(int position) {
        return datas.get(position);
    }


    /**
     * Does not notify the adapter, so the caller must refresh the rows for the new mode to show.
     */
    public void setIsReview(boolean isReview) {
        this.isReview = isReview;
    }


    @Override
    public int getItemCount() {
        if (datas == null) {
            return 0;
        }
        return datas.size();
    }

}

/*
 * Shows today's lesson cards, coloured by position in a repeating purple, blue, green cycle. Each
 * card shows a download state, class details and a status line chosen from the schedule times and
 * the current clock. A full bind through bindLesson sets everything. A bind with a payload takes
 * the first payload as the updated lesson and refreshes only the download state and the status,
 * leaving colours, names, tag and thumbnail as they were. Tapping a card opens SimpleLoginActivity
 * with the lesson at that adapter position as the schedule extra. Holders showing a countdown are
 * recorded in an array that getHolders hands to callers.
 */
package com.valletix.appstudent.ui.student;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appstudent.R;
import com.valletix.appstudent.cache.VsCacheEntity;
import com.valletix.appstudent.view.RoundProgressView;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

class TodayLessonAdapter extends RecyclerView.Adapter<TodayLessonAdapter.TodayLessonViewHolder> {
    private List<VsCacheEntity> lessons;

    /**
     * Takes the list as given and redraws every row. The array returned by getHolders is rebuilt
     * on the next bind if the count changed.
     */
    public void setLessons(List<VsCacheEntity> lessons) {
        this.lessons = lessons;
        notifyDataSetChanged();
    }

    /**
     * Indexed by adapter position. A slot is set only for a lesson counting down to a start later
     * today, and slots are never cleared, so an entry can outlive its countdown or point at a
     * holder since reused for another row.
     */
    private TodayLessonViewHolder[] holders;
    class TodayLessonViewHolder extends RecyclerView.ViewHolder {
        ImageView lessonBg;
        ImageView startIcon;
        ImageView prepareIcon;
        ImageView prepareBg;
        ImageView clockIcon;
        TextView classId;
        TextView className;
        TextView lessonName;
        TextView timeText;
        TextView durationText;
        TextView startText;
        CardView card;
        RoundProgressView progressView;
        View background;
        ImageView tagBg;
        TextView tagText;

        TodayLessonViewHolder(View itemView) {
            super(itemView);
            lessonBg = itemView.findViewById(R.id.ivLessonBg);
            startIcon = itemView.findViewById(R.id.ivStartLesson);
            prepareIcon = itemView.findViewById(R.id.ivLessonPrepare);
            prepareBg = itemView.findViewById(R.id.ivPrepareBg);
            clockIcon = itemView.findViewById(R.id.ivClock);
            classId = itemView.findViewById(R.id.tvClassId);
            className = itemView.findViewById(R.id.tvClassName);
            lessonName = itemView.findViewById(R.id.tvLessonName);
            timeText = itemView.findViewById(R.id.tvLessonTime);
            durationText = itemView.findViewById(R.id.tvLessonDuration);
            startText = itemView.findViewById(R.id.tvStartLesson);
            card = itemView.findViewById(R.id.cardView);
            progressView = itemView.findViewById(R.id.progress);
            background = itemView.findViewById(R.id.background);
            tagBg = itemView.findViewById(R.id.iv_tag_bg);
            tagText = itemView.findViewById(R.id.tv_stu_lesson_tag);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row being removed or not yet laid out has no position, so the tap is
                    // ignored.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    VsCacheEntity lesson = lessons.get(getAdapterPosition());
                    Context context = card.getContext();
                    Intent intent = new Intent(context, SimpleLoginActivity.class);
                    intent.putExtra("schedule", lesson);
                    context.startActivity(intent);
                }
            });
        }
    }

    public TodayLessonViewHolder[] getHolders() {
        return holders;
    }

    @NonNull
    @Override
    public TodayLessonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @NonNull
    public TodayLessonViewHolder inflateHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_stu_today_lesson_item, parent, false);
        return new TodayLessonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TodayLessonViewHolder holder, int position) {
        bindLesson(holder, position);
    }

    public void bindLesson(@NonNull TodayLessonViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        VsCacheEntity lesson = lessons.get(position);
        // Allocated on the first bind and reallocated whenever the item count changes, which drops
        // every recorded holder.
        if (holders == null || holders.length != getItemCount()) {
            holders = new TodayLessonViewHolder[getItemCount()];
        }
        // Position picks the colour set: 0, 3 and 6 are purple, 1, 4 and 7 are blue, and 2, 5 and
        // 8 are green. Tablets get a different card background drawable than phones.
        if (position % 3 == 0) {
            holder.card.setCardBackgroundColor(0xffb257ff);
            if (Utils.isTablet(context)) {
                holder.background.setBackgroundResource(R.drawable.stu_lesson_purple_bg);
            } else {
                holder.background.setBackgroundResource(R.drawable.stu_lesson_purple_bg2);
            }
            holder.prepareBg.setImageResource(R.drawable.stu_lesson_corner_purple_bg);
            holder.startIcon.setImageResource(R.drawable.stu_start_lesson_purple_img);
            holder.tagBg.setImageResource(R.drawable.stu_lesson_tag_purple_bg);
        } else if (position % 3 == 1) {
            holder.card.setCardBackgroundColor(0xff00b9ff);
            if (Utils.isTablet(context)) {
                holder.background.setBackgroundResource(R.drawable.stu_lesson_blue_bg);
            } else {
                holder.background.setBackgroundResource(R.drawable.stu_lesson_blue_bg2);
            }
            holder.prepareBg.setImageResource(R.drawable.stu_lesson_corner_blue_bg);
            holder.startIcon.setImageResource(R.drawable.stu_start_lesson_blue_img);
            holder.tagBg.setImageResource(R.drawable.stu_lesson_tag_blue_bg);
        } else if (position % 3 == 2) {
            holder.card.setCardBackgroundColor(0xff31ce78);
            if (Utils.isTablet(context)) {
                holder.background.setBackgroundResource(R.drawable.stu_lesson_green_bg);
            } else {
                holder.background.setBackgroundResource(R.drawable.stu_lesson_green_bg2);
            }
            holder.prepareBg.setImageResource(R.drawable.stu_lesson_corner_green_bg);
            holder.startIcon.setImageResource(R.drawable.stu_start_lesson_green_img);
            holder.tagBg.setImageResource(R.drawable.stu_lesson_tag_green_bg);
        }
        holder.tagText.setText(lesson.category);
        // State 5 shows the error icon whatever the progress or file.
        if (lesson.state == 5) {
            holder.progressView.setVisibility(View.INVISIBLE);
            holder.prepareIcon.setVisibility(View.VISIBLE);
            holder.prepareIcon.setImageResource(R.drawable.stu_lesson_prepare_error);
        } else {
            File resFile = new File(lesson.filePath);
            // Download shows as done when progress is 100 or the file already exists. Otherwise a
            // progress of 0 shows the error icon and any other value shows the ring, multiplied by
            // 100, so 40 is passed as 4000.
            if (lesson.progress != 100 && !resFile.exists()) {
                if (lesson.progress == 0) {
                    holder.progressView.setVisibility(View.INVISIBLE);
                    holder.prepareIcon.setVisibility(View.VISIBLE);
                    holder.prepareIcon.setImageResource(R.drawable.stu_lesson_prepare_error);
                } else {
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.prepareIcon.setVisibility(View.INVISIBLE);
                    holder.progressView.setProgress(lesson.progress * 100);
                }
            } else {
                holder.progressView.setVisibility(View.INVISIBLE);
                holder.prepareIcon.setVisibility(View.VISIBLE);
                holder.prepareIcon.setImageResource(R.drawable.stu_lesson_prepare);
            }
        }

        holder.classId.setText(Utils.format("班级ID：%d", lesson.vs_class_id));
        holder.className.setText(lesson.vs_class_name);
        holder.lessonName.setText(lesson.schedule_name);
        // A lesson flagged show is treated as in progress whatever the clock says.
        if (lesson.show) {
            holder.startText.setText("去上课");
            holder.durationText.setText("上课中");
            showTimeRange(holder, lesson);
        } else {
            long curTime = System.currentTimeMillis();
            // A lesson counts as over once it has a real end time or once 75 minutes (4,500,000
            // ms) have passed since its scheduled start. A lesson starting at 09:00 switches to
            // the replay label and credits just after 10:15, whatever schedule_end says.
            if (lesson.schedule_real_end != null || curTime > lesson.schedule_start.getTime() + 75 * 60 * 1000) {
                holder.timeText.setVisibility(View.INVISIBLE);
                holder.clockIcon.setVisibility(View.INVISIBLE);
                holder.startText.setText("观看回放");
                holder.durationText.setText(Utils.format("+%d学分", lesson.total_score));
            } else {
                // Dates are compared as yyyy-MM-dd strings in the device's default time zone; the
                // locale only affects formatting symbols.
                SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                String todayStr = ft.format(curTime);
                long startTime = lesson.schedule_start.getTime();
                String startStr = ft.format(lesson.schedule_start.getTime());
                // Only a start on a later calendar day shows its date. A future start today counts
                // down. Any start already passed within the 75 minutes shows as in progress, even
                // one from just before midnight.
                if (!TextUtils.equals(todayStr, startStr) && startTime > curTime) {
                    holder.startText.setText("未开始");
                    holder.durationText.setText(startStr);
                } else {
                    if (startTime <= curTime) {
                        holder.startText.setText("去上课");
                        holder.durationText.setText("上课中");
                    } else {
                        // The label changes 15 minutes (900,000 ms) before the start. For a 14:00
                        // start it reads the go-to-class label at 13:46 and the start-class label
                        // at 13:44.
                        if (curTime > startTime - 15 * 60 * 1000) {
                            holder.startText.setText("去上课");
                        } else {
                            holder.startText.setText("开始上课");
                        }
                        holders[position] = holder;
                        long delta = startTime - curTime;
                        // delta is the number of milliseconds until the start, cast to int. The
                        // same-day check keeps it under 24 hours (86,400,000 ms), inside int
                        // range.
                        holder.durationText.setText(Utils.formatCountDownTime((int) delta));
                    }
                }

                showTimeRange(holder, lesson);
            }
        }
        // Loaded last and only in a full bind, so payload updates keep the current image.
        GlideUtil.loadImage(holder.lessonBg.getContext(), lesson.thumb_img, R.drawable.default_icon, R.drawable.default_icon, false, 1, holder.lessonBg);
    }

    /**
     * Shows the clock and the lesson's start and end as HH:mm-HH:mm.
     */
    private void showTimeRange(TodayLessonViewHolder holder, VsCacheEntity lesson) {
        // The finished-lesson branch hides these views, so they are made visible again here for a
        // recycled holder that arrives hidden.
        holder.timeText.setVisibility(View.VISIBLE);
        holder.clockIcon.setVisibility(View.VISIBLE);
        String timeStart = Utils.timeFormat(lesson.schedule_start.getTime(), "HH:mm");
        String timeEnd = Utils.timeFormat(lesson.schedule_end.getTime(), "HH:mm");
        holder.timeText.setText(Utils.format("%s-%s", timeStart, timeEnd));
    }

    @Override
    public void onBindViewHolder(@NonNull TodayLessonViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (!payloads.isEmpty()) {
            // Only the first payload is used; any later payloads in the list are ignored.
            VsCacheEntity entity = (VsCacheEntity) payloads.get(0);
            File resFile = new File(entity.filePath);
            // Merges the full bind's two checks. && binds tighter than ||, so this reads state ==
            // 5 || (progress != 100 && file missing).
            if (entity.state == 5 || entity.progress != 100 && !resFile.exists()) {
                if (entity.state == 5 || entity.progress == 0) {
                    holder.progressView.setVisibility(View.INVISIBLE);
                    holder.prepareIcon.setVisibility(View.VISIBLE);
                    holder.prepareIcon.setImageResource(R.drawable.stu_lesson_prepare_error);
                } else {
                    holder.progressView.setVisibility(View.VISIBLE);
                    holder.prepareIcon.setVisibility(View.INVISIBLE);
                    holder.progressView.setProgress(entity.progress * 100);
                }
            } else {
                holder.progressView.setVisibility(View.INVISIBLE);
                holder.prepareIcon.setVisibility(View.VISIBLE);
                holder.prepareIcon.setImageResource(R.drawable.stu_lesson_prepare);
            }

            // Unlike the full bind, this branch leaves the time text and clock visibility as they
            // were.
            if (entity.show) {
                holder.startText.setText("去上课");
                holder.durationText.setText("上课中");
            } else {
                long curTime = System.currentTimeMillis();
                if (entity.schedule_real_end != null || curTime > entity.schedule_start.getTime() + 75 * 60 * 1000) {
                    holder.timeText.setVisibility(View.INVISIBLE);
                    holder.clockIcon.setVisibility(View.INVISIBLE);
                    holder.startText.setText("观看回放");
                    holder.durationText.setText(Utils.format("+%d学分", entity.total_score));
                } else {
                    SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    String todayStr = ft.format(curTime);
                    long startTime = entity.schedule_start.getTime();
                    String startStr = ft.format(entity.schedule_start.getTime());
                    if (!TextUtils.equals(todayStr, startStr) && startTime > curTime) {
                        holder.startText.setText("未开始");
                        holder.durationText.setText(startStr);
                    } else {
                        if (startTime <= curTime) {
                            holder.startText.setText("去上课");
                            holder.durationText.setText("上课中");
                        } else {
                            if (curTime > startTime - 15 * 60 * 1000) {
                                holder.startText.setText("去上课");
                            } else {
                                holder.startText.setText("开始上课");
                            }
                            // RecyclerView sends payloads only to a holder that was bound before,
                            // so bindLesson has already allocated holders.
                            holders[position] = holder;
                            long delta = startTime - curTime;
                            holder.durationText.setText(Utils.formatCountDownTime((int) delta));
                        }
                    }

                    showTimeRange(holder, entity);
                }
            }
        } else {
            // An empty payload list falls back to the base method, which calls the two-argument
            // onBindViewHolder and so bindLesson.
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter shows nothing until setLessons is called.
        return lessons == null ? 0 : lessons.size();
    }
}

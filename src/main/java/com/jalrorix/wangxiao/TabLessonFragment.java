/*
 * Fills the portrait lesson tab: the lesson name and, for the AI assistant, the assistant and the
 * teacher, a name, a flower count and a round head image. The three slots are parallel arrays
 * indexed 0 to 2 in that order, and a tap on a head passes its index to showZhuJiaoDetail.
 * fillData reads the activity's room data when the view is built and again on each room or flower
 * event, so the counts follow the class.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.ReceiveFlowerEvent;
import com.jalrorix.wangxiao.event.RoomEvent;
import com.jalrorix.wangxiao.util.WxUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Portrait tab of the lesson: its name and its teachers (teacher, assistant, AI assistant) with
 * the flowers they got; a tap on one opens the teacher's card.
 */
public class TabLessonFragment extends BaseFragment {
    private TextView lessonName;
    /**
     * All three arrays share the slot index that onCreateView sets and that fillData and
     * fillTeacher use.
     */
    private ImageView[] heads = new ImageView[3];
    private TextView[] names = new TextView[3];
    private TextView[] flowers = new TextView[3];

    public static TabLessonFragment newInstance() {
        return new TabLessonFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wx_tab_lesson, container, false);
        lessonName = view.findViewById(R.id.lesson_name);
        // index = the type of showZhuJiaoDetail: 0 AI assistant, 1 assistant, 2 teacher
        int[] headIds = {R.id.ai_head, R.id.instructor_head, R.id.teacher_head};
        int[] nameIds = {R.id.ai_name, R.id.instructor_name, R.id.teacher_name};
        int[] flowerIds = {R.id.ai_flower, R.id.instructor_flower, R.id.teacher_flower};
        for (int i = 0; i < 3; i++) {
            // The loop index is copied into a final local so each listener keeps its own slot; the
            // anonymous class cannot capture the changing i.
            final int type = i;
            heads[i] = view.findViewById(headIds[i]);
            names[i] = view.findViewById(nameIds[i]);
            flowers[i] = view.findViewById(flowerIds[i]);
            heads[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card needs room data, so a tap before the room has arrived does nothing.
                    if (getWxActivity() != null && activity.getRoomData() != null) {
                        getWxActivity().showZhuJiaoDetail(type);
                    }
                }
            });
        }
        fillData();
        return view;
    }

    /**
     * The teacher's head, where the guide points.
     */
    public View getTeacherView() {
        // Null until onCreateView has filled the array.
        return heads[2];
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRoom(RoomEvent event) {
        fillData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFlower(ReceiveFlowerEvent event) {
        fillData();
    }

    private void fillData() {
        Room room = activity == null ? null : activity.getRoomData();
        // lessonName also serves as the check that the views exist; a missing room or lesson
        // leaves the tab as it is.
        if (lessonName == null || room == null || room.lesson == null) {
            return;
        }
        Room.Lesson lesson = room.lesson;
        lessonName.setText(lesson.lesson_name);
        fillTeacher(0, room, lesson.AI_instructor_id, lesson.AI_instructor_name, lesson.AI_instructor_head_img);
        fillTeacher(1, room, lesson.instructor_id, lesson.instructor_name, lesson.instructor_head_img);
        fillTeacher(2, room, lesson.teacher_id, lesson.teacher_name, lesson.teacher_head_img);
    }

    private void fillTeacher(int index, Room room, long id, String name, String headImg) {
        Room.User user = room.getUser(id);
        // A missing name shows "--".
        names[index].setText(name == null ? "--" : name);
        // The flower count comes from the room's user with that id, not from the lesson; a teacher
        // who is not among the room's users shows 0.
        flowers[index].setText(WxUtils.format("鲜花：%s朵", Utils.formatCount(activity, user == null ? 0 : user.flower_count)));
        // The same default icon is passed for both fallback images.
        GlideUtil.loadCircleImage(activity, heads[index], headImg, R.drawable.wx_default_icon, R.drawable.wx_default_icon);
    }
}

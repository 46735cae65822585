/*
 * Part of the stand-in for the plugin "wangxiao_plugin" (outside code that the class screen loads
 * by class name and that no registry serves): one exercise on screen, answered by tapping.
 */
package com.valletix.wangxiao_plugin;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.jalrorix.wangxiao.bean.Exercise;

import java.util.ArrayList;
import java.util.List;

class ExercisePanel {

    interface Listener {
        void onAnswer(Exercise exercise, boolean correct, String answer);
    }

    /**
     * The question (text, and its picture when it has one) and its choices. A choice exercise
     * is answered by one tap; a sequence exercise by tapping its pieces in order, right when the
     * order is that of destination_sequence.
     */
    static View build(Context context, final Exercise exercise, final Listener listener) {
        final LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(text(context, exercise.question == null ? "" : exercise.question.content, 18));
        if (exercise.question != null && "图片".equals(exercise.question.attach_type)
                && !TextUtils.isEmpty(exercise.question.attach)) {
            ImageView image = new ImageView(context);
            image.setAdjustViewBounds(true);
            image.setMaxHeight((int) (160 * context.getResources().getDisplayMetrics().density));
            Glide.with(context).load(exercise.question.attach).into(image);
            panel.addView(image);
        }
        if (exercise.options != null && !exercise.options.isEmpty()) {
            for (final Exercise.OptionsBean option : exercise.options) {
                Button button = new Button(context);
                button.setText(option.content);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAnswer(exercise, TextUtils.equals(option.content, exercise.answer), option.content);
                    }
                });
                panel.addView(button);
            }
        } else if (exercise.source_sequence != null) {
            final TextView chosen = text(context, "", 16);
            final List<String> order = new ArrayList<>();
            panel.addView(chosen);
            for (final Exercise.ContentBean piece : exercise.source_sequence) {
                Button button = new Button(context);
                button.setText(piece.content);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setEnabled(false);
                        order.add(piece.content);
                        String answer = TextUtils.join(",", order);
                        chosen.setText(answer);
                        if (order.size() == exercise.source_sequence.size()) {
                            listener.onAnswer(exercise, answer.equals(rightOrder(exercise)), answer);
                        }
                    }
                });
                panel.addView(button);
            }
        }
        return panel;
    }

    static String rightOrder(Exercise exercise) {
        List<String> order = new ArrayList<>();
        if (exercise.destination_sequence != null) {
            for (Exercise.ContentBean piece : exercise.destination_sequence) {
                order.add(piece.content);
            }
        }
        return TextUtils.join(",", order);
    }

    static TextView text(Context context, CharSequence text, int sizeSp) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(sizeSp);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    /**
     * A scrolling dark page; its content is the LinearLayout child.
     */
    static ScrollView page(Context context) {
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(0xE61B2A4A);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        scroll.addView(content);
        return scroll;
    }
}

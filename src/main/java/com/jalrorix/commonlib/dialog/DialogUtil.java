/*
 * Builds the app's dialogs. showImageDialog, showButtonsDialog and showTwoLineSixBtnDialog all go
 * through show(), which puts R.layout.lib_dialog in a JalrorixNiceDialog, turns off closing by an
 * outside tap, sets the width to 320 and shows it. Their ViewConvertListener fills the layout once
 * the view exists, with bindTexts for title and message and addButtons for Action buttons. Every
 * button they create dismisses its dialog before running its listener. showLoadingDialog instead
 * adds a LoadingDialog fragment, built in code, under the tag "loading".
 */
package com.jalrorix.commonlib.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.jalrorix.tools.GlideUtil;
import com.othershe.nicedialog.ViewHolder;
import com.valletix.appstudent.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every entry point casts the Activity to FragmentActivity, so it must be one.
 */
public class DialogUtil {

    /**
     * A dialog button: its text and what it does (the dialog closes on any button).
     */
    public static class Action {
        /**
         * Button text; with a null listener the button only closes the dialog.
         */
        public String action;
        public View.OnClickListener listener;
    }

    /**
     * A dialog with an optional image (a drawable resource), a title, a message and an optional
     * smaller tip below it. Buttons: single alone, or the pair left and right (whichever are not
     * null). With a closeListener it also has a close button, which runs it.
     */
    public static JalrorixNiceDialog showImageDialog(Activity activity, final Integer imageRes, final String title,
                                                     final String msg, final String tip, Action single, Action left,
                                                     Action right, final View.OnClickListener closeListener) {
        // Null actions are dropped and the rest kept in the order single, left, right. With all
        // three null there are no buttons, only the close button when closeListener is set.
        final List<Action> actions = new ArrayList<>();
        for (Action action : Arrays.asList(single, left, right)) {
            if (action != null) {
                actions.add(action);
            }
        }
        return show(activity, new ViewConvertListener() {
            @Override
            protected void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                bindTexts(holder, title, msg);
                // Image, tip and close button are touched only when given.
                if (imageRes != null) {
                    ImageView image = holder.getView(R.id.lib_dialog_image);
                    image.setImageResource(imageRes);
                    image.setVisibility(View.VISIBLE);
                }
                if (tip != null) {
                    TextView tipView = holder.getView(R.id.lib_dialog_tip);
                    tipView.setText(tip);
                    tipView.setVisibility(View.VISIBLE);
                }
                if (closeListener != null) {
                    View close = holder.getView(R.id.lib_dialog_close);
                    close.setVisibility(View.VISIBLE);
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is dismissed before closeListener runs.
                            dialog.dismissAllowingStateLoss();
                            closeListener.onClick(v);
                        }
                    });
                }
                // Horizontal, each with weight 1, so two buttons get half the width each.
                addButtons(holder, dialog, actions, LinearLayout.HORIZONTAL);
            }
        });
    }

    /**
     * A dialog with a title, a message and one button per action, one below the other.
     */
    public static JalrorixNiceDialog showButtonsDialog(Activity activity, final String title, final String msg,
                                                       final List<Action> actions) {
        return show(activity, new ViewConvertListener() {
            @Override
            protected void convertView(ViewHolder holder, BaseNiceDialog dialog) {
                bindTexts(holder, title, msg);
                // Vertical, each button full width, stacked in the order of the list.
                addButtons(holder, dialog, actions, LinearLayout.VERTICAL);
            }
        });
    }

    /**
     * A user's menu: head picture (headUrl, defaultIcon until it loads), name and a line below it,
     * then the buttons of the items, three to a row (items and listeners in pairs; a null item
     * makes no button). outCancel: a tap outside closes it.
     */
    public static JalrorixNiceDialog showTwoLineSixBtnDialog(Activity activity, final String title, final String sub,
                                                            final String[] items, final View.OnClickListener[] listeners,
                                                            boolean outCancel, final String headUrl, final int defaultIcon) {
        JalrorixNiceDialog dialog = show(activity, new ViewConvertListener() {
            @Override
            protected void convertView(ViewHolder holder, final BaseNiceDialog dialog) {
                bindTexts(holder, title, sub);
                ImageView image = holder.getView(R.id.lib_dialog_image);
                image.setVisibility(View.VISIBLE);
                GlideUtil.loadCircleImage(image.getContext(), image, headUrl, defaultIcon, defaultIcon);
                LinearLayout buttons = holder.getView(R.id.lib_dialog_buttons);
                // The button area holds rows; each row is a LinearLayout, horizontal by default,
                // of up to three buttons.
                buttons.setOrientation(LinearLayout.VERTICAL);
                LinearLayout row = null;
                int count = 0;
                for (int i = 0; i < items.length; i++) {
                    if (items[i] == null) {
                        continue;
                    }
                    // count counts only the buttons made. Items {a, null, b, c, d} give a row of
                    // a, b, c, then a row of d. The first non-null item always opens a row, so row
                    // is set before it is used.
                    if (count++ % 3 == 0) {
                        row = new LinearLayout(buttons.getContext());
                        buttons.addView(row);
                    }
                    // listeners pair with items by index, not by count; an index past the end of
                    // listeners gives a button that only dismisses.
                    final View.OnClickListener listener = i < listeners.length ? listeners[i] : null;
                    Button button = new Button(buttons.getContext());
                    button.setText(items[i]);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismissAllowingStateLoss();
                            if (listener != null) {
                                listener.onClick(v);
                            }
                        }
                    });
                    // Width 0 with weight 1 shares the row, so in a row of two each button takes
                    // half.
                    row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                }
            }
        });
        // Replaces the false that show() set.
        dialog.setOutCancel(outCancel);
        return dialog;
    }

    public static LoadingDialog showLoadingDialog(Activity activity, String msg, boolean cancelable,
                                                  DialogInterface.OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog();
        Bundle args = new Bundle();
        args.putString("message", msg);
        // The message is kept in the arguments, so a fragment the system restores shows it again.
        dialog.setArguments(args);
        dialog.setCancelable(cancelable);
        dialog.cancelListener = cancelListener;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(dialog, "loading").commitAllowingStateLoss();
        // Returned at once; its view is built later, when the transaction runs, so setMessage
        // before then updates only the arguments.
        return dialog;
    }

    private static JalrorixNiceDialog show(Activity activity, ViewConvertListener listener) {
        JalrorixNiceDialog dialog = JalrorixNiceDialog.init()
                .setLayoutId(R.layout.lib_dialog)
                .setConvertListener(listener);
        dialog.setOutCancel(false);
        // The width applies to all three dialogs that pass through here.
        dialog.setWidth(320);
        dialog.show(((FragmentActivity) activity).getSupportFragmentManager());
        return dialog;
    }

    private static void bindTexts(ViewHolder holder, String title, String msg) {
        TextView titleView = holder.getView(R.id.lib_dialog_title);
        titleView.setText(title);
        TextView messageView = holder.getView(R.id.lib_dialog_message);
        messageView.setText(msg);
    }

    private static void addButtons(ViewHolder holder, final BaseNiceDialog dialog, List<Action> actions, int orientation) {
        LinearLayout buttons = holder.getView(R.id.lib_dialog_buttons);
        buttons.setOrientation(orientation);
        for (final Action action : actions) {
            Button button = new Button(buttons.getContext());
            button.setText(action.action);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismissAllowingStateLoss();
                    if (action.listener != null) {
                        action.listener.onClick(v);
                    }
                }
            });
            // Horizontal buttons share the width equally; vertical ones each fill it.
            if (orientation == LinearLayout.HORIZONTAL) {
                buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            } else {
                buttons.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * A spinner with a message.
     */
    public static class LoadingDialog extends DialogFragment {
        private DialogInterface.OnCancelListener cancelListener;
        private TextView messageView;

        /**
         * Shows another message in the open dialog.
         */
        public void setMessage(String msg) {
            // The arguments are updated too, so a view built later or rebuilt shows the newest
            // message; messageView is null until onCreateView.
            getArguments().putString("message", msg);
            if (messageView != null) {
                messageView.setText(msg);
            }
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No title bar, only the spinner and text.
            setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            LinearLayout layout = new LinearLayout(inflater.getContext());
            layout.setGravity(Gravity.CENTER_VERTICAL);
            // 16 dp in pixels: at density 2.0 it is 32 px.
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(new ProgressBar(inflater.getContext()));
            TextView text = new TextView(inflater.getContext());
            text.setPadding(padding, 0, 0, 0);
            text.setText(getArguments().getString("message"));
            layout.addView(text);
            messageView = text;
            return layout;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Runs when the user cancels a cancelable dialog, not when hideProgress dismisses it.
            if (cancelListener != null) {
                cancelListener.onCancel(dialog);
            }
        }
    }
}

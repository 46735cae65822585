/*
 * Shows the members of the class named by the "schedule" intent extra as a five-column grid, lets
 * the user pick one who is not yet logged in, and after a confirm dialog posts a student login. On
 * success it stores the session and opens LessonStartActivity. onCreate wires the views and starts
 * the member request, which runs on the IO scheduler and is observed on the main thread;
 * bindClassInfo then fills users and installs the adapter. Login-state events update users and
 * trigger payload rebinds. The click handlers share selectedPosition, holders and loggingIn, and
 * onDestroy disposes both requests.
 */
package com.valletix.appstudent.ui.student;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valletix.appstudent.R;
import com.valletix.appstudent.cache.VsCacheEntity;
import com.valletix.appstudent.device.ControlClient;
import com.valletix.appstudent.holder.UserLoginBean;
import com.valletix.appstudent.model.User;
import com.valletix.appstudent.util.ApiUrls;
import com.valletix.appstudent.util.DeviceInfoHelper;
import com.valletix.appstudent.view.LessonItemDecoration;
import com.valletix.wangxiao_base.LabelView;
import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.RxTimerUtil;
import com.jalrorix.util.MD5Util;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SimpleLoginActivity extends AbsFunctionActivity {
    /**
     * Null until the member response is parsed. The same list is then read by the adapter, the
     * event handler and the click handlers, and is passed on to the next screen.
     */
    private RecyclerView userList;
    private List<User> users;
    private TextView classNameView;
    private UserAdapter adapter;
    /**
     * Held only so onDestroy can dispose the request if it is still pending.
     */
    private Disposable loginDisposable;
    private Disposable memberDisposable;
    /**
     * True from the confirm click until the login response or error arrives. While true, taps on
     * items are ignored.
     */
    private boolean loggingIn;
    /**
     * Adapter position of the highlighted item; -1 means nothing is selected.
     */
    private int selectedPosition = -1;
    private VsCacheEntity schedule;
    private long scheduleId;
    /**
     * Cached view holders indexed by adapter position, so a click can restyle items directly
     * without a rebind. The array is sized once, to the item count at the first bind.
     */
    private UserViewHolder[] holders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_login);
        initViews();
        loadMembers();
        // The progress dialog is shown after the request is already subscribed. It is hidden by
        // the 3000 ms timer below, not by the request's completion.
        showProgress("正在同步学员信息...");
        new RxTimerUtil().timer(3000, new RxTimerUtil.IRxNext() {
            @Override
            public void onTick(Long number) {

            }

            @Override
            public void onFinish() {
                hideProgress();
            }
        });
    }

    private void loadMembers() {
        // The intent must carry a "schedule" parcelable. Without it the next line throws a
        // NullPointerException.
        schedule = getIntent().getParcelableExtra("schedule");
        long vsClassId = schedule.vs_class_id;
        scheduleId = schedule.schedule_id;
        // With a class id of -1 no request is made, so users and adapter stay null. The grid then
        // stays empty and login events are dropped.
        if (vsClassId == -1) {
            return;
        }
        String classUrl = ApiUrls.getBaseUrl() + "/class_member?vs_class_id=" + vsClassId;
        memberDisposable = ApiHandler.getBaseApi()
                .commonJsonGet(classUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(@NonNull JsonObject result) throws Exception {
                        // Only a retcode of "SUCC" is treated as success. Any other value shows
                        // the server's description text as a toast.
                        String retCode = result.get("retcode").getAsString();
                        if (TextUtils.equals(retCode, "SUCC")) {
                            bindClassInfo(result);
                        } else {
                            String msg = result.get("description").getAsString();
                            Utils.toast(SimpleLoginActivity.this, msg);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable e) throws Exception {
                        LoggerUtil.e("登录页获取学员信息失败：" + e.toString());
                        // These three exception types are reported as a network problem; every
                        // other error gets the generic fetch-failure message.
                        if (e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            Utils.toast(SimpleLoginActivity.this, "网络连接异常");
                        } else {
                            Utils.toast(SimpleLoginActivity.this, "获取学员信息失败");
                        }
                    }
                });

    }

    private void bindClassInfo(JsonObject result) {
        // Expects a data object holding vs_class_id, vs_class_name and a list array of members.
        // For example, name "A" with id 12 is shown as "A（班级ID：12）".
        JsonObject data = result.get("data").getAsJsonObject();
        int vsClassId = data.get("vs_class_id").getAsInt();
        String vsClassName = data.get("vs_class_name").getAsString();
        classNameView.setText(Utils.format("%s（班级ID：%d）", vsClassName, vsClassId));
        JsonArray jsonArray = data.get("list").getAsJsonArray();
        // The TypeToken keeps the generic element type, so Gson builds User objects rather than
        // maps.
        users = new Gson().fromJson(jsonArray, new TypeToken<List<User>>() {
        }.getType());
        // The adapter is created only after users is assigned, so getItemCount sees the full list
        // on the first layout.
        adapter = new UserAdapter();
        this.userList.setAdapter(adapter);
        this.userList.setLayoutManager(new GridLayoutManager(this, 5));
        // Spacing of 5 dp across 5 columns, matching the GridLayoutManager span count above.
        this.userList.addItemDecoration(new LessonItemDecoration(Utils.dp2px(this, 5), 5, true));
    }

    private void initViews() {
        classNameView = findViewById(R.id.tvClass);
        userList = findViewById(R.id.userList);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Delivered on the main thread, so it touches users and the adapter on the same thread as the
     * click handlers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(UserLoginBean loginBean) {
        // Events that arrive before the member list is bound are dropped.
        if (users == null || adapter == null) {
            return;
        }
        boolean logined = loginBean.isLogin();
        String userId = loginBean.getUserId();
        // Linear search by user_id that stops at the first match. The User is passed as the
        // payload, so bindPayload updates only the lock, mask and label.
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            if (TextUtils.equals(userId, user.user_id)) {
                user.isLogin = logined;
                adapter.notifyItemChanged(i, user);
                return;
            }
        }
    }

    /**
     * Sends type, user_id, dev_id, time and sign as form fields. Success persists the session,
     * syncs cookies and navigates away.
     */
    private void login(User user) {
        final String loginUrl = ApiUrls.getBaseUrl() + "login";
        // Not cancelable. It is dismissed in both the success and error consumers.
        final DialogUtil.LoadingDialog loadingDialog = DialogUtil.showLoadingDialog(this, "登录中…", false, null);
        Map<String, String> params = new HashMap<>();
        params.put("type", "学生");
        params.put("user_id", user.user_id);
        String dev_id = DeviceInfoHelper.getInstance().deviceId;
        params.put("dev_id", dev_id);
        // Seconds since the epoch. If time is 1000, the signed string is the device id followed by
        // "1001".
        long time = System.currentTimeMillis() / 1000;
        params.put("time", String.valueOf(time));
        // signature: MD5 of the device id followed by time + 1
        String sign = MD5Util.md5(dev_id + (time + 1));
        params.put("sign", sign);

        loginDisposable = ApiHandler.getBaseApi()
                .commonFieldPost(loginUrl, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(@NonNull JsonObject result) throws Exception {
                        // Allowing state loss keeps the dismiss from throwing if the activity's
                        // state has already been saved.
                        loadingDialog.dismissAllowingStateLoss();
                        String retCode = result.get("retcode").getAsString();
                        if (TextUtils.equals(retCode, "SUCC")) {
                            Utils.toast(SimpleLoginActivity.this, "登录成功");
                            JsonObject data = result.get("data").getAsJsonObject();
                            User loginUser = new Gson().fromJson(data, User.class);
                            // The session id and numeric user id are stored before the cookie sync
                            // and navigation, so the next screen can read them.
                            PreferenceUtil.setSessionId(SimpleLoginActivity.this, loginUser.sessionid);
                            PreferenceUtil.setLongLoginUserId(SimpleLoginActivity.this, Long.valueOf(loginUser.user_id));
                            NetworkUtil.syncCookie(SimpleLoginActivity.this, loginUrl);
                            openLessonStart(loginUser);
                        } else {
                            String msg = result.get("description").getAsString();
                            Utils.toast(SimpleLoginActivity.this, msg);
                        }
                        // Cleared after either branch, so a failed login lets the user pick again.
                        loggingIn = false;
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(@NonNull Throwable e) throws Exception {
                        loggingIn = false;
                        LoggerUtil.e(e.toString());
                        loadingDialog.dismissAllowingStateLoss();
                        if (e instanceof ConnectException || e instanceof SocketTimeoutException || e instanceof UnknownHostException) {
                            Utils.toast(SimpleLoginActivity.this, "网络连接异常");
                        } else {
                            Utils.toast(SimpleLoginActivity.this, "登录失败");
                        }
                    }
                });
    }

    private void openLessonStart(User user) {
        // The control client is told about the login before the next screen starts.
        ControlClient.getInstance().startLogin(user.user_id);

        Intent intent = new Intent(this, LessonStartActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("schedule", schedule);
        // The cast relies on the runtime list being Serializable, as the ArrayList Gson builds for
        // a List type is.
        intent.putExtra("user_list", (Serializable) users);
        startActivity(intent);
        // Finishing removes this screen, so Back from the lesson does not return to the picker.
        finish();
    }

    /**
     * Full binds go through bindHolder and payload binds through bindPayload. Both read the outer
     * users, selectedPosition and holders.
     */
    class UserAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return newHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindHolder((UserViewHolder) holder, position);
        }

        /**
         * This overload receives the payloads from notifyItemChanged(i, user) in onLoginEvent.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
            bindPayload((UserViewHolder) holder, position, payloads);
        }

        @Override
        public int getItemCount() {
            return users == null ? 0 : users.size();
        }

        @NonNull
        public UserViewHolder newHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.layout_user_item, parent, false);
            return new UserViewHolder(view);
        }

        /**
         * Applies the full style. The selected look takes priority over the login state, and the
         * avatar and name are set in every case.
         */
        public void bindHolder(@NonNull final UserViewHolder holder, final int position) {
            if (holders == null) {
                holders = new UserViewHolder[getItemCount()];
            }
            // Records the holder for this position so the click handler can restyle it later
            // without notifying the adapter.
            holders[position] = holder;
            final User user = users.get(position);
            if (selectedPosition == position) {
                holder.background.setImageResource(R.drawable.stu_login_bg);
                holder.nameLabel.setStrokeColor(0xffd5a000);
                holder.loginLabel.setStrokeColor(0xffd5a000);
                holder.loginLabel.setText("已选中");
                holder.mask.setVisibility(View.GONE);
                holder.lockIcon.setImageResource(R.drawable.stu_login_select);
            } else {
                holder.background.setImageResource(R.drawable.stu_not_login_bg);
                holder.nameLabel.setStrokeColor(0xff0085ff);
                holder.loginLabel.setStrokeColor(0xff0085ff);
                if (user.isLogin) {
                    holder.mask.setVisibility(View.VISIBLE);
                    holder.lockIcon.setImageResource(R.drawable.stu_login_lock);
                    holder.loginLabel.setText("已登录");
                    holder.mask.setVisibility(View.VISIBLE);
                } else {
                    holder.mask.setVisibility(View.GONE);
                    holder.lockIcon.setImageResource(R.drawable.stu_login_unlock);
                    holder.loginLabel.setText("未登录");
                    holder.mask.setVisibility(View.GONE);
                }
            }
            // Uses default_icon both while loading and when head_img cannot be loaded.
            GlideUtil.loadImage(holder.avatar.getContext(), user.head_img, R.drawable.default_icon, R.drawable.default_icon, false, 1, holder.avatar);
            holder.nameLabel.setText(user.name);
        }

        /**
         * Applies only the login-related views from the first payload and leaves the background
         * and stroke colours unchanged. An empty payload list falls back to the base adapter,
         * which performs a full bind through bindHolder.
         */
        public void bindPayload(@NonNull UserViewHolder viewHolder, int position, @NonNull List payloads) {
            if (!payloads.isEmpty()) {
                User user = (User) payloads.get(0);
                if (user.isLogin) {
                    viewHolder.mask.setVisibility(View.VISIBLE);
                    viewHolder.lockIcon.setImageResource(R.drawable.stu_login_lock);
                    viewHolder.loginLabel.setText("已登录");
                    viewHolder.mask.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.mask.setVisibility(View.GONE);
                    viewHolder.lockIcon.setImageResource(R.drawable.stu_login_unlock);
                    viewHolder.loginLabel.setText("未登录");
                    viewHolder.mask.setVisibility(View.GONE);
                }
            } else {
                // RecyclerView.Adapter's default three-argument bind calls the two-argument
                // onBindViewHolder.
                super.onBindViewHolder(viewHolder, position, payloads);
            }
        }
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        ImageView background;
        ImageView avatar;
        LabelView nameLabel;
        LabelView loginLabel;
        ImageView lockIcon;
        View mask;

        UserViewHolder(View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.ivUserBg);
            avatar = itemView.findViewById(R.id.header);
            lockIcon = itemView.findViewById(R.id.ivLock);
            nameLabel = itemView.findViewById(R.id.tvName);
            loginLabel = itemView.findViewById(R.id.tvLogin);
            mask = itemView.findViewById(R.id.mask);
            // Only the background image reacts to taps. It drives selection and opens the confirm
            // dialog.
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    // Taps are ignored while a login is pending, and users already logged in
                    // cannot be selected.
                    if (loggingIn) {
                        return;
                    }
                    User user = users.get(getAdapterPosition());
                    if (user.isLogin) {
                        return;
                    }
                    // The previous selection is restyled only when its cached holder still shows
                    // that position. A recycled holder may be bound to another item by now.
                    if (selectedPosition != -1 && selectedPosition != position && holders != null && holders[selectedPosition] != null
                            && holders[selectedPosition].getAdapterPosition() == selectedPosition) {
                        holders[selectedPosition].background.setImageResource(R.drawable.stu_not_login_bg);
                        holders[selectedPosition].nameLabel.setStrokeColor(0xff0085ff);
                        holders[selectedPosition].loginLabel.setStrokeColor(0xff0085ff);
                        holders[selectedPosition].lockIcon.setImageResource(R.drawable.stu_login_unlock);
                        holders[selectedPosition].loginLabel.setText("未登录");
                    }
                    // The tapped item gets the selected look only if its cached holder still
                    // matches its position.
                    if (holders != null && holders[position] != null && holders[position].getAdapterPosition() == position) {
                        holders[position].background.setImageResource(R.drawable.stu_login_bg);
                        holders[position].nameLabel.setStrokeColor(0xffd5a000);
                        holders[position].loginLabel.setStrokeColor(0xffd5a000);
                        holders[position].loginLabel.setText("已选中");
                        holders[position].lockIcon.setImageResource(R.drawable.stu_login_select);
                    }
                    // Updated even when no cached holder matched, so later full binds draw the
                    // selection from this value.
                    selectedPosition = position;
                    DialogUtil.Action cancelAction = new DialogUtil.Action();
                    cancelAction.action = "取消";
                    // Cancel does nothing, so the tapped item stays highlighted as the selection.
                    cancelAction.listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    };
                    DialogUtil.Action okAction = new DialogUtil.Action();
                    okAction.action = "确认";
                    okAction.listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Re-reads the user at confirm time, since a login event may have
                            // locked this user after the tap.
                            User currentUser = users.get(getAdapterPosition());
                            if (currentUser.isLogin) {
                                toast("该用户已被锁定");
                                return;
                            }
                            login(currentUser);
                            // Set after login() returns. The response is observed on the main
                            // thread, so it cannot clear the flag before this line runs.
                            loggingIn = true;
                        }
                    };
                    showImageDialog(SimpleLoginActivity.this, "温馨提示", "是否确认登录？", null, null, cancelAction, okAction, null);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing both pending requests stops their consumers from running against a destroyed
        // activity.
        if (loginDisposable != null) {
            loginDisposable.dispose();
        }
        if (memberDisposable != null) {
            memberDisposable.dispose();
        }
    }

}

/*
 * Drives a four-step assistant flow on one screen: step 0 keeps a list of classes added by
 * scanning QR codes, step 1 sends their ids to devices found on the network, step 2 lets the user
 * start preparation once devices have reported, and step 3 watches preparation until the devices
 * are done. The step field is the shared state: applyStepLayout picks the visible views and
 * buttons, updateStep starts or stops ControlClient work, and the device adapter's linker picks a
 * tile style from it. Device traffic arrives through onMessage, which hands every non-lock message
 * to the DeviceManager, whose listener callbacks refresh the device tiles and buttons. EventBus
 * events add or delete classes, light a device and raise download or storage alerts, while server
 * calls go through ApiHandler and deliver results on the main thread. A lock message finishes the
 * activity unless it arrives within the first ten seconds.
 */
package com.valletix.appstudent.ui.assist;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.Group;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.valletix.appstudent.R;
import com.valletix.appstudent.device.ControlClient;
import com.valletix.appstudent.device.DeviceInfo;
import com.valletix.appstudent.device.DeviceManager;
import com.valletix.appstudent.holder.AddClassEvent;
import com.valletix.appstudent.holder.AddressHolder;
import com.valletix.appstudent.holder.ClassBeanHolder;
import com.valletix.appstudent.holder.DownloadErrorEvent;
import com.valletix.appstudent.holder.DownloadStartedEvent;
import com.valletix.appstudent.holder.QrUrlHolder;
import com.valletix.appstudent.holder.RouteHolder;
import com.valletix.appstudent.holder.SelectionHolder;
import com.valletix.appstudent.holder.StorageFullEvent;
import com.valletix.appstudent.model.KeyNamePair;
import com.valletix.appstudent.model.VsClassInfo;
import com.valletix.appstudent.util.ApiUrls;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.TimeUtil;
import com.jalrorix.util.FileUtil;
import com.jalrorix.util.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.drakeet.multitype.Items;
import me.drakeet.multitype.Linker;
import me.drakeet.multitype.MultiTypeAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered three ways at once: as the click listener for the bottom buttons, as the
 * DeviceManager listener for device events, and as the ControlClient message handler, so it must
 * outlive all three registrations until onDestroy undoes them.
 */
public class AssistDeviceFragment extends Fragment implements View.OnClickListener, DeviceManager.Listener,
        ControlClient.MessageHandler {
    private ImageView progressImage;
    private RecyclerView classList;
    private Button nextButton;
    private Button exitButton;
    private Group scanGroup;
    private RecyclerView scanList;
    private TextView deviceCountText;
    private Group prepareGroup;
    private TextView errorTip;
    private TextView warnTip;
    private TextView normalTip;
    private RecyclerView prepareList;
    private TextView backTip;
    private View tipView;
    /**
     * Index 0 always holds an empty VsClassInfo that the adapter shows as the add tile; real
     * classes start at index 1, which is why size() > 1 means at least one class.
     */
    private Items classItems;
    /**
     * Shared by scanList and prepareList through one adapter, so steps 1 to 3 show the same
     * DeviceInfo objects in different styles.
     */
    private Items scanItems;
    private MultiTypeAdapter classAdapter;
    private MultiTypeAdapter scanAdapter;

    /**
     * Set in onAttach and cleared in onDetach; async callbacks check it for null before using it.
     */
    private AssistMainActivity activity;
    /**
     * Ranges 0 to 3; onClick moves it forward and resetScan sets it back to 0, and each change is
     * followed by updateStep.
     */
    private int step;
    private DeviceManager scanner;
    /**
     * Each request Disposable is kept so onDestroy can dispose it; only the latest one of each
     * kind is held.
     */
    private Disposable classRequest;
    private Disposable scheduleRequest;
    private Disposable reportRequest;
    private Disposable timeoutRequest;
    private Disposable saveRequest;
    /**
     * Values: 0 while devices are still preparing (button disabled), 1 when none remain available
     * (button finishes), 2 when some device reported an error (button opens the retry dialog).
     */
    private int prepareState;//准备按钮的状态
    private JalrorixNiceDialog errorDialog;
    /**
     * Guards keep a second download or storage alert from stacking on an open one; each is cleared
     * by the dialog's own button.
     */
    private boolean downloadErrorShown;
    private boolean spaceErrorShown;
    /**
     * Null when the cached routes file could not be read; onDownloadError then only toasts.
     */
    private List<KeyNamePair> routes;
    //启动后10秒内为宽限期,期间收到lock消息不退出登录
    private volatile boolean inGrace;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set here, before onCreate runs, so loadCachedRoutes in onCreate can already use it as
        // its Context.
        activity = (AssistMainActivity) getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        ControlClient.getInstance().setMessageHandler(this);
        // The lock channel is started before the grace timer; a lock message that arrives before
        // startTimeout still sees inGrace as false and would finish the activity.
        ControlClient.getInstance().startLock();
        scanner = new DeviceManager();
        scanner.setListener(this);
        // Opens the ten-second window in which lock messages are ignored.
        startTimeout();
        routes = loadCachedRoutes();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assist_device, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setupViews();
        // Each new view starts at step 0, so the class list is shown first.
        step = 0;
        updateStep();
    }

    private void bindViews(View root) {
        progressImage = root.findViewById(R.id.assist_device_progress);
        classList = root.findViewById(R.id.assist_device_class_list);
        scanGroup = root.findViewById(R.id.assist_group_device_scan);
        deviceCountText = root.findViewById(R.id.assist_device_num);
        scanList = root.findViewById(R.id.assist_scan_device_list);
        prepareGroup = root.findViewById(R.id.assist_group_device_prepare);
        errorTip = root.findViewById(R.id.assist_device_error_tip);
        warnTip = root.findViewById(R.id.assist_device_warn_tip);
        tipView = root.findViewById(R.id.assist_view_device_tip);
        normalTip = root.findViewById(R.id.assist_device_normal_tip);
        prepareList = root.findViewById(R.id.assist_prepare_device_list);
        backTip = root.findViewById(R.id.assist_device_left_tip);
        nextButton = root.findViewById(R.id.assist_device_right_tip1);
        exitButton = root.findViewById(R.id.assist_device_right_tip2);
    }

    //初始化列表和点击事件
    private void setupViews() {
        //班级列表设置
        classList.setLayoutManager(new GridLayoutManager(activity, 2));
        classAdapter = new MultiTypeAdapter();
        // The linker maps position 0 to the first binder (the add tile) and every later position
        // to the second binder (a class card).
        classAdapter.register(VsClassInfo.class)
                .to(new AssistClassAddBinder(), new ClassInfoBinder())
                .withLinker(new Linker<VsClassInfo>() {
                    @Override
                    public int index(int position, @NonNull VsClassInfo classInfo) {
                        return position > 0 ? 1 : 0;
                    }
                });
        classItems = new Items();
        // The cache was written by saveClasses, which serializes the whole list including the
        // placeholder, so a cached list already starts with it; only when there is no cache is a
        // fresh placeholder added.
        List<VsClassInfo> cachedClasses = loadCachedClasses();
        if (cachedClasses != null) {
            classItems.addAll(cachedClasses);
        } else {
            classItems.add(new VsClassInfo());
        }
        classAdapter.setItems(classItems);
        classList.setAdapter(classAdapter);
        //打开界面时刷新班级状态
        if (classItems.size() > 1) {
            refreshSchedule();
        }
        //设备列表设置
        scanList.setLayoutManager(new GridLayoutManager(activity, 5));
        prepareList.setLayoutManager(new GridLayoutManager(activity, 5));
        ((SimpleItemAnimator) prepareList.getItemAnimator()).setSupportsChangeAnimations(false);//此处禁用局部更新动画
        scanAdapter = new MultiTypeAdapter();
        scanAdapter.register(DeviceInfo.class)
                .to(new DeviceScanBinder(), new DeviceReadyBinder(), new DevicePreparingBinder())
                .withLinker(new Linker<DeviceInfo>() {
                    @Override
                    public int index(int position, @NonNull DeviceInfo deviceInfo) {
                        //按当前步骤选择设备的显示样式
                        return step - 1;
                    }
                });
        scanItems = new Items();
        scanAdapter.setItems(scanItems);
        scanList.setAdapter(scanAdapter);
        prepareList.setAdapter(scanAdapter);
        backTip.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
    }

    /**
     * Asks the server for the latest schedules of the listed classes and replaces the list with
     * the answer. For ids 12 and 30 the query is vs_class_ids=Uri.encode of the JSON text
     * ["12","30"]. A non-SUCC retcode shows the server's description; any failure shows a network
     * toast.
     */
    private void refreshSchedule() {
        String url = ApiUrls.getBaseUrl() + "latest_schedule_refresh";
        Gson gson = new Gson();
        List<String> ids = getClassIds();
        JsonArray array = gson.toJsonTree(ids, new TypeToken<List<String>>() {
        }.getType()).getAsJsonArray();
        url += "?vs_class_ids=" + Uri.encode(array.toString());
        scheduleRequest = ApiHandler.getBaseApi().commonJsonGet(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        String result = jsonObject.get("retcode").getAsString();
                        if (TextUtils.equals(result, "SUCC")) {
                            JsonObject data = jsonObject.get("data").getAsJsonObject();
                            List<VsClassInfo> classes = new Gson().fromJson(data.get("list"), new TypeToken<List<VsClassInfo>>() {
                            }.getType());
                            updateClasses(classes);
                            LoggerUtil.e("刷新成功");
                        } else {
                            if (activity != null) {
                                Utils.toast(activity, jsonObject.get("description").getAsString());
                            }
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (activity != null) {
                            Utils.toast(activity, "网络连接异常");
                        }
                    }
                });
    }

    /**
     * Rebuilds the list from scratch with a fresh placeholder at index 0 so the add tile stays
     * first. The button is only refreshed at step 0, because at other steps nextButton serves
     * another purpose.
     */
    private void updateClasses(List<VsClassInfo> classes) {
        classItems.clear();
        classItems.add(new VsClassInfo());
        classItems.addAll(classes);
        classAdapter.notifyDataSetChanged();
        if (step == 0) {
            updateClassButton();
        }
    }

    /**
     * Returns null when the file cannot be read, which makes setupViews fall back to a list
     * holding only the placeholder.
     */
    private List<VsClassInfo> loadCachedClasses() {
        try {
            String json = FileUtil.FileToString(FileUtil.getCachedFile(getContext(), "classes"), "utf-8");
            return new Gson().fromJson(json, new TypeToken<List<VsClassInfo>>() {
            }.getType());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void saveClasses() {
        // Serializes a copy of classItems, placeholder included, on an io thread, so the main thread
        // can change the list meanwhile. Write failures are ignored, and the old cache stays until
        // the next save.
        final Items copy = new Items(classItems);
        saveRequest = Observable.create(new ObservableOnSubscribe<Items>() {
            @Override
            public void subscribe(ObservableEmitter<Items> e) throws Exception {
                e.onNext(copy);
            }
        })
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<Items>() {
                    @Override
                    public void accept(Items items) throws Exception {
                        File file = FileUtil.getCachedFile(getContext(), "classes");
                        FileUtil.StringToFile(new Gson().toJson(items), file, "utf-8");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * Skips index 0, the placeholder. For items [placeholder, id 12, id 30] it returns ["12",
     * "30"], in list order.
     */
    private List<String> getClassIds() {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < classItems.size(); i++) {
            if (i != 0) {
                VsClassInfo info = (VsClassInfo) classItems.get(i);
                result.add(String.valueOf(info.vs_class_id));
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // The one listener serves three views; the right button's meaning depends on step.
        int id = v.getId();
        switch (id) {
            case R.id.assist_device_left_tip:
                resetScan();
                break;
            case R.id.assist_device_right_tip1:
                // Steps 0 and 1 just move on; the enabled state set by updateClassButton and
                // updateScanButton is what keeps an empty list from advancing.
                if (step == 0) {
                    step++;
                    updateStep();
                } else if (step == 1) {
                    step++;
                    updateStep();
                } else if (step == 2) {
                    //检测设备是否都准备好了,未准备好时提示用户是否继续操作
                    advanceStep();
                } else if (step == 3) {
                    onPrimaryAction();
                }
                break;
            case R.id.assist_device_right_tip2:
                // Only visible in step 1, where it is disabled, and in step 3 once preparation is
                // complete.
                ControlClient.getInstance().sendClose();
                break;
            default:
                break;
        }
    }

    /**
     * A device counts as ready when its cacheState is 1 or it has reported; one device failing
     * both tests opens the confirm dialog instead. Both routes end the same way: step 3, then
     * reportDevices, so the server gets the full device list either way.
     */
    private void advanceStep() {
        boolean ready = true;
        List<DeviceInfo> devices = scanner.getDevices();
        for (DeviceInfo device : devices) {
            if (device.cacheState != 1 && !device.reported) {
                ready = false;
            }
        }
        if (!ready) {
            showPrepareDialog();
        } else {
            step++;
            updateStep();
            reportDevices();
        }
    }

    private void showPrepareDialog() {
        DialogUtil.Action negativeAction = new DialogUtil.Action();
        negativeAction.action = "取消";
        negativeAction.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };
        DialogUtil.Action positiveAction = new DialogUtil.Action();
        positiveAction.action = "确认";
        positiveAction.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step++;
                updateStep();
                reportDevices();
            }
        };
        String msg = getString(R.string.assist_prepare_tip);
        DialogUtil.showImageDialog(activity, null, "温馨提示", msg, null, null, negativeAction, positiveAction, null);
    }

    /**
     * prepareState 0 does nothing here because the button is disabled in that state.
     */
    private void onPrimaryAction() {
        if (prepareState == 1) {
            resetScan();
        } else if (prepareState == 2) {
            showRetryDialog();
        }
    }

    private void showRetryDialog() {
        DialogUtil.Action negativeAction = new DialogUtil.Action();
        negativeAction.action = "重新准备";
        negativeAction.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetScan();
            }
        };
        DialogUtil.Action positiveAction = new DialogUtil.Action();
        positiveAction.action = "继续准备";
        positiveAction.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };
        String msg = "您的课程准备还未完成";
        DialogUtil.showImageDialog(activity, null, "温馨提示", msg, null, null, negativeAction, positiveAction, null);
    }

    /**
     * Returns to step 0 from any step. The reported devices are read and told to stop before
     * scanner.clear() runs, then monitoring stops; updateStep at step 0 also stops the schedule
     * assignment and empties the tiles.
     */
    private void resetScan() {
        ControlClient.getInstance().stopSchedule(scanner.getReportedDevices());
        scanner.stopMonitoring();
        scanner.clear();
        step = 0;
        updateStep();
    }

    /**
     * Called after every change of step: applyStepLayout sets the views first, then the switch
     * starts or stops the network work for the new step.
     */
    private void updateStep() {
        applyStepLayout();
        int count;
        switch (step) {
            case 0:
                ControlClient.getInstance().stopAssignSchedule();
                // Emptying the tiles keeps step 0 free of devices, since the linker has no style
                // for step 0.
                scanItems.clear();
                count = scanItems.size();
                deviceCountText.setText(Utils.format("共发现%d台设备", count));
                scanAdapter.notifyDataSetChanged();
                break;
            case 1:
                // Class selection marks are reset each time scanning starts, and the current class
                // ids are sent to devices on the network.
                clearSelections();
                List<String> ids = getClassIds();
                sendClassIds(ids);
                break;
            case 2:
                break;
            case 3:
                // The tiles change from the ready to the preparing style (the linker follows step).
                scanAdapter.notifyDataSetChanged();
                // Preparation is now watched; schedule assignment stops and the devices that
                // reported are asked to report schedule progress.
                scanner.startMonitoring();
                ControlClient.getInstance().stopAssignSchedule();
                ControlClient.getInstance().startScheduleReport(scanner.getReportedDevices());
                break;
        }
    }

    private void hideAllViews() {
        classList.setVisibility(View.GONE);
        scanGroup.setVisibility(View.GONE);
        prepareGroup.setVisibility(View.GONE);
        backTip.setVisibility(View.GONE);
        exitButton.setVisibility(View.GONE);
    }

    /**
     * Hides every optional view first, so each case only turns on what its step needs; step 3
     * shows no back tip, and its exit button appears only once updateCompleteButton finds
     * preparation complete.
     */
    private void applyStepLayout() {
        hideAllViews();
        switch (step) {
            case 0:
                progressImage.setImageResource(R.drawable.assist_device_progress1);
                nextButton.setText(getString(R.string.assist_next));
                updateClassButton();
                classList.setVisibility(View.VISIBLE);
                break;
            case 1:
                progressImage.setImageResource(R.drawable.assist_device_progress2);
                backTip.setVisibility(View.VISIBLE);
                backTip.setText(getString(R.string.assist_back));
                nextButton.setText(getString(R.string.assist_next));
                updateScanButton();
                exitButton.setVisibility(View.VISIBLE);
                exitButton.setText(getString(R.string.assist_scanning));
                exitButton.setEnabled(false);
                scanGroup.setVisibility(View.VISIBLE);
                break;
            case 2:
                progressImage.setImageResource(R.drawable.assist_device_progress3);
                backTip.setVisibility(View.VISIBLE);
                backTip.setText(getString(R.string.assist_back));
                nextButton.setText(getString(R.string.assist_prepare));
                updateDeviceButton();
                errorTip.setText(getString(R.string.assist_prepare_tip1));
                warnTip.setText(getString(R.string.assist_prepare_tip2));
                normalTip.setText(getString(R.string.assist_prepare_tip3));
                prepareGroup.setVisibility(View.VISIBLE);
                tipView.setBackgroundResource(R.drawable.assist_oval_yellow);
                break;
            case 3:
                progressImage.setImageResource(R.drawable.assist_device_progress3);
                updateCompleteButton();
                errorTip.setText(getString(R.string.assist_prepare_tip4));
                warnTip.setText(getString(R.string.assist_prepare_tip5));
                normalTip.setText(getString(R.string.assist_prepare_tip6));
                prepareGroup.setVisibility(View.VISIBLE);
                tipView.setBackgroundResource(R.drawable.assist_oval_blue);
                break;
        }
    }

    private void clearSelections() {
        // Starts at 1 to skip the placeholder, which carries no selection.
        for (int i = 1; i < classItems.size(); i++) {
            VsClassInfo info = (VsClassInfo) classItems.get(i);
            info.select = false;
            classAdapter.notifyDataSetChanged();
        }
    }

    //扫码添加班级
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startScan(AddClassEvent event) {
        activity.startScanner();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestClass(QrUrlHolder holder) {
        String url = holder.getQrUrl();
        classRequest = ApiHandler.getBaseApi().commonJsonGet(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        String result = jsonObject.get("retcode").getAsString();
                        if (TextUtils.equals(result, "SUCC")) {
                            JsonObject data = jsonObject.get("data").getAsJsonObject();
                            List<VsClassInfo> classes = new Gson().fromJson(data.get("list"), new TypeToken<List<VsClassInfo>>() {
                            }.getType());
                            addScheduledClasses(classes);
                        } else {
                            if (activity != null) {
                                Utils.toast(activity, jsonObject.get("description").getAsString());
                            }
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoggerUtil.e(throwable.toString());
                        if (throwable instanceof ConnectException
                                || throwable instanceof SocketTimeoutException
                                || throwable instanceof UnknownHostException) {
                            if (activity != null) {
                                Utils.toast(activity, "网络连接异常");
                            }
                        }
                    }
                });
    }

    /**
     * Appends classes not already in the list, going by VsClassInfo.equals; duplicates are
     * skipped, and one toast is shown however many of them there were. The list is then redrawn,
     * the next button rechecked and the cache rewritten.
     */
    private void addScheduledClasses(List<VsClassInfo> classes) {
        boolean exists = false;
        for (VsClassInfo bean : classes) {
            if (classItems.contains(bean)) {
                exists = true;
            } else {
                classItems.add(bean);
            }
        }
        if (exists) {
            Utils.toast(activity, "班级已添加");
        }
        classAdapter.notifyDataSetChanged();
        updateClassButton();
        //缓存班级信息
        saveClasses();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteClass(ClassBeanHolder holder) {
        VsClassInfo classInfo = holder.getClassBean();
        confirmDeleteClass(classInfo);
    }

    private void confirmDeleteClass(final VsClassInfo classInfo) {
        DialogUtil.Action negativeAction = new DialogUtil.Action();
        negativeAction.action = "取消";
        negativeAction.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        };
        DialogUtil.Action positiveAction = new DialogUtil.Action();
        positiveAction.action = "确认";
        positiveAction.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeClass(classInfo);
            }
        };
        String msg;
        // Picks the warning text by lead time: if the schedule start is more than 3*24*3600*1000 =
        // 259,200,000 ms (three days) after getDawnTimeMillis, the first tip is used. A class
        // starting four days later gets the first tip; one starting tomorrow gets the second. The
        // product fits in an int, so no overflow occurs.
        long start = TimeUtil.getTimeMillis(classInfo.schedule_start);
        long dawn = TimeUtil.getDawnTimeMillis();
        if (start - dawn > 3 * 24 * 3600 * 1000) {
            msg = getString(R.string.assist_class_delete_tip);
        } else {
            msg = getString(R.string.assist_class_delete_tip2);
        }
        DialogUtil.showImageDialog(activity, null, "温馨提示", msg, null, null, negativeAction, positiveAction, null);
    }

    private void removeClass(VsClassInfo classInfo) {
        // Removes by equals, then redraws, rechecks the button (which greys out once only the
        // placeholder is left) and rewrites the cache.
        classItems.remove(classInfo);
        classAdapter.notifyDataSetChanged();
        updateClassButton();
        //缓存班级信息
        saveClasses();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void lightDevice(AddressHolder holder) {
        InetAddress address = holder.getAddress();
        // A tile tap asks ControlClient to light that device so the user can find it physically.
        ControlClient.getInstance().lightDevice(address);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceSelect(SelectionHolder holder) {
        // Selection changes only affect step 2's button, which needs at least one reported device.
        updateDeviceButton();
    }

    private void updateClassButton() {
        // size() > 1 means at least one real class besides the add tile.
        nextButton.setBackgroundResource(classItems.size() > 1 ? R.drawable.assist_button_background_blue : R.drawable.assist_button_background_gray);
        nextButton.setEnabled(classItems.size() > 1);
    }

    private void updateScanButton() {
        nextButton.setBackgroundResource(scanItems.size() > 0 ? R.drawable.assist_button_background_blue : R.drawable.assist_button_background_gray);
        nextButton.setEnabled(scanItems.size() > 0);
    }

    /**
     * Public, unlike the other button updaters; it is called from here at step 2 and when a device
     * is selected.
     */
    public void updateDeviceButton() {
        //如果有一个就绪,则准备按钮可用
        nextButton.setBackgroundResource(scanner.getReportedDevices().size() > 0 ? R.drawable.assist_button_background_blue : R.drawable.assist_button_background_gray);
        nextButton.setEnabled(scanner.getReportedDevices().size() > 0);
    }

    private void updateCompleteButton() {
        //如果全部就绪,则完成按钮可用,退出按钮可用
        List<DeviceInfo> devices = scanner.getAvailableDevices();
        nextButton.setBackgroundResource(devices.size() == 0 ? R.drawable.assist_button_background_blue : R.drawable.assist_button_background_gray);
        if (devices.size() == 0) {
            nextButton.setEnabled(true);
            prepareState = 1;
            nextButton.setText(getString(R.string.assist_complete));
            exitButton.setVisibility(View.VISIBLE);
            exitButton.setText(getString(R.string.assist_exit));
            exitButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
            prepareState = 0;
            nextButton.setText(getString(R.string.assist_preparing));
        }
    }

    /**
     * Unlike the complete button, this one stays enabled while some device is in error, so a click
     * can offer the retry dialog.
     */
    private void updatePreparingButton() {
        //有一个未就绪
        nextButton.setBackgroundResource(R.drawable.assist_button_background_blue);
        nextButton.setEnabled(true);
        prepareState = 2;
        nextButton.setText(getString(R.string.assist_preparing));
    }

    /**
     * Sends the class ids as a JSON array to the devices through ControlClient.
     */
    private void sendClassIds(List<String> ids) {
        JsonArray array = new Gson().toJsonTree(ids, new TypeToken<List<String>>() {
        }.getType()).getAsJsonArray();
        ControlClient.getInstance().assignSchedule(array);
    }

    /**
     * Posts two form fields: vs_class_ids as JSON text, and devices as a JSON array holding each
     * scanned device's id, model, alias, OS and space formatted by Utils.formatLengthM. The reply
     * is only logged, so a failed report does not stop step 3.
     */
    private void reportDevices() {
        String url = ApiUrls.getBaseUrl() + "report_device";
        HashMap<String, String> params = new HashMap<>();
        JsonArray array = new Gson().toJsonTree(getClassIds(), new TypeToken<List<String>>() {
        }.getType()).getAsJsonArray();
        params.put("vs_class_ids", array.toString());
        array = new JsonArray();
        List<DeviceInfo> devices = scanner.getDevices();
        for (DeviceInfo info : devices) {
            JsonObject object = new JsonObject();
            object.add("dev_id", new JsonPrimitive(info.deviceId));
            object.add("dev_model", new JsonPrimitive(info.model));
            object.add("dev_alias", new JsonPrimitive(info.alias));
            object.add("dev_os", new JsonPrimitive(info.osName));
            object.add("rom_total", new JsonPrimitive(Utils.formatLengthM(info.totalSpace)));
            object.add("rom_valid", new JsonPrimitive(Utils.formatLengthM(info.freeSpace)));
            array.add(object);
        }
        params.put("devices", array.toString());
        reportRequest = ApiHandler.getBaseApi().commonFieldPost(url, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        LoggerUtil.e(jsonObject.toString());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoggerUtil.e(throwable.toString());
                    }
                });
    }

    private void startTimeout() {
        // Set before the timer starts; the flag is volatile because the timer fires on an RxJava
        // scheduler thread, not the main thread.
        inGrace = true;
        timeoutRequest = Observable.timer(10, TimeUnit.SECONDS)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        inGrace = false;
                    }
                });
    }

    //下载异常时提示切换线路
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadError(DownloadErrorEvent event) {
        // While an alert is open further download errors are dropped.
        if (downloadErrorShown) {
            return;
        }
        List<DialogUtil.Action> actions = new ArrayList<>();
        // On a missing route list the flag stays false, so every later error toasts again.
        if (routes == null) {
            Utils.toast(activity, "线路获取失败");
            return;
        }
        // One button per cached route; choosing it posts a RouteHolder for that route and allows
        // the alert to appear again.
        for (KeyNamePair route : routes) {
            DialogUtil.Action action = new DialogUtil.Action();
            action.action = route.name;
            action.listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new RouteHolder(route));
                    downloadErrorShown = false;
                }
            };
            actions.add(action);
        }
        errorDialog = DialogUtil.showButtonsDialog(activity, "异常提醒", "网络异常,请切换线路重试", actions);
        downloadErrorShown = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpaceError(StorageFullEvent event) {
        if (spaceErrorShown) {
            return;
        }
        DialogUtil.Action positiveAction = new DialogUtil.Action();
        positiveAction.action = "确认";
        positiveAction.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spaceErrorShown = false;
            }
        };
        // Only the confirm button clears the flag; the alert shows at most once until confirmed.
        DialogUtil.showImageDialog(activity, null, "异常提醒", "设备内存不足,请清理系统内存后重新准备", null, positiveAction, null, null, null);
        spaceErrorShown = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadNormal(DownloadStartedEvent event) {
        // Dismisses the route alert once a download starts, but only if that alert is the one
        // currently shown.
        if (errorDialog != null) {
            if (downloadErrorShown) {
                errorDialog.dismissAllowingStateLoss();
                errorDialog = null;
                downloadErrorShown = false;
            }
        }
    }

    private List<KeyNamePair> loadCachedRoutes() {
        try {
            // Called from onCreate, where activity has already been set in onAttach.
            String json = FileUtil.FileToString(FileUtil.getCachedFile(activity, "routes"), "utf-8");
            return new Gson().fromJson(json, new TypeToken<List<KeyNamePair>>() {
            }.getType());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onMessage(InetAddress address, JsonObject object) {
        // Lock messages are handled here; every other type goes to the DeviceManager, which
        // reports back through the listener callbacks below.
        String type = object.get("type").getAsString();
        if (TextUtils.equals(type, "lock")) {
            if (activity != null) {
                // Lock messages within the first ten seconds are ignored; after that one finishes
                // the activity.
                if (!inGrace) {
                    //当前WIFI下有其他助教登录,您被退出登录
                    Utils.toast(activity, "当前WIFI下有其他助教登录，您被退出登录");
                    activity.finish();
                }
            }
        } else {
            scanner.handleMessage(address, object);
        }
    }

    @Override
    public void onDeviceReported(DeviceInfo device) {
        //给设备分配别名
        ControlClient.getInstance().assignAlias(device.address, device.alias);
    }

    @Override
    public void onDeviceAdded(DeviceInfo device) {
        // Newest devices go first; the list scrolls to the top so the new tile is seen.
        scanItems.add(0, device);
        scanAdapter.notifyItemInserted(0);
        scanList.scrollToPosition(0);
        int count = scanItems.size();
        deviceCountText.setText(Utils.format("共发现%d台设备", count));
        // Only the button of the current step is rechecked; in step 3 button state follows
        // onDeviceChanged instead.
        if (step == 1) {
            updateScanButton();
        } else if (step == 2) {
            updateDeviceButton();
        }
    }

    @Override
    public void onDeviceChanged(DeviceInfo device) {
        // Steps 0 and 1 use the scan style, which shows no per-device progress, so changes are not
        // redrawn there.
        if (step <= 1) {
            return;
        }
        // Redraws just that tile; the linker picks its style from the current step.
        int index = scanItems.indexOf(device);
        scanAdapter.notifyItemChanged(index);
        if (step == 3) {
            // Any device in error switches the button to the retry state; otherwise the complete
            // check runs again.
            List<DeviceInfo> errorDevices = scanner.getErrorDevices();
            if (errorDevices.size() > 0) {
                updatePreparingButton();
            } else {
                updateCompleteButton();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks that arrive after detach skip their toasts and finish calls.
        activity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes every pending request and the grace timer, then undoes the setup from onCreate
        // and tells the reported devices to stop their schedule.
        if (classRequest != null) {
            classRequest.dispose();
        }
        if (scheduleRequest != null) {
            scheduleRequest.dispose();
        }
        if (reportRequest != null) {
            reportRequest.dispose();
        }
        if (timeoutRequest != null) {
            timeoutRequest.dispose();
        }
        if (saveRequest != null) {
            saveRequest.dispose();
        }
        scanner.stopMonitoring();
        EventBus.getDefault().unregister(this);
        ControlClient.getInstance().stopLock();
        ControlClient.getInstance().stopAssignSchedule();
        ControlClient.getInstance().stopSchedule(scanner.getReportedDevices());
    }
}

/*
 * Defines the callbacks that an implementer supplies to the fragment package. Eight methods return
 * a String and one returns a boolean straight back to the caller, while all the rest are void and
 * work only through side effects. Arguments come in a few shapes: a Cmd, a Gson JsonObject, plain
 * strings, or an AbsFragment. SimpleCommonListener implements every method as a no-op, so a
 * handler can extend it and override only the callbacks it needs.
 */
package com.jalrorix.commonlib.fragment;

import com.google.gson.JsonObject;
import com.jalrorix.commonlib.model.Cmd;
import com.jalrorix.commonlib.view.CustomWebView;

import java.util.HashMap;
import java.util.List;

public interface CommonListener {
    /**
     * This is the first of the String-returning methods; SimpleCommonListener returns null from
     * every one except this, so callers cannot assume a non-null result.
     */
    String queryStudyState();

    String onCheckDownloadResource(Cmd cmd);

    String checkPay();

    String getBooks();

    String getSystemInfo();

    String onQueryCsMsg();

    void onCheckVocab(String word, String js, String from);

    void onOpenVocab(String word, String js, String from);

    void onOpenChangePhone();

    void onOpenChangePwd();

    void onOpenBindPhone();

    void queryToken(AbsFragment fragment);

    void onUploadLog(AbsFragment fragment);

    void openSettingView();

    void onRefreshBookToken();

    void onDownload(AbsFragment fragment, Cmd cmd);

    void onWXAuth(AbsFragment fragment, Cmd cmd);

    void onWXPay(AbsFragment fragment, Cmd cmd);

    void onAliPay(AbsFragment fragment, Cmd cmd);

    void onBackControl();

    void onAppBookDownload(String bookId);

    void onChooseImage(AbsFragment fragment, Cmd cmd);

    void onUploadImage(AbsFragment fragment, Cmd cmd);

    /**
     * The only callback that takes a collection, here a list of string-to-string maps; the
     * interface sets no rule for empty or null lists and leaves that to the implementer.
     */
    void onAddBook(List<HashMap<String, String>> list);

    void onAppUpdate();

    void onDownloadApp(Cmd cmd);

    void onShowShare(AbsFragment fragment, String title, JsonObject jsonObject);

    void onShowTab(AbsFragment fragment, String js);

    void onAppSign();

    void onSign(JsonObject data);

    void onOpenLogin();

    void onOpenScanner(AbsFragment fragment);

    void onOpenReply(AbsFragment fragment, JsonObject data);

    void onOpenUrl(String url);

    void onGetLocation(AbsFragment fragment);

    void onRegToken();

    void onSetTabRead(JsonObject jsonObject);

    void onShowNotification(Cmd cmd);

    void onPlayAudio(AbsFragment fragment, Cmd cmd);

    void onCancelNotification(Cmd cmd);

    void onGeyanVertify(AbsFragment fragment, Cmd cmd);

    void onCmccVertify(AbsFragment fragment, Cmd cmd);

    void onAudioScoreInit(AbsFragment fragment, Cmd cmd);

    void onAudioScoreUpload(AbsFragment fragment, Cmd cmd);

    void onStartAudioScore(String tag, String text);

    void onStopAudioScore();

    void onCancelAudioScore();

    void onOpenAudioScore(Cmd cmd);

    void onPaySuccess(Cmd cmd);

    void onOpenChineseTest(Cmd cmd);

    void onOpenNative(JsonObject data);

    void onSetPushTag(Cmd cmd);

    void onPhotoView(Cmd cmd);

    /**
     * Unlike its partner onEndRecord this returns a String, and it is the only String-returning
     * callback that also receives an AbsFragment.
     */
    String onStartRecord(AbsFragment fragment, Cmd cmd);

    void onEndRecord();

    void onPlayOperate(Cmd cmd);

    void onPlaySound(Cmd cmd);

    void beginApplication(JsonObject jsonObject);

    void onVideoPlay(AbsFragment fragment, JsonObject jsonObject);

    void onUnionPay(AbsFragment fragment, JsonObject jsonObject);

    void onStartMediaDownload(Cmd cmd);

    void onLoginIM();

    void onDelImFriend(String deviceId);

    String onGetGroupUnread(String uid);

    /**
     * The only callback that takes an Exception, so a caller can pass a caught error to the
     * implementer.
     */
    void onMsgError(Exception e);

    void onPlayBgMusic(Cmd cmd);

    void onControlBgMusic(Cmd cmd);

    void onJumpTool(JsonObject data);

    void onJumpLanmu(JsonObject data);

    @Deprecated
    boolean hasDefaultMenu(String js);

    void onOpenPackage(AbsFragment fragment, Cmd cmd);

    void onPausePackage(AbsFragment fragment, Cmd cmd);

    /**
     * The only callback handed a CustomWebView rather than an AbsFragment, together with a
     * JsonObject of data.
     */
    void onScreenShot(CustomWebView mWebView, JsonObject data);

    void onCommitWork();

    void onReviewClass(JsonObject data);

    void onEnterClass(JsonObject data);

    void onLoginStatus(JsonObject data);

    void onExerciseReview(JsonObject data);

    void onVerifyExercise(JsonObject data);

    void onOpenOfflineCache();

    void onClassSchedule(JsonObject data);

    void onAppAction(Cmd cmd);

    void onOpenPk(String url, String title, String shareurl);

    void onCheckFace(JsonObject data);

    void onAppPopup(JsonObject data);

    void onStartUpload(Cmd cmd);

    void onWorksUpload(AbsFragment fragment, Cmd cmd);

    void onRefreshHtml();

    void onModifyWork(Cmd cmd);

    void onOpenView(JsonObject data, String js, String tag);

    void onReportDnsInfo(AbsFragment fragment);

    void onDetectDevice();

    void onOpenGiftTake(JsonObject data);
}

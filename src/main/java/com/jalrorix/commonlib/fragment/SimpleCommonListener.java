/*
 * Implements every CommonListener callback as a do-nothing default: void methods have empty
 * bodies, the String queries return null except queryStudyState, which returns an empty string,
 * and hasDefaultMenu returns false. The class holds no fields or state, so its methods can be
 * called in any order without affecting one another. A handler extends it and overrides only the
 * callbacks it supports, and any callback left alone does nothing.
 */
package com.jalrorix.commonlib.fragment;

import com.google.gson.JsonObject;
import com.jalrorix.commonlib.model.Cmd;
import com.jalrorix.commonlib.view.CustomWebView;

import java.util.HashMap;
import java.util.List;

/**
 * Not abstract, so it can be created directly as a listener that ignores every callback; a
 * subclass inherits the no-op for each method it does not override.
 */
public class SimpleCommonListener implements CommonListener {
    @Override
    public String queryStudyState() {
        // The one String query here that returns a non-null value, so a caller that reads it
        // without a null check gets an empty string rather than a NullPointerException.
        return "";
    }

    @Override
    public String onCheckDownloadResource(Cmd cmd) {
        // Returning null means the caller gets no result; because the Cmd is never read, a null
        // Cmd is accepted too.
        return null;
    }

    @Override
    public String checkPay() {
        // Same null default as the other queries; a subclass that leaves this alone hands callers
        // null, not an empty string.
        return null;
    }

    @Override
    public String getBooks() {
        return null;
    }

    @Override
    public String getSystemInfo() {
        return null;
    }

    @Override
    public String onQueryCsMsg() {
        return null;
    }

    /**
     * Empty body: word, js and from are ignored, so any values, including null, pass through with
     * no effect.
     */
    @Override
    public void onCheckVocab(String word, String js, String from) {

    }

    @Override
    public void onOpenVocab(String word, String js, String from) {

    }

    @Override
    public void onOpenChangePhone() {

    }

    @Override
    public void onOpenChangePwd() {

    }

    @Override
    public void onOpenBindPhone() {

    }

    @Override
    public void queryToken(AbsFragment fragment) {

    }

    @Override
    public void onUploadLog(AbsFragment fragment) {

    }

    @Override
    public void openSettingView() {

    }

    @Override
    public void onRefreshBookToken() {

    }

    @Override
    public void onDownload(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onWXAuth(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onWXPay(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onAliPay(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onBackControl() {

    }

    @Override
    public void onAppBookDownload(String bookId) {

    }

    @Override
    public void onChooseImage(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onUploadImage(AbsFragment fragment, Cmd cmd) {

    }

    /**
     * The list is never read, so an empty list or null causes nothing here.
     */
    @Override
    public void onAddBook(List<HashMap<String, String>> list) {

    }

    @Override
    public void onAppUpdate() {

    }

    @Override
    public void onDownloadApp(Cmd cmd) {

    }

    @Override
    public void onShowShare(AbsFragment fragment, String title, JsonObject jsonObject) {

    }

    @Override
    public void onShowTab(AbsFragment fragment, String js) {

    }

    @Override
    public void onAppSign() {

    }

    @Override
    public void onSign(JsonObject data) {

    }

    @Override
    public void onOpenLogin() {

    }

    @Override
    public void onOpenScanner(AbsFragment fragment) {

    }

    @Override
    public void onOpenReply(AbsFragment fragment, JsonObject data) {

    }

    @Override
    public void onOpenUrl(String url) {

    }

    @Override
    public void onGetLocation(AbsFragment fragment) {

    }

    @Override
    public void onRegToken() {

    }

    @Override
    public void onSetTabRead(JsonObject jsonObject) {

    }

    @Override
    public void onShowNotification(Cmd cmd) {

    }

    @Override
    public void onPlayAudio(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onCancelNotification(Cmd cmd) {

    }

    @Override
    public void onGeyanVertify(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onCmccVertify(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onAudioScoreInit(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onAudioScoreUpload(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onStartAudioScore(String tag, String text) {

    }

    @Override
    public void onStopAudioScore() {

    }

    @Override
    public void onCancelAudioScore() {

    }

    @Override
    public void onOpenAudioScore(Cmd cmd) {

    }

    @Override
    public void onPaySuccess(Cmd cmd) {

    }

    @Override
    public void onOpenChineseTest(Cmd cmd) {

    }

    @Override
    public void onOpenNative(JsonObject data) {

    }

    @Override
    public void onSetPushTag(Cmd cmd) {

    }

    @Override
    public void onPhotoView(Cmd cmd) {

    }

    @Override
    public String onStartRecord(AbsFragment fragment, Cmd cmd) {
        // The default starts nothing and returns null, and onEndRecord below is also empty, so
        // calling the pair in either order has no effect.
        return null;
    }

    @Override
    public void onEndRecord() {

    }

    @Override
    public void onPlayOperate(Cmd cmd) {

    }

    @Override
    public void onPlaySound(Cmd cmd) {

    }

    @Override
    public void beginApplication(JsonObject jsonObject) {

    }

    @Override
    public void onVideoPlay(AbsFragment fragment, JsonObject jsonObject) {

    }

    @Override
    public void onUnionPay(AbsFragment fragment, JsonObject jsonObject) {

    }

    @Override
    public void onStartMediaDownload(Cmd cmd) {

    }

    @Override
    public void onLoginIM() {

    }

    @Override
    public void onDelImFriend(String deviceId) {

    }

    @Override
    public String onGetGroupUnread(String uid) {
        // The uid is ignored and null comes back; a caller that turns this into a number has to
        // handle null first.
        return null;
    }

    @Override
    public void onMsgError(Exception e) {

    }

    @Override
    public void onPlayBgMusic(Cmd cmd) {

    }

    @Override
    public void onControlBgMusic(Cmd cmd) {

    }

    @Override
    public void onJumpTool(JsonObject data) {

    }

    @Override
    public void onJumpLanmu(JsonObject data) {

    }

    @Override
    public boolean hasDefaultMenu(String js) {
        // Answers false for any js argument, including null.
        return false;
    }

    @Override
    public void onOpenPackage(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onPausePackage(AbsFragment fragment, Cmd cmd) {

    }

    /**
     * The CustomWebView is neither read nor stored, so no reference to the view outlives the call.
     */
    @Override
    public void onScreenShot(CustomWebView mWebView, JsonObject data) {

    }

    @Override
    public void onCommitWork() {

    }

    @Override
    public void onReviewClass(JsonObject data) {

    }

    @Override
    public void onEnterClass(JsonObject data) {

    }

    @Override
    public void onLoginStatus(JsonObject data) {

    }

    @Override
    public void onExerciseReview(JsonObject data) {

    }

    @Override
    public void onVerifyExercise(JsonObject data) {

    }

    @Override
    public void onOpenOfflineCache() {

    }

    @Override
    public void onClassSchedule(JsonObject data) {

    }

    @Override
    public void onAppAction(Cmd cmd) {

    }

    @Override
    public void onOpenPk(String url, String title, String shareurl) {

    }

    @Override
    public void onCheckFace(JsonObject data) {

    }

    @Override
    public void onAppPopup(JsonObject data) {

    }

    @Override
    public void onStartUpload(Cmd cmd) {

    }

    @Override
    public void onWorksUpload(AbsFragment fragment, Cmd cmd) {

    }

    @Override
    public void onRefreshHtml() {

    }

    @Override
    public void onModifyWork(Cmd cmd) {

    }

    @Override
    public void onOpenView(JsonObject data, String js, String tag) {

    }

    @Override
    public void onReportDnsInfo(AbsFragment fragment) {

    }

    @Override
    public void onDetectDevice() {

    }

    /**
     * Because the class is not abstract, each method added to CommonListener needs a matching
     * override here, or this class no longer compiles.
     */
    @Override
    public void onOpenGiftTake(JsonObject data) {

    }
}

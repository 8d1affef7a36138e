/*
 * Sets up the app process at start-up and keeps a static stack of live activities that static
 * helpers use to finish, recreate or query screens by type. onCreate runs in every process. Push
 * setup, which only runs when a stored user exists, and web engine setup run everywhere. The rest
 * runs only in the main process: the database, HTTP defaults, skins, crash handlers, notification
 * channels and the lifecycle callback that fills the stack. The video cache proxy, job manager,
 * Signal store and notifier are built lazily by their getters. The static context and instance are
 * only set in the main process, so getContext, getInstance and the channel setters depend on
 * onCreate having reached that branch.
 */
package com.evnovik.im.application;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.danikula.videocache.HttpProxyCacheServer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.entity.UMessage;
import com.evnovik.im.BuildConfig;
import com.evnovik.im.R;
import com.evnovik.im.activity.ChatActivity;
import com.evnovik.im.activity.GroupChatActivity;
import com.evnovik.im.activity.IndexActivity;
import com.evnovik.im.activity.LoginActivity;
import com.evnovik.im.activity.VoipActivity;
import com.evnovik.im.base.application.BaseApplication;
import com.evnovik.im.common.constants.Constants;
import com.evnovik.im.common.signal.storage.SignalProtocolStoreImpl;
import com.evnovik.im.common.utils.AppLanguageUtils;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.CrashUtils;
import com.evnovik.im.common.utils.ExpiringMessageManager;
import com.evnovik.im.common.utils.LogUtils;
import com.evnovik.im.common.utils.OSUtils;
import com.evnovik.im.common.utils.RxCrashUtils;
import com.evnovik.im.common.utils.SharedDataTool;
import com.evnovik.im.common.utils.Theme;
import com.evnovik.im.common.workers.JobManager;
import com.evnovik.im.core.model.ApmInfo;
import com.evnovik.im.core.model.UserInfo;
import com.evnovik.im.helper.CommonInterface;
import com.evnovik.im.push.PushHelper;
import com.evnovik.im.push.PushListener;
import com.evnovik.im.utils.EaseNotifier;
import com.evnovik.im.utils.MyActivityLifeCycleCallbacks;
import com.evnovik.im.utils.OkHttpUtils;
import com.zhangke.websocket.WebSocketHandler;

import kotlin.Unit;

import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Stack;

import org.litepal.LitePal;
import org.litepal.LitePalDB;
import org.whispersystems.libsignal.state.SignalProtocolStore;

import rx_activity_result2.RxActivityResult;

import skin.support.SkinCompatManager;
import skin.support.app.SkinAppCompatViewInflater;
import skin.support.app.SkinCardViewInflater;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpParams;

import com.vanniktech.emoji.EmojiManager;

public class MyApplication extends BaseApplication {

    /**
     * Activities that have been created and not yet destroyed, in creation order, so peek returns
     * the most recently created one. Only the lifecycle callback changes it. The helpers below
     * call finish inside the loop; removal happens later in onActivityDestroyed rather than here.
     */
    private static Stack<Activity> mActivitys = new Stack<>();
    /**
     * Set only in the main-process branch of onCreate and stays null in other processes.
     */
    private static Context context;
    private static MyApplication instance;
    public EaseNotifier notifier = null;

    private static MyActivityLifeCycleCallbacks myActivityLifeCycleCallbacks;
    public static UserInfo CURRENT_USER;

    public static ApmInfo apmInfo;
    private HttpProxyCacheServer proxy;
    public static boolean inviteFlag;
    private SignalProtocolStore store;
    private ExpiringMessageManager expiringMessageManager;
    private UserInfo userInfo;
    private JobManager jobManager;
    /**
     * Starts true and nothing here changes it, so isBackground returns true unless something
     * outside this code sets the field.
     */
    private boolean isBackground = true;

    /**
     * Finishes every tracked activity except IndexActivity and VoipActivity, leaving the main
     * screen and any call screen open.
     */
    public static void closeActivityExceptMain() {

        for (Activity activity : mActivitys) {
            if (activity != null && !(activity instanceof IndexActivity) && !(activity instanceof VoipActivity)) {
                activity.finish();
            }
        }
    }

    /**
     * Same as closeActivityExceptMain, but also keeps single and group chat screens open.
     */
    public static void closeActivityExceptMainAndChat() {

        for (Activity activity : mActivitys) {
            if (activity != null && !(activity instanceof IndexActivity) && !(activity instanceof GroupChatActivity) && !(activity instanceof ChatActivity)
                    && !(activity instanceof VoipActivity)) {
                activity.finish();
            }
        }
    }

    /**
     * Finishes everything except VoipActivity, with no enter animation and a slide-right exit for
     * each finished screen.
     */
    public static void closeAllActivity() {
        Log.e("MyApplicatioin1", "closeAllActivity");
        for (Activity activity : mActivitys) {
            if (activity != null && !(activity instanceof VoipActivity)) {
                activity.finish();
                activity.overridePendingTransition(0, R.anim.slide_right_out);
            }
        }
    }

    /**
     * Unlike closeAllActivity, this also finishes VoipActivity.
     */
    public static void closeAlllActivity() {
        for (Activity activity : mActivitys) {
            if (activity != null) {
                activity.finish();
                activity.overridePendingTransition(0, R.anim.slide_right_out);
            }
        }
    }

    /**
     * Finishes both single and group chat screens and leaves all others open.
     */
    public static void closeChatActivity() {

        for (Activity activity : mActivitys) {
            if (activity != null && (activity instanceof ChatActivity || activity instanceof GroupChatActivity)) {
                activity.finish();
            }
        }
    }

    public static void closeGroupChatActivity() {
        for (Activity activity : mActivitys) {
            if (activity != null && activity instanceof GroupChatActivity) {
                activity.finish();
            }
        }
    }

    public static void closeSingleChatActivity() {
        for (Activity activity : mActivitys) {
            if (activity != null && activity instanceof ChatActivity) {
                activity.finish();
            }
        }
    }

    /**
     * instanceof is false for null, so null entries are skipped without an explicit check; the
     * same holds for the other exist helpers.
     */
    public static boolean existChatActivity() {

        for (Activity activity : mActivitys) {
            if (activity instanceof ChatActivity) {
                return true;
            }
        }
        return false;
    }

    public static boolean existGroupChatActivity() {

        for (Activity activity : mActivitys) {
            if (activity instanceof GroupChatActivity) {
                return true;
            }
        }
        return false;
    }

    public static boolean existMainActivity() {

        for (Activity activity : mActivitys) {

            if (activity instanceof IndexActivity) {
                return true;
            }
        }
        return false;
    }

    public static boolean existVideoActivity() {
        for (Activity activity : mActivitys) {

            if (activity instanceof VoipActivity) {
                return true;
            }
        }
        return false;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * An empty stack makes peek throw, which is caught, so callers get null instead of an
     * exception.
     */
    public static Activity getCurrentActivity() {
        Activity activity = null;
        try {
            activity = mActivitys.peek();
        } catch (EmptyStackException e) {
        }

        return activity;
    }
    /**
     * Reads the ANDROID_ID value through the resolver and logs it. initGo sends it as the deviceId
     * request parameter.
     */
    private String getAndroidDeviceId(){
        String token = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        LogUtils.e("TAG_deviceId",token);
        return token;
    }
    /**
     * Throws instead of returning null when onCreate has not set the instance, for example in a
     * non-main process. getInstants behaves the same way.
     */
    public static MyApplication getInstance() {
        if (instance == null) {
            throw new RuntimeException("BaseApplication cannot registered!");
        }
        return instance;
    }
    public static MyApplication getInstants() {
        if (instance == null) {
            throw new RuntimeException("MyApplication cannot registered!");
        }
        return instance;
    }
    /**
     * Returns the entry below the top. If that entry is a VoipActivity, the top entry is returned
     * instead. For example, [Index, Chat] gives Index, while [Index, Voip, Chat] looks at index 1,
     * finds Voip and returns Chat. With fewer than two entries get throws, the exception is
     * caught, and the result is null.
     */
    public static Activity getPreviousActivity() {
        Activity activity = null;
        try {
            activity = mActivitys.get(mActivitys.size() - 2);
            if (activity instanceof VoipActivity) {
                activity = mActivitys.get(mActivitys.size() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return activity;
    }

    /**
     * Keeps one proxy per application object, built on the first call through the application
     * context. The check and assignment are not synchronized.
     */
    public static HttpProxyCacheServer getProxy(Context context) {
        MyApplication application = (MyApplication) context.getApplicationContext();
        HttpProxyCacheServer proxy = application.proxy;
        if (proxy == null) {
            proxy = application.newProxy();
            application.proxy = proxy;
        }
        return proxy;
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Loads the persisted profile, which is null when no user is stored. getMyStore, onCreate and
     * initGo all handle that null.
     */
    private UserInfo getUserInfo() {
        return AppSharePre.getPersonalInfo();
    }

    /**
     * Every inflater is added before loadSkin, so skin attributes apply to AppCompat, Material,
     * ConstraintLayout and CardView widgets in all activities.
     */
    private void initSkin() {

        Theme.Companion.init(this);
        SkinCompatManager mSkinCompatManager = SkinCompatManager.withoutActivity(this);
        mSkinCompatManager.addInflater(new SkinAppCompatViewInflater());
        mSkinCompatManager.addInflater(new skin.support.design.app.SkinMaterialViewInflater());
        mSkinCompatManager.addInflater(new skin.support.constraint.app.SkinConstraintViewInflater());
        mSkinCompatManager.addInflater(new SkinCardViewInflater());
        mSkinCompatManager.setSkinAllActivityEnable(true);
        mSkinCompatManager.loadSkin();
    }

    /**
     * Any exception from SDK init is printed and swallowed, so start-up continues without
     * analytics.
     */
    private void initUMeng() {
        try {
            UMConfigure.init(this,"YOUR_UMENG_APP_KEY","Umeng",UMConfigure.DEVICE_TYPE_PHONE,"");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes loader options to the web SDK. It runs in every process before the main-process
     * check.
     */
    private void initWeb() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        QbSdk.initTbsSettings(map);
    }

    /**
     * Builds the WorkManager with INFO-level logging and wraps it in a JobManager. It is reached
     * from onCreate and again from getJobManager only when jobManager is still null.
     */
    private void initializeJobManager() {
        Configuration config = new Configuration.Builder()
                .setMinimumLoggingLevel(Log.INFO)
                .build();

        WorkManager.initialize(this, config);

        jobManager = new JobManager(this, WorkManager.getInstance());
    }

    /**
     * Reads the foreground flag kept by MyActivityLifeCycleCallbacks rather than any field here.
     */
    public static boolean isForeground() {

        return MyActivityLifeCycleCallbacks.isApplicationInForeground();
    }

    /**
     * Listens only for screen-on broadcasts and calls notifyForeground unless the top activity is
     * LoginActivity. The receiver is registered on the application and kept for the life of the
     * process.
     */
    private void listenForScreenTurningOff() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        final BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // getCurrentActivity returns null on an empty stack, and null is not a
                // LoginActivity, so notifyForeground still runs when no screen is open.
                if (action != null && action.equals(Intent.ACTION_SCREEN_ON) && !(getCurrentActivity() instanceof LoginActivity)) {
                    notifyForeground();
                }
            }
        };

        registerReceiver(mReceiver, intentFilter);
    }

    private HttpProxyCacheServer newProxy() {
        return new HttpProxyCacheServer(MyApplication.this);
    }
    /**
     * Recreates every tracked activity except VoipActivity, so an ongoing call screen is not
     * rebuilt.
     */
    public static void recreateAllActivity() {

        for (Activity activity : mActivitys) {
            if (activity != null && !(activity instanceof VoipActivity)) {
                activity.recreate();
            }
        }
    }

    private void registerActivityLifeCallback() {
        // Assigns the static callback field inside the registration call. The anonymous subclass
        // adds the tracking of mActivitys on top of the base class behaviour.
        registerActivityLifecycleCallbacks(myActivityLifeCycleCallbacks = new MyActivityLifeCycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                mActivitys.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                mActivitys.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                super.onActivityStarted(activity);
            }
        });
    }

    /**
     * Returns a Kotlin Unit typed as null, so callers can treat it as a no-value function. The
     * token arrives asynchronously, after this method has returned.
     */
    private Unit registerPush() {
        Log.d("TAG", "fireBasePush fireBase start");
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // On failure the error is logged and nothing is stored, so any previously
                        // saved push token stays in place.
                        if (!task.isSuccessful()) {
                            Log.e("fireBase", "Fetching FCM registration token failed",
                                    task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        AppSharePre.setPushToken(token);
                        // The push token is always saved locally, but it is sent to the server
                        // only when a login token exists. For a logged-out user the upload waits
                        // for some later call.
                        if(AppSharePre.getToken()!=null){
                            Log.d("MessageManager", "Application fireBasePush :"+AppSharePre.getPushToken());
                            CommonInterface.INSTANCE.saveDeviceToken(AppSharePre.getPushToken(),null);
                        }
                        Log.e("fireBase", "token:" + token);
                    }
                });
        return null;
    }
    /**
     * Same store-then-upload flow as registerPush, driven by PushHelper callbacks. Registration
     * failures and incoming messages are only logged, and notification clicks are ignored.
     */
    private Unit registerUmPush() {
        PushHelper.init(getApplicationContext());
        PushHelper.setListener(new PushListener() {
            @Override
            public void successRegister(@NonNull String token) {
                Log.e("PushHelper", "PushHelper token:" + token);
                AppSharePre.setPushToken(token);
                if(AppSharePre.getToken()!=null){
                    Log.d("PushHelper", "Application umengPush :"+AppSharePre.getPushToken());
                    CommonInterface.INSTANCE.saveDeviceToken(AppSharePre.getPushToken(),null);
                }
            }

            @Override
            public void failRegister(@NonNull String reason) {
                Log.e("PushHelper", "PushHelper reason:" + reason);
            }

            @Override
            public void notification(@NonNull UMessage uMessage) {
                Log.e("PushHelper", "PushHelper uMessage.title:" + uMessage.title);
                Log.e("PushHelper", "PushHelper uMessage.getRaw:" + uMessage.getRaw());
            }

            @Override
            public void transmission(@NonNull UMessage uMessage) {
                Log.e("PushHelper", "PushHelper uMessage.title:" + uMessage.title);
                Log.e("PushHelper", "PushHelper uMessage.getRaw:" + uMessage.getRaw());
            }

            @Override
            public void notificationClick(@NonNull UMessage uMessage) {
            }
        });
        return null;
    }

    private void restoreConfig() {

    }

    /**
     * Static setter used by onCreate; calling it with another context changes what getContext and
     * the channel setters use.
     */
    public static void setContext(Context mContext) {
        context = mContext;
    }

    public ExpiringMessageManager getExpiringMessageManager() {
        return expiringMessageManager;
    }

    /**
     * Lazily calls initializeJobManager when onCreate did not create the job manager.
     */
    public JobManager getJobManager() {
        if (jobManager == null) {
            initializeJobManager();
        }
        return jobManager;
    }

    /**
     * Builds the store only when a stored user has an id. Otherwise it returns null and tries
     * again on the next call. The id must parse as a long, or Long.parseLong throws
     * NumberFormatException.
     */
    public SignalProtocolStore getMyStore() {
        if (store == null) {
            UserInfo info = getUserInfo();
            if (info != null && info.getId() != null) {
                store = new SignalProtocolStoreImpl(this,
                        Long.parseLong(info.getId()));
            }
        }
        return store;
    }

    /**
     * onCreate already creates the notifier in the main process, so this lazy branch only matters
     * where onCreate did not.
     */
    public EaseNotifier getNotifier() {
        if (notifier == null) {
            notifier = new EaseNotifier(this);
        }

        return notifier;
    }

    /**
     * Switches LitePal to a database derived from custId, so each user's data lives in a separate
     * database.
     */
    public void initDataBase(String custId) {
        LitePal.use(LitePalDB.fromDefault(custId));
    }
    /**
     * Attaches these parameters to every OkGo request. language falls back to "other" when nothing
     * is stored and is then mapped by AppLanguageUtils. model joins brand and model with a tab, so
     * brand A and model B give "A\tB". Without a user, Authorization is put as null and userId is
     * omitted. Requests are retried once.
     */
    public void initGo(UserInfo info){
        HttpParams params = new HttpParams();
        String lan = AppLanguageUtils.getSupportLanguage(SharedDataTool.getString(MyApplication.getContext(), "language", "other"));
        params.put("language",lan);
        params.put("platform","1");
        params.put("deviceId",getAndroidDeviceId());
        params.put("versionNo","1.5.1");
        params.put("versionCode",String.valueOf(BuildConfig.VERSION_CODE));
        params.put("model",Build.BRAND+"\t"+Build.MODEL);
        if(info!=null){
            params.put("Authorization",info.getToken());
            params.put("userId",info.getId());
        }else {
            params.put("Authorization",null);
        }
        OkGo.getInstance().addCommonParams(params);
        OkGo.getInstance().setOkHttpClient(OkHttpUtils.getOkHttpClient());
        OkGo.getInstance().setRetryCount(1);
        OkGo.getInstance().init(this);
    }
    /**
     * Devices reporting one of three specific manufacturer names use PushHelper registration, and
     * all others use Firebase. The Unit results are discarded.
     */
    public void initXgPush() {
        String type=org.norridor.push.utils.OSUtils.INSTANCE.getMobileType();
        switch (type){
            case "Xiaomi":
            case "HUAWEI":
            case "Meizu":
                registerUmPush();
                break;
            default:
                registerPush();
                break;
        }
    }

    public void initializeExpiringMessageManager() {
        expiringMessageManager = new ExpiringMessageManager();
    }

    public boolean isBackground() {
        return isBackground;
    }

    private void notifyForeground() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per process, so everything before the process-name check runs in
        // every process of the app.
        PushHelper.preInit(getApplicationContext());
        initWeb();
        userInfo = getUserInfo();
        if(userInfo!=null){
            initXgPush();
        }
        // If the name cannot be resolved, it falls back to the package name, so that process is
        // treated as the main process.
        String processName = OSUtils.INSTANCE.getProcessName(this,android.os.Process.myPid());
        if (processName == null)
            processName = getPackageName();
        if (processName.equals(getPackageName())) {
            LitePal.initialize(this);
            MyApplication.setContext(this);
            instance = this;
            WebSocketHandler.registerNetworkChangedReceiver(this);
            initializeJobManager();
            registerActivityLifeCallback();

            initSkin();
            RxActivityResult.register(this);

            initGo(userInfo);

            // Opens the per-user database at start-up when a stored user exists and no
            // IndexActivity is tracked yet.
            if (userInfo != null) {
                if (!existMainActivity())
                    initDataBase(userInfo.getId());
            }
            RxCrashUtils.getInstance(this).init();
            CrashUtils.Companion.getInstance(this).init();
            // setMessageChannel and setMuteChannel read the static context, which must be set
            // first, as it is a few lines above.
            notifier = new EaseNotifier(this);
            // 0 selects the message channel; see setMessageChannel.
            setMessageChannel(0);
            setMuteChannel();
            listenForScreenTurningOff();

            EmojiManager.install(new com.vanniktech.emoji.google.GoogleEmojiProvider());
        }
    }

    public void registerNetWorkChangedReceiver() {

    }

    /**
     * Index 0 creates the message channel with lights and a badge. Any other index creates the
     * video channel, and only index 1 sets the bundled outgoing sound. So 2 would create the video
     * channel without that sound. Both use high importance and public lock-screen visibility. On
     * versions before API 26 nothing happens.
     */
    public void setMessageChannel(int pageIndex) {

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel((pageIndex == 0 ? "hyphenate_chatuidemo_notification" : "video_notification"),
                    (pageIndex == 0 ? getString(R.string.message_channel) : getString(R.string.video_channel)),
                    pageIndex == 0 ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setVibrationPattern(Constants.VIBRATION_PATTERN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            if (pageIndex == 1) {
                notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.outgoing), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            } else {

                notificationChannel.enableLights(true);
                notificationChannel.setShowBadge(true);
            }
            manager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Creates a low-importance channel with the sound set to null, so notifications on it make no
     * sound. It still gets the shared vibration pattern. Like setMessageChannel, it does nothing
     * before API 26.
     */
    public void setMuteChannel() {

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(("mute_rendara_notification"),
                    (getString(R.string.silent_channel)),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setVibrationPattern(Constants.VIBRATION_PATTERN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setSound(null, null);
            manager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Replaces the cached store. Setting null makes the next getMyStore call rebuild it from the
     * stored user.
     */
    public void setStore(SignalProtocolStore store) {
        this.store = store;
    }
}

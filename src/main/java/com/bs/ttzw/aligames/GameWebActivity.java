/*
 * Hosts an HTML5 game in a full-screen web view and connects it to the UC game SDK for
 * initialisation, login, role reporting, payment and exit. onCreate checks the network, builds a
 * web view, then initialises the SDK and registers receiver for its events. On API 15 and up the
 * system web view is built at once; on older devices an X5WebView is built later, in the X5 init
 * callback. The event-1 handler stores gameUrl and posts message 1 to loadHandler, which loads the
 * URL only when both the web view and the URL exist, so either order of SDK and X5 readiness ends
 * with the game loaded. Login results and lifecycle lock signals go back to the page as
 * javascript: URLs.
 */
package com.bs.ttzw.aligames;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.bs.ttzw.aligames.utils.AdressBean;
import com.bs.ttzw.aligames.utils.UserInfo;
import com.bs.ttzw.aligames.view.IWebView;
import com.bs.ttzw.aligames.view.SystemWebview;
import com.bs.ttzw.aligames.view.X5WebView;
import com.google.gson.Gson;
import com.tencent.smtt.sdk.QbSdk;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class GameWebActivity extends Activity {
    private static final String TAG = "GAMEWEBACTIVITY";
    private static final int REQUEST_READ_PHONE_STATE = 1;
    private static final int REQUEST_NETWORK_SETTINGS = 2;
    /**
     * Game id sent to the SDK at initialisation and, inside UserInfo, back to the page after
     * login.
     */
    public static final int appId = 801376;
    /**
     * Container the web view implementation is attached to; looked up in onCreate before either
     * web view is built.
     */
    private ViewGroup mViewParent;
    /**
     * Null until built, either in onCreate or later in the X5 callback, and set back to null in
     * onDestroy; the lifecycle methods and loadHandler check it before use.
     */
    private IWebView webView;
    private AdressBean bean = null;

    private boolean isSwitch = false;
    private boolean isLogin = false;
    /**
     * Result of the latest network check, taken in onCreate and again on return from the network
     * settings screen.
     */
    private boolean isNet = false;
    private ConnectivityManager manager;
    private Handler handler;
    /**
     * Empty until the event-1 handler runs; loadHandler loads nothing while it is still empty.
     */
    private String gameUrl = "";
    private String huaweiId = "";
    private String paySign = "";
    public ProgressBar loadProgressBar;
    private boolean sdkSwitch = false;
    private ImageView game_bg;
    private ImageView loginbg;
    public boolean isSdkSwitch() {
        return sdkSwitch;
    }

    public void setSdkSwitch(boolean sdkSwitch) {
        this.sdkSwitch = sdkSwitch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window format and features are set before setContentView because requestWindowFeature is
        // only accepted before content is added and throws afterwards.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // The offline dialog from setNetwork does not block, so onCreate goes on building the
        // layout and starting the SDK beneath it.
        isNet =  checkNetworkState();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_game_web);
        mViewParent = findViewById(R.id.web_view);
        game_bg = findViewById(R.id.iv_gamebg);
        loadProgressBar = findViewById(R.id.progressBar_top);
        // A small starting value makes the bar visible at once; onViewInitFinished sets the same
        // value when the X5 view arrives.
        loadProgressBar.setProgress(2);
        loginbg = findViewById(R.id.iv_loginbg);
        // API 15 and up use the platform web view at once; older devices have no view until the X5
        // callback runs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            webView = new SystemWebview(this, mViewParent);
            webView.setGameWebActivity(this);
            if(isNet){
            }
        }else{
            initX5();
        }
        // The outcome arrives through receiver: event 1 starts the game load, event 2 retries
        // initialisation.
        ucNetworkAndInitUCGameSDK();
        handler = new Handler(Looper.getMainLooper());
        UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
    }

    /**
     * Also called from the event-2 handler, so every init failure leads to another initialisation
     * attempt.
     */
    public void ucNetworkAndInitUCGameSDK() {
        ucSdkInit();
    }

    private void ucSdkInit() {
        // Portrait orientation and appId are passed under the key gameParams; a missing-activity
        // exception is only printed.
        ParamInfo gameParams = new ParamInfo();
        gameParams.setGameId(appId);
        gameParams.setOrientation(UCOrientation.PORTRAIT);
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("gameParams", gameParams);
        try {
            UCGameSdk.defaultSdk().initSdk(this, sdkParams);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The speedy-classloader setting is handed to QbSdk before initX5Environment starts the core.
     * onViewInitFinished builds the X5WebView whether or not the X5 core is in use; isX5Core is
     * only logged.
     */
    private void initX5(){
        QbSdk.PreInitCallback callback = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                Log.e("onViewInitFinished", isX5Core+"");
                loadProgressBar.setProgress(2);
                webView = new X5WebView(GameWebActivity.this, null,mViewParent);
                webView.setGameWebActivity(GameWebActivity.this);
                if(isNet){
                }
                // The SDK may have answered first; its load, dropped or still pending, is sent again.
                loadHandler.removeMessages(1);
                loadHandler.sendEmptyMessage(1);
            }

            @Override
            public void onCoreInitFinished() {

            }
        };

        HashMap<String,Object>  map = new HashMap<>();
        map.put("use_speedy_classloader",true);
        QbSdk.initTbsSettings(map);
        QbSdk.initX5Environment(this,callback);
    }

    /**
     * Does not touch the web view itself: it stores the URL and posts message 1, so the load runs
     * on loadHandler's thread, the main thread. A delay of 0 queues the message at once.
     */
    public void getGameUrl(){
        gameUrl = "https://cdn.game.example/lhxc/index_wzt.html";
        loadHandler.sendEmptyMessageDelayed(1,0);
    }

    /**
     * INVISIBLE hides the splash image and progress bar but keeps their layout space.
     */
    public void hideGameBg() {
        game_bg.setVisibility(View.INVISIBLE);
        loadProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Both numeric fields are parsed before the early return. With roleLevel "12" and roleCTime
     * "0", both parse, and the method returns without reporting; with roleCTime "5", the report is
     * sent.
     */
    public void savePlayerInfo(Map<String, String> map){
        Log.d(TAG, "信息上报" + map);
        // Long.parseLong throws NumberFormatException on a missing or non-numeric value, and
        // nothing here catches it.
        long roleLevel = Long.parseLong(map.get("roleLevel"));
        long roleCTime = Long.parseLong(map.get("roleCTime"));
        if(roleCTime == 0){
            return;
        }
        // Level and creation time go in as long values, the other four fields as the map's
        // strings, which are null for absent keys.
        SDKParams data = new SDKParams();
        data.put("roleId", map.get("roleId"));
        data.put("roleName", map.get("roleName"));
        data.put("roleLevel", roleLevel);
        data.put("roleCTime", roleCTime);
        data.put("zoneId", map.get("zoneId"));
        data.put("zoneName", map.get("zoneName"));
        try {
            UCGameSdk.defaultSdk().submitRoleData(this, data);
        } catch (AliNotInitException e) {
            e.printStackTrace();
            Log.d(TAG, "参数异常" + data);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
            Log.d(TAG, "参数异常" + data);
        }
    }

    /**
     * Copies the page's payment fields into SDKParams under the same keys, except extraInfo, which
     * is stored as callbackInfo; an absent key is stored as null. The event-7 and event-8 handlers
     * only log order details, so the page learns nothing about the payment from this class.
     */
    public void megatronPay(Map<String, String> map) {
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("callbackInfo", map.get("extraInfo"));
        sdkParams.put("amount", map.get("amount"));
        sdkParams.put("cpOrderId", map.get("cpOrderId"));
        sdkParams.put("accountId", map.get("accountId"));
        sdkParams.put("signType", map.get("signType"));
        sdkParams.put("sign", map.get("sign"));
        sdkParams.put("notifyUrl", map.get("notifyUrl"));
        Log.d(TAG, "支付" + sdkParams + map);
        try {
            // Failures from pay are logged. The page gets no result from this method.
            UCGameSdk.defaultSdk().pay(this, sdkParams);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes null params; the outcome comes back through the event-4 or event-5 handler on
     * receiver.
     */
    public void login(){
        try {
            UCGameSdk.defaultSdk().login(this, null);
            Log.d(TAG, "登录22");
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }
    }

    public void play() {

    }

    //uc逻辑
    SDKEventReceiver receiver = new SDKEventReceiver() {
        // The SDK calls these methods by their @Subscribe event number. Event 1 leads to
        // getGameUrl and the game load.
        @Subscribe(event = 1)
        private void onInitSucc() {
            Log.d(TAG, "初始化成功");
            getGameUrl();
        }

        @Subscribe(event = 2)
        private void onInitFailed(String data) {
            // Each time this event fires, initialisation is started again at once, with no delay
            // and no count.
            ucNetworkAndInitUCGameSDK();
            Log.d(TAG, "初始化失败");
        }

        @Subscribe(event = 4)
        private void onLoginSucc(final String sId) {
            Log.d(TAG, "登录成功");
            // The session id and appId are serialised to JSON and handed to the page through
            // javaInvokeJs.
            isLogin = true;
            UserInfo userInfo = new UserInfo();
            userInfo.setSid(sId);
            userInfo.setGameId(appId);
            String jsonString = toJson(userInfo);
            javaInvokeJs(jsonString);
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String data) {
            Log.d(TAG, "登录失败" + data);
            webView.setLogin(false);
        }

        @Subscribe(event = 13)
        private void onLogoutSucc() {
        }

        @Subscribe(event = 14)
        private void onLogoutFailed() {
            Log.d(TAG, "onExit");
        }

        @Subscribe(event = 15)
        private void onExit(String data) {
            Log.d(TAG, "onExit");
            // Finishes the activity, brings the home screen forward, then kills this process
            // outright.
            finish();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        @Subscribe(event = 16)
        private void onExitCanceled(String data) {
            Log.d(TAG, "onExitCanceled");
        }

        @Subscribe(event = 7)
        private void onCreateOrderSucc(OrderInfo orderInfo) {
            // Only logs the order fields; nothing is passed to the page.
            if (orderInfo != null) {
                Log.i(TAG, "此处为订单生成回调，客户端无支付成功回调，订单是否成功以 服务端回调为准: callback orderInfo = " +
                        "'orderId':'" + orderInfo.getOrderId() + "'" +
                        "'orderAm" +
                        " ount':'" + orderInfo.getOrderAmount() + "'" +
                        "'payWay':'" + orderInfo.getPayWay() + "'" +
                        "'payWayNam" +
                        " e':'" + orderInfo.getPayWayName() + "'");
            }
        }

        @Subscribe(event = 8)
        private void onPayUserExit(OrderInfo orderInfo) {
            if (orderInfo != null) {
                Log.i(TAG, "支付关闭: callback orderInfo = " +
                        "'orderId':'" + orderInfo.getOrderId() + "'" +
                        "'orderAm" +
                        " ount':'" + orderInfo.getOrderAmount() + "'" +
                        "'payWay':'" + orderInfo.getPayWay() + "'" +
                        "'payWayNam" +
                        " e':'" + orderInfo.getPayWayName() + "'");
            }
        }

    };

    /**
     * A new Gson is made per call; with Gson's default settings, null fields are left out of the
     * JSON.
     */
    public String toJson(Object obj) {
        return new Gson().toJson(obj);
    }

    /**
     * Posted to the UI thread because web view calls and view changes must run there. For example,
     * utoken abc becomes javascript:loginResult('abc'), which calls the page's loginResult
     * function with that string.
     */
    public void javaInvokeJs(final String utoken) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginbg.setVisibility(View.GONE);
                String mgs = "javascript:" + "loginResult" + "('" + utoken + "')";
                Log.v(TAG, "javascript:loginResult");
                webView.loadGameUrl(mgs);
                webView.setLogin(false);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // resultCode is not read; returning from the settings screen just triggers a fresh network
        // check.
        if (requestCode == REQUEST_NETWORK_SETTINGS) {
            isNet = checkNetworkState();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages run there.
     * Message 1 loads gameUrl, message 2 calls play, and other codes are ignored.
     */
    private Handler loadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "执行 " + msg);
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Message 1 is dropped if the web view does not exist yet; on the X5 path
                // onViewInitFinished sends it again.
                if (webView != null && gameUrl != "") {
                    webView.loadGameUrl(gameUrl);
                }
            } else if (msg.what == 2) {
                play();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // The web view is paused before super.onPause and resumed before super.onResume; both
        // steps are skipped while no view exists.
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
        if (isLogin == true) {
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
    }

    @Override
    public void onStop() {
        // Tells the page the game is no longer visible: String.format with false gives
        // javascript:lockResult('false'). onRestart sends 'true' the same way.
        boolean isForegroup = false;
        System.out.println("输出屏幕灭了" + isForegroup);
        if (webView != null){
            webView.loadGameUrl(String.format("javascript:lockResult('%s')", isForegroup));
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases the web view first, then drops every pending loadHandler message so no queued
        // load or play runs after destruction; the process is then ended with System.exit.
        if (webView != null) {
            webView.onDestroy();
            webView = null;
        }
        if (loadHandler != null) {
            loadHandler.removeCallbacksAndMessages(null);
            loadHandler = null;
        }
        super.onDestroy();
        System.exit(0);
    }

    @Override
    public void onRestart() {
        boolean isForegroup = true;
        System.out.println("输出屏幕亮了" + isForegroup);
        if (webView != null){
            webView.loadGameUrl(String.format("javascript:lockResult('%s')", isForegroup));
        }
        super.onRestart();
    }

    /**
     * If the SDK is not initialised the activity finishes; a missing-activity error is caught and
     * nothing else happens, so the game keeps running.
     */
    public void exitGame(){
        try {
            UCGameSdk.defaultSdk().exit(this, null);
        } catch (AliNotInitException e) {
            finish();
        } catch (AliLackActivityException e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        //监听按键事件
        if(KeyEvent.KEYCODE_BACK == keyCode) {
            // Back never reaches super. It opens the SDK exit flow, and the real shutdown happens
            // in the event-15 handler; before the SDK is initialised it finishes the activity.
            exitGame();
            return true;
        }
        else {
            return super.onKeyDown(keyCode , keyEvent);
        }
    }

    public void onRefresh() {
        if (webView != null && bean != null){
            // Nothing is loaded while bean is null; a set bean must hold data. The URL must already
            // carry a query. For example, "…/index.html?a=1" with version 3 gives
            // "…/index.html?a=1&version=3".
            webView.loadGameUrl(bean.getData().getUrl() + "&version=" + bean.getData().getVersion());
        }
    }

    /**
     * Also stores the ConnectivityManager in manager. Returns true only when an active network
     * exists and reports itself available; otherwise it shows the settings dialog as a side effect
     * and returns false.
     */
    private boolean checkNetworkState()
    {
        boolean flag = false;
        //得到网络连接信息
        manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager.getActiveNetworkInfo() != null){
            flag = manager.getActiveNetworkInfo().isAvailable();
        }
        if (!flag){
            setNetwork();
        }
        return flag;
    }

    /**
     * The dialog cannot be dismissed, so the user must choose settings or cancel. Above API 10
     * settings opens the Wi-Fi screen; below that it opens the settings app's wireless screen by
     * explicit component.
     */
    private void setNetwork(){
        Toast.makeText(this, "wifi is closed!", Toast.LENGTH_SHORT).show();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("网络提示信息");
        builder.setMessage("网络不可用，如果继续，请先设置网络！");
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent;
                //先判断当前系统版本
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){  //3.0以上
                    intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                }else{
                    intent = new Intent();
                    ComponentName component = new ComponentName("com.android.settings","com.android.settings.WirelessSettings");
                    intent.setComponent(component);
                    intent.setAction(Intent.ACTION_VIEW);
                }
                // When the user comes back from settings, onActivityResult shows the dialog again
                // only if there is still no network.
                startActivityForResult(intent, REQUEST_NETWORK_SETTINGS);
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel ends the whole process instead of letting the game continue offline.
                System.exit(0);
                finish();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * A blocking POST, so it must run off the main thread, where Android forbids network I/O.
     * Response lines are joined with no line breaks, so a body of "a", newline, "b" comes back as
     * "ab". Any exception gives null, including an HTTP error status, for which getInputStream
     * throws.
     */
    public String request(String url, String jsonParams)
    {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            URL requestUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.connect();
            if (jsonParams != "")
            {
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream));
                writer.write(jsonParams);
                writer.flush();
                outputStream.close();
            }
            //读取响应
            InputStream inputStream = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String line;
            while ((line = reader.readLine()) != null){
                stringBuffer.append(line);
            }
            reader.close();
            return stringBuffer.toString();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}

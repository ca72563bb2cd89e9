/*
 * Drives GameWebActivity under Robolectric against the stub UC SDK and checks what the page, the
 * SDK and the user see. Each test starts a fresh activity through launch(), which keeps the
 * controller for later lifecycle steps. The page is played by calling the JsBridge the web view
 * registered, and SDK answers, posted to the main looper, run only when idle() is called. Checks
 * read the last URL the web view loaded and the log lines tagged UCGameSdk and GAMEWEBACTIVITY.
 */
package com.bs.ttzw.aligames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.uc.gamesdk.UCGameSdk;
import com.bs.ttzw.aligames.view.JsBridge;
import com.bs.ttzw.aligames.view.SystemWebview;
import com.bs.ttzw.aligames.view.X5WebView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameWebActivityTest {
    private static final String GAME_URL = "https://cdn.game.example/lhxc/index_wzt.html";
    private static final String ROLE = "{\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":12,"
            + "\"roleCTime\":%d,\"zoneId\":\"3\",\"zoneName\":\"S3\"}";
    private ActivityController<GameWebActivity> controller;

    @Before
    public void freshSdk() {
        // defaultSdk creates the stub lazily, so clearing its static field gives each test an SDK
        // that is not inited and has no receivers left from earlier activities.
        ReflectionHelpers.setStaticField(UCGameSdk.class, "sdk", null);
    }

    private GameWebActivity launch() {
        // setup() takes the activity through create, start and resume, so the SDK init and the
        // first page load have already happened on return.
        controller = Robolectric.buildActivity(GameWebActivity.class).setup();
        return controller.get();
    }

    private static WebView webView(GameWebActivity activity) {
        // Both web views add themselves to the container passed in, so the game view is the first
        // child of R.id.web_view.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.web_view)).getChildAt(0);
    }

    /** The page's side: the object the web view registered for it. */
    private static JsBridge page(GameWebActivity activity) {
        // The shadow returns the object passed to addJavascriptInterface under that name; calling
        // its methods acts as the page's script would.
        return (JsBridge) shadowOf(webView(activity)).getJavascriptInterface(JsBridge.NAME);
    }

    private static String lastUrl(GameWebActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static void idle() {
        // SDK answers and dialog clicks are posted to the main looper and take effect only once it
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the action, expecting it to end the process; the test JVM is kept. */
    private static void expectExit(Runnable action) {
        // The replacement manager permits everything but turns System.exit(n) into a
        // SecurityException with the text "exit n", and finally puts the old manager back.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // fail throws an AssertionError, which the SecurityException catch does not take.
            fail("the process was not ended");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
    }

    @Test
    public void launchShowsTheGameFullScreenAndHidesTheBackgroundWhenLoaded() {
        GameWebActivity activity = launch();
        WebView webView = webView(activity);
        assertTrue(webView instanceof SystemWebview);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The SDKParams map prints as {key=value}, and its ParamInfo value prints as
        // "gameId=801376 orientation=PORTRAIT".
        assertTrue(logs("UCGameSdk").contains("initSdk {gameParams=gameId=801376 orientation=PORTRAIT}"));
        assertEquals(GAME_URL, lastUrl(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_gamebg).getVisibility());

        // Calls the registered clients directly to stand in for the engine: progress 60 must reach
        // the bar, and page-finished must hide both the background and the bar.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(60, activity.loadProgressBar.getProgress());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, GAME_URL);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_gamebg).getVisibility());
        assertEquals(View.INVISIBLE, activity.loadProgressBar.getVisibility());
        activity.onRefresh();
        assertEquals(GAME_URL, lastUrl(activity));
    }

    @Test
    public void belowApi15TheX5WebViewLoadsTheGameAfterTheSdkAnswered() throws InterruptedException {
        int sdkInt = Build.VERSION.SDK_INT;
        // SDK_INT 14 sends the activity down the X5 path, and the finally block restores it
        // because the static field outlives this test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 14);
        try {
            GameWebActivity activity = launch();
            ViewGroup parent = activity.findViewById(R.id.web_view);
            // The X5 view is added only after an SDK answer, so this polls up to 200 times at 50
            // ms (about 10 s), idling the looper on each pass.
            for (int i = 0; i < 200 && parent.getChildCount() == 0; i++) {
                Thread.sleep(50);
                idle();
            }
            X5WebView x5 = (X5WebView) parent.getChildAt(0);
            // The X5 view's inner view is the Android WebView whose shadow records the loaded URL.
            assertEquals(GAME_URL, shadowOf((WebView) x5.getView()).getLastLoadedUrl());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdkInt);
        }
    }

    @Test
    public void pageLoginSendsTheSessionToThePageAndOneLoginAtATimeReachesTheSdk() {
        GameWebActivity activity = launch();
        // Both calls come before idle. The JsBridge flag stops the second one, so only one success
        // log appears, and the page gets its session as a 36-character UUID plus gameId 801376.
        page(activity).login();
        page(activity).login();
        idle();
        assertTrue(lastUrl(activity), lastUrl(activity).matches(
                "javascript:loginResult\\('\\{\"sid\":\"[-0-9a-f]{36}\",\"gameId\":801376\\}'\\)"));
        assertEquals(View.GONE, activity.findViewById(R.id.iv_loginbg).getVisibility());
        assertEquals(1, logs("GAMEWEBACTIVITY").stream().filter("登录成功"::equals).count());

        // This login counts a second success only if the activity cleared the bridge's login flag
        // after the first.
        page(activity).login();
        idle();
        assertEquals(2, logs("GAMEWEBACTIVITY").stream().filter("登录成功"::equals).count());
    }

    @Test
    public void pageRoleReportReachesTheSdkUnlessItsCreationTimeIsZero() {
        GameWebActivity activity = launch();
        // Only the report with a nonzero roleCTime may reach the SDK: two UCGameSdk lines, initSdk
        // first and then this role's submitRoleData.
        page(activity).savePlayerInfo(String.format(ROLE, 1700000000L));
        page(activity).savePlayerInfo(String.format(ROLE, 0L));
        List<String> sdk = logs("UCGameSdk");
        assertEquals(2, sdk.size());
        String role = sdk.get(1);
        for (String field : new String[] {"roleId=r1", "roleName=Hero", "roleLevel=12", "roleCTime=1700000000", "zoneId=3", "zoneName=S3"}) {
            assertTrue(role, role.contains(field));
        }
    }

    @Test
    public void pagePayReachesTheSdkAndItsAnswersAreLogged() {
        GameWebActivity activity = launch();
        // Index 1 of the SDK log is the pay line after initSdk, and extraInfo x1 must arrive as
        // callbackInfo.
        page(activity).pay("{\"amount\":\"6.00\",\"cpOrderId\":\"cp42\",\"accountId\":\"acc\",\"signType\":\"MD5\","
                + "\"sign\":\"s1\",\"notifyUrl\":\"https://n.example/\",\"extraInfo\":\"x1\"}");
        idle();
        String order = logs("UCGameSdk").get(1);
        for (String field : new String[] {"callbackInfo=x1", "amount=6.00", "cpOrderId=cp42", "accountId=acc", "signType=MD5", "sign=s1", "notifyUrl=https://n.example/"}) {
            assertTrue(order, order.contains(field));
        }
        List<String> answers = logs("GAMEWEBACTIVITY");
        // The stub answers with order created and then pay closed. Its float amount parsed from
        // "6.00" prints as 6.0, and the filter matches the activity's log text exactly as written.
        answers.removeIf(m -> !m.contains("'orderId':'cp42''orderAm ount':'6.0'"));
        assertEquals(2, answers.size());
        assertTrue(answers.get(0).startsWith("此处为订单生成回调"));
        assertTrue(answers.get(1).startsWith("支付关闭"));
    }

    @Test
    public void backKeyAsksTheSdkAndOnlyYesLeavesTheGame() {
        GameWebActivity activity = launch();
        // The back key is consumed, and the SDK's exit dialog decides. No (event 16) keeps the
        // activity; Yes (event 15) finishes it, starts the home screen and kills the process.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void screenOffAndOnTellThePageAndPauseReachesTheWebView() {
        GameWebActivity activity = launch();
        // Stopping must tell the page lockResult('false') and pause the web view, and restarting
        // must tell it lockResult('true').
        controller.pause().stop();
        assertEquals("javascript:lockResult('false')", lastUrl(activity));
        assertTrue(shadowOf(webView(activity)).wasOnPauseCalled());
        controller.restart();
        assertEquals("javascript:lockResult('true')", lastUrl(activity));
    }

    @Test
    public void noNetworkAtLaunchAsksForSettingsUntilOnlineOrCancelled() {
        ConnectivityManager manager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // A null active network makes the activity treat the device as offline at launch.
        shadowOf(manager).setActiveNetworkInfo(null);
        GameWebActivity activity = launch();
        assertEquals("wifi is closed!", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());

        // Yes opens the Wi-Fi settings and dismisses the dialog. Coming back still offline shows a
        // new dialog, while coming back online shows none, leaving that dialog as the latest.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        shadowOf(manager).setActiveNetworkInfo(online);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        // No on the dialog that is still showing must end the process with status 0.
        expectExit(() -> {
            again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        });
    }

    @Test
    public void requestPostsItsJsonAndGivesNullOnFailure() throws Exception {
        // Port 0 takes any free port, and the handler echoes the request body after "got\n".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = ("got\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The activity is only constructed, not set up, since request needs no lifecycle.
        GameWebActivity activity = Robolectric.buildActivity(GameWebActivity.class).get();
        try {
            // The reply "got\n{"a":1}" comes back as "got{"a":1}", so request joins the response
            // lines without separators.
            assertEquals("got{\"a\":1}", activity.request(url, "{\"a\":1}"));
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection fails, and request gives null instead of
        // throwing.
        assertNull(activity.request(url, "{\"a\":1}"));
    }

    @Test
    public void closeDestroysTheWebViewAndEndsTheProcess() {
        GameWebActivity activity = launch();
        WebView webView = webView(activity);
        // Destroying the activity must destroy the web view and end the process with status 0.
        expectExit(() -> controller.pause().stop().destroy());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}

/*
 * Robolectric tests of the game SDK's link to the game centre and of its helpers. They cover
 * general requests before and after init, caching and flushing of whitelisted codes while the
 * service connects, and failures on disconnect and on a connect time-out. They also cover the
 * hangup broadcast and keep-alive service, brand checks and the XOR helpers. Callbacks from
 * record() append to results, which the assertions read in order. InternalSDKApi's instance and
 * DeviceUtil's brand cache are static, so setUp clears both, and installGameCentre() must run
 * before a GCInternal is created so the bind finds the service.
 */
package com.nearme.game.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;



import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.game.sdk.util.DeviceUtil;
import com.nearme.game.sdk.util.XORUtils;
import com.nearme.gamecenter.ApiService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GameSdkTest {
    private Application app;
    private final List<String> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reset so that a request before init meets a null internal.
        InternalSDKApi.getInstance().internal = null;
        // The brand cache is cleared so each test reads Build and the system properties afresh.
        DeviceUtil.sPhoneBrand = null;
    }

    /**
     * Entries look like "after:ok:code=1;params=x" or "other:fail:1010:ApiService is not
     * connected".
     */
    private ApiCallback record(String name) {
        return new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                results.add(name + ":ok:" + resultMsg);
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
                results.add(name + ":fail:" + resultCode + ":" + resultMsg);
            }
        };
    }

    private void installGameCentre() {
        Intent intent = new Intent(GCInternal.API_SERVICE_ACTION).setPackage(GCInternal.GAME_CENTER_PACKAGE);
        // create() runs the service's onCreate before its binder is taken.
        ServiceController<ApiService> service = Robolectric.buildService(ApiService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(GCInternal.GAME_CENTER_PACKAGE, ApiService.class.getName()), service.get().onBind(intent));
    }

    private void awaitResults(int count) throws InterruptedException {
        // Up to 500 rounds of 10 ms, idling the main looper each time so posted callbacks run.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checks the exact count, with the list as the message, so a late extra answer also fails
        // the test.
        assertEquals(results.toString(), count, results.size());
    }

    @Test
    public void generalRequestFailsBeforeInitAndReachesGameCentreAfter() throws Exception {
        InternalSDKApi.getInstance().doGeneralRequest(1, "x", record("before"));
        // Answered at once, so it is removed before the service is set up.
        assertEquals("before:fail:-1030:internal is null", results.remove(0));

        installGameCentre();
        InternalSDKApi.getInstance().init(new GCInternal(app));
        // Idling delivers the connection before the request is sent.
        shadowOf(Looper.getMainLooper()).idle();
        InternalSDKApi.getInstance().doGeneralRequest(1, "x", record("after"));
        awaitResults(1);
        // The local ApiService echoes the code and params.
        assertEquals("after:ok:code=1;params=x", results.get(0));
    }

    @Test
    public void whitelistedRequestsAreCachedThenFlushedInWhitelistOrder() throws Exception {
        installGameCentre();
        GCInternal internal = new GCInternal(app);
        // No idle yet, so the service is not connected and these whitelisted codes are cached.
        internal.doGeneralRequest(7011, "a", record("7011-1"));
        internal.doGeneralRequest(7011, "b", record("7011-2"));
        internal.doGeneralRequest(10004, "c", record("10004"));
        // a caller whose callback throws does not stop the cached requests after it
        internal.doGeneralRequest(10004, "e", new ApiCallback() {
            @Override
            public void onSuccess(String resultMsg) {
                throw new IllegalStateException("caller failed");
            }

            @Override
            public void onFailure(String resultMsg, int resultCode) {
            }
        });
        internal.doGeneralRequest(1, "d", record("other"));
        // A code outside the whitelist fails at once instead of being cached.
        assertEquals("other:fail:1010:ApiService is not connected", results.remove(0));

        // Only three answers arrive: the throwing callback adds none, yet the requests after it
        // still get theirs.
        awaitResults(3);
        // 10004 is answered before 7011 though it came later, so flushing follows the whitelist
        // order.
        assertEquals("10004:ok:code=10004;params=c", results.get(0));
        assertEquals("7011-1:ok:code=7011;params=a", results.get(1));
        // Both 7011 callers receive the answer carrying params=a.
        assertEquals("7011-2:ok:code=7011;params=a", results.get(2));
    }

    @Test
    public void requestsWaitingForTheirReplyFailWhenTheServiceDisconnects() {
        installGameCentre();
        GCInternal internal = new GCInternal(app);
        // Connects first so the request is sent and waits for its reply.
        shadowOf(Looper.getMainLooper()).idle();
        internal.doGeneralRequest(1, "x", record("waiting"));
        // Disconnects through the connection the app bound, as the system would.
        shadowOf(app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(GCInternal.GAME_CENTER_PACKAGE, ApiService.class.getName()));
        // The waiting request fails at once, during the disconnect call.
        assertEquals(Collections.singletonList("waiting:fail:1010:ApiService is not connected"), results);
        shadowOf(Looper.getMainLooper()).idle();
        // Further idling adds no second answer.
        assertEquals(1, results.size());
    }

    @Test
    public void cachedRequestsFailWith1010WhenTheServiceNeverConnects() throws Exception {
        // Binding to this action fails, so the connection never arrives.
        shadowOf(app).declareActionUnbindable(GCInternal.API_SERVICE_ACTION);
        GCInternal internal = new GCInternal(app);
        internal.doGeneralRequest(40002, null, record("40002"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Still nothing after 1 s; the failure comes between 1 s and 3 s of looper time.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        awaitResults(1);
        assertEquals("40002:fail:1010:Failed to connect with ApiService", results.get(0));

        // after the failed start-up a whitelisted request restarts the check chain and is answered once
        internal.doGeneralRequest(7017, null, record("7017"));
        // Ten seconds of looper time lets the restarted check chain run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        awaitResults(2);
        assertEquals("7017:fail:1010:Failed to connect with ApiService", results.get(1));
    }

    @Test
    public void hangupBroadcastHandsKeepAliveToTheChosenPackage() {
        // The action and extra the receiver reads; the extra names the package to keep alive.
        Intent broadcast = new Intent("com.nearme.game.sdk.HANGUP_UPDATE").putExtra("user_choose_keep_alive_package", "com.other.game");
        new HangupBroadcastReceiver().onReceive(app, broadcast);
        // The app's own service is not running yet, so the receiver starts the res_update action
        // in the chosen package and stops nothing.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.nearme.game.res_update", started.getAction());
        assertEquals("com.other.game", started.getPackage());
        assertNull(shadowOf(app).getNextStoppedService());

        ActivityManager.RunningServiceInfo own = new ActivityManager.RunningServiceInfo();
        own.service = new ComponentName(app, HangupResUpdateService.class);
        // Lists HangupResUpdateService as running, so the next broadcast stops it in the app's own
        // package and starts nothing.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(own));
        new HangupBroadcastReceiver().onReceive(app, broadcast);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(app.getPackageName(), stopped.getPackage());
        assertNull(shadowOf(app).getNextStartedService());

        // before Android 8.0 the service is started plainly
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to API 25 for one call and restored in finally, so later tests see the
        // real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            new HangupBroadcastReceiver().onReceive(app, broadcast);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("com.other.game", shadowOf(app).getNextStartedService().getPackage());
    }

    @Test
    public void keepAliveServiceRunsInTheForegroundWithItsNotification() {
        // Creates the service and runs one start command (flags 0, start id 1), after which its
        // foreground notification is checked.
        ServiceController<HangupResUpdateService> controller = Robolectric.buildService(HangupResUpdateService.class).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // Channel, title and text are pinned: the title as a literal, the text from the app's
        // string resource.
        assertEquals("Hangup", notification.getChannelId());
        assertEquals("Game resources are updating", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.gcsdk_hangup_service_notify_content),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(controller.get().onBind(new Intent()));
        controller.destroy();
        // Destroying the service must take it out of the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void brandChecksFollowBuildBrandAndSubBrand() {
        // Build.BRAND is set by reflection, and the sub-brand property decides realme.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "OPPO");
        ShadowSystemProperties.override("ro.product.brand.sub", "realme");
        // OPPO with sub-brand realme counts as realme and not as the Op brand.
        assertTrue(DeviceUtil.isRealmeBrand(app));
        assertFalse(DeviceUtil.isOpBrand(app));

        // Cleared before each case so the new brand is read instead of the cached one.
        DeviceUtil.sPhoneBrand = null;
        ShadowSystemProperties.override("ro.product.brand.sub", "");
        // With an empty sub-brand and an oplusrom value, the Op check passes and that value is
        // returned as the ROM version.
        ShadowSystemProperties.override("ro.build.version.oplusrom", "V13");
        assertTrue(DeviceUtil.isOpBrand(app));
        assertEquals("V13", DeviceUtil.getMobileRomVersion());
        assertTrue(DeviceUtil.isOplusBrandsPhone(app));

        DeviceUtil.sPhoneBrand = null;
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "google");
        // A brand outside the family is returned as it is and fails the oplus check.
        assertEquals("google", DeviceUtil.getPhoneBrand(app));
        assertFalse(DeviceUtil.isOplusBrandsPhone(app));
    }

    @Test
    public void xorCodecsRoundTrip() {
        // Encrypting twice with the same key gives back the input, since XOR undoes itself.
        assertEquals("com.example", XORUtils.encrypt(XORUtils.encrypt("com.example", DeviceUtil.XOR_KEY), DeviceUtil.XOR_KEY));
        // Empty input stays empty.
        assertEquals("", XORUtils.encrypt("", 8));
        byte[] plain = "game".getBytes();
        // A clone, so plain is untouched for the final comparison whether or not encrypt writes in
        // place.
        byte[] cipher = new XORUtils().encrypt(plain.clone());
        // The first output byte is 'g' XOR 0x12.
        assertEquals(0x12 ^ 'g', cipher[0]);
        assertArrayEquals(plain, new XORUtils().decrypt(cipher));
    }
}

/*
 * Sample run of the SDK under Robolectric. The bind intent for the game centre is wired to a
 * locally created ApiService, InternalSDKApi is initialised with a GCInternal, and three general
 * requests are sent and their answers printed. It asserts nothing: the main looper is idled until
 * all three callbacks have answered or about three seconds have passed.
 */
package com.nearme.game.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.nearme.game.sdk.callback.ApiCallback;
import com.nearme.gamecenter.ApiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a game does with the SDK: init, then requests to the game centre (its stand-in ApiService). */
@RunWith(RobolectricTestRunner.class)
public class GameSdkExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(GCInternal.API_SERVICE_ACTION).setPackage(GCInternal.GAME_CENTER_PACKAGE);
        // Only bind calls with an intent equal to this one get the local service's binder, so it
        // must carry the action and package that GCInternal binds with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(GCInternal.GAME_CENTER_PACKAGE,
                ApiService.class.getName()), Robolectric.buildService(ApiService.class).create().get().onBind(intent));

        InternalSDKApi.getInstance().init(new GCInternal(app));
        // An array cell, because the anonymous callbacks can only change state they reach through
        // an effectively final variable.
        int[] answered = {0};
        for (int code : new int[]{10004, 7012, 1}) {
            InternalSDKApi.getInstance().doGeneralRequest(code, "{\"player\":\"p1\"}", new ApiCallback() {
                @Override
                public void onSuccess(String resultMsg) {
                    System.out.println("request " + code + " -> " + resultMsg);
                    answered[0]++;
                }

                @Override
                public void onFailure(String resultMsg, int resultCode) {
                    System.out.println("request " + code + " failed " + resultCode + ": " + resultMsg);
                    answered[0]++;
                }
            });
        }
        // At most 300 rounds of 10 ms, each idling the main looper so work posted there runs.
        for (int i = 0; i < 300 && answered[0] < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

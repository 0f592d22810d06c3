/*
 * Checks how ApiErrorHandler.getHttpStatusCode turns a failed Retrofit call into a status code and
 * a message for the user. Each case builds an HTTP error with a {"message":"x"} body, expects the
 * same status back, and compares the latest toast (or dialog) with the app string for that status.
 * A missing response counts as 500, and a 401 signs the user out.
 */
package com.garnolio.icommunityqrcode.retrofit;

import android.content.Context;

import com.garnolio.icommunityqrcode.R;
import com.garnolio.icommunityqrcode.ServerTest;
import com.garnolio.icommunityqrcode.activities.LauncherScreen;
import com.garnolio.icommunityqrcode.activities.LoginScreen;
import com.garnolio.icommunityqrcode.utility.SharedPreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ApiErrorHandlerTest extends ServerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test method, so each test gets its own LauncherScreen
     * for the handler to show dialogs on and start screens from.
     */
    private final LauncherScreen screen = Robolectric.buildActivity(LauncherScreen.class).setup().get();

    /**
     * Builds an HTTP error with the given status and a JSON body, checks that the handler returns
     * that same status, and returns the newest toast text. isUsernameValid chooses between the two
     * 403 messages, and the last argument is always false here.
     */
    private String messageFor(int status, boolean isUsernameValid) {
        Response response = new Response("http://127.0.0.1/", status, "", Collections.emptyList(),
                new TypedByteArray("application/json", "{\"message\":\"x\"}".getBytes()));
        assertEquals(status, ApiErrorHandler.getHttpStatusCode(RetrofitError.httpError("http://127.0.0.1/", response, null, null),
                screen, context, isUsernameValid, false));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachStatusGivesItsMessage() {
        assertEquals(context.getString(R.string.general_error), messageFor(400, false));
        assertEquals(context.getString(R.string.wrong_username), messageFor(403, true));
        assertEquals(context.getString(R.string.scanning_error_not_allow), messageFor(403, false));
        assertEquals(context.getString(R.string.not_found), messageFor(404, false));
        // Besides the toasts, one of the calls above leaves an alert dialog with the general
        // error. This reads the latest dialog.
        assertEquals(context.getString(R.string.general_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // No answer at all (the server unreachable) counts as 500.
        assertEquals(500, ApiErrorHandler.getHttpStatusCode(RetrofitError.networkError("http://127.0.0.1/", new IOException()),
                screen, context, false, false));
        assertEquals(context.getString(R.string.general_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unauthorisedSignsOut() {
        // Signs in first so that there is a saved access token for the 401 to clear. Without it,
        // the empty-token check below would pass without proving anything.
        signIn("gate1@community.test", "gate1pass");
        messageFor(401, false);
        // The sign-out opens LoginScreen from the screen that was passed to the handler.
        assertEquals(LoginScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", SharedPreferencesHelper.getUserAccessToken());
    }
}

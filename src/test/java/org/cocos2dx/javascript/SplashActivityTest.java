/*
 * Drives SplashActivity under Robolectric through its consent flow: the first launch shows the
 * agreement dialog, and from there the user can open each title's page, agree, decline twice, or
 * leave and return. Stored consent makes a launch go straight to AppActivity. The helpers read
 * state only through shadows, the shared-preferences file and reflection on the activity's text
 * fields, so each test drives the activity as a user would. Robolectric resets dialogs and
 * preferences between tests, so every test begins with no consent stored.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.spidersolitaireym.egame.mi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * These names must match the file and key SplashActivity reads, or storeConsent would not make
     * a launch skip the dialog.
     */
    private static final String PRIVACY_FILE = "ymspidersolitairePrivacy_file";
    private static final String PRIVACY_KEY = "ymspidersolitairePrivacy_key";
    private static final String[] TITLES = {"《用户协议》", "《隐私政策》"};

    private ActivityController<SplashActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create, start, resume and makes the window visible, so any dialog is
        // already showing when this returns.
        return Robolectric.buildActivity(SplashActivity.class, intent).setup();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PRIVACY_FILE, Context.MODE_PRIVATE);
    }

    private static void storeConsent() {
        // commit() writes synchronously, so the value is stored before the next launch reads it.
        prefs().edit().putBoolean(PRIVACY_KEY, true).commit();
    }

    private static void assertGameStarted(SplashActivity activity) {
        // getNextStartedActivity pops the oldest recorded intent, so this checks the first start
        // after any earlier clear.
        assertEquals(AppActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Checks the dialog's text and that exactly its two titles are underlined, blue links. */
    private static void checkText(AlertDialog dialog, String expected) {
        // The expected string is taken from the activity, so only the span layout is checked here,
        // not the wording itself.
        Spanned text = (Spanned) ((TextView) shadowOf(dialog).getView()).getText();
        assertEquals(expected, text.toString());
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        for (int i = 0; i < 2; i++) {
            int start = expected.indexOf(TITLES[i]);
            // Relies on getSpans returning the links in text order: link 0 must cover the first
            // title, link 1 the second.
            assertEquals(start, text.getSpanStart(links[i]));
            assertEquals(start + TITLES[i].length(), text.getSpanEnd(links[i]));
            // Probing one character at the title's start is enough, since a style span covering
            // the title must overlap it.
            assertEquals(1, text.getSpans(start, start + 1, UnderlineSpan.class).length);
            ForegroundColorSpan[] colours = text.getSpans(start, start + 1, ForegroundColorSpan.class);
            assertEquals(Color.BLUE, colours[0].getForegroundColor());
        }
    }

    /** Taps a title as LinkMovementMethod would, in the dialog that is up. */
    private static void tapTitle(int index) {
        TextView view = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        Spanned text = (Spanned) view.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[index].onClick(view);
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles the main looper so that work the click posts, such as a new dialog or an activity
        // start, has run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressBack(SplashActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static View content(SplashActivity activity) {
        // The first child of the content frame is the view last given to setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void firstLaunchShowsTheConsentDialog() {
        SplashActivity activity = launch().get();
        // Only the root view's class is compared, because the activity holds its own inflated
        // instance of the layout.
        View splash = LayoutInflater.from(activity).inflate(R.layout.activity_splash, null);
        assertEquals(splash.getClass(), content(activity).getClass());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("用户协议与隐私政策", ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        checkText(dialog, ReflectionHelpers.getField(activity, "showDesString"));
        assertEquals("同意", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        assertFalse(shadowOf(dialog).isCancelable());
        // A dialog that cannot be cancelled must stay up when back is pressed.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void eachTitleOpensItsPageFromTheAssets() throws Exception {
        String[] pages = {"myxieyi.html", "mypravicy.html"};
        for (int i = 0; i < 2; i++) {
            // Each title gets a fresh launch, because tapping one dismisses the dialog and
            // replaces the content with a WebView.
            SplashActivity activity = launch().get();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            tapTitle(i);

            assertFalse(dialog.isShowing());
            WebView page = (WebView) content(activity);
            assertEquals("file:///android_asset/" + pages[i], shadowOf(page).getLastLoadedUrl());
            try (InputStream in = activity.getAssets().open(pages[i])) {
                String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // For "《用户协议》" (6 characters), substring(1, 5) drops the two book-title marks, so
                // the page must contain the bare title.
                assertTrue(html.contains(TITLES[i].substring(1, 5)));
            }
        }
    }

    @Test
    public void backClosesAPageAndIsSwallowedOtherwise() {
        SplashActivity activity = launch().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        tapTitle(0);

        // With a page open, back removes the WebView and shows the same dialog again instead of
        // finishing.
        pressBack(activity);
        assertFalse(content(activity) instanceof WebView);
        assertTrue(dialog.isShowing());

        // With neither page nor dialog showing, back is still consumed and the activity does not
        // finish.
        dialog.dismiss();
        pressBack(activity);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void agreeStoresConsentAndOpensTheGame() {
        SplashActivity activity = launch().get();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        assertTrue(prefs().getBoolean(PRIVACY_KEY, false));
        assertGameStarted(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void declineAsksAgainThenEndsTheProcess() {
        SplashActivity activity = launch().get();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        click(first, DialogInterface.BUTTON_NEGATIVE);

        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        // Declining shows a different dialog, whose text comes from showDesString2, and does not
        // yet end the process.
        assertNotSame(first, second);
        assertTrue(second.isShowing());
        checkText(second, ReflectionHelpers.getField(activity, "showDesString2"));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        click(second, DialogInterface.BUTTON_NEGATIVE);
        // ShadowProcess records killProcess calls, so the second decline is what ends the process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void laterLaunchGoesStraightToTheGame() {
        storeConsent();
        SplashActivity activity = launch().get();

        // A null result means no dialog was created during this test, since Robolectric clears the
        // record between tests.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertGameStarted(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returnFromBackgroundOpensTheGameOrTheDialogAgain() {
        storeConsent();
        ActivityController<SplashActivity> agreed = launch();
        // Drops the start recorded at launch, so the assert after the restart sees only a start
        // made on return.
        shadowOf(agreed.get()).clearNextStartedActivities();
        agreed.pause().stop().restart().start().resume();
        assertGameStarted(agreed.get());

        // Clearing the preferences makes the next launch behave like a first one.
        prefs().edit().clear().commit();
        ActivityController<SplashActivity> undecided = launch();
        SplashActivity activity = undecided.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        tapTitle(1);
        // Leaving and returning while a page is open must close the page, restore the dialog and
        // start nothing.
        undecided.pause().stop().restart().start().resume();

        assertFalse(content(activity) instanceof WebView);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void openUrlViewsTheUrl() {
        SplashActivity activity = launch().get();
        // openUrl is static, yet its intent is recorded on the launched activity, so it starts the
        // view from that instance.
        SplashActivity.openUrl("https://example.com/terms");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/terms"), intent.getData());
    }
}

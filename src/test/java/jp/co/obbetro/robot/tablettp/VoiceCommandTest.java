/*
 * Exercises MainActivity's voice features through the tabletVoice JavaScript interface of its
 * WebView, under Robolectric. Fake recognizer results come from ShadowSpeechRecognizer, and the
 * top.voiceApi scripts the activity runs in the page are read back. start() stores the settings,
 * grants permissions, builds and connects the activity, then clears the recorded scripts so each
 * test sees only its own calls. page() and heard() each end by idling the main looper so posted
 * work has run before any assertion, and sent() drains the record. Tests cover the permission
 * flow, wake-phrase and plain command parsing, speech routing over Bluetooth SCO, error counting,
 * restart from the background, the test dialog and language choice.
 */
package jp.co.obbetro.robot.tablettp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Every WebView made in these tests gets the recording shadow below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceCommandTest.RecordingWebView.class)
public class VoiceCommandTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    /** Builds the activity with the pendant page (irprog.stm) loaded, as after the controller's start. */
    private void start(boolean debugDump, String... granted) {
        // commit writes synchronously, so the address and debug flag are stored before the
        // activity reads them.
        app.getSharedPreferences(MainActivity.APP_SETTING, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.KEY_CTRL_ADDRESS, "127.0.0.1")
                .putBoolean(MainActivity.KEY_DEBUG_DUMP, debugDump).commit();
        // With no names given nothing is granted, which recognizedPhrasesBecomePageCalls relies on
        // to see the permission request.
        shadowOf(app).grantPermissions(granted);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // Connecting loads the page; the idle lets the load and its posted work finish.
        activity.startNormalConnect();
        idle();
        // Scripts run while connecting are dropped so sent() only returns calls caused by the
        // test.
        RecordingWebView.scripts.clear();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pendant page calling the tabletVoice interface. */
    private void page(String method, String... args) throws Exception {
        Object api = shadowOf(webView).getJavascriptInterface("tabletVoice");
        // Every interface method takes only Strings, so the method is looked up by name and
        // argument count; setAccessible covers a class that is not public.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = api.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(api, (Object[]) args);
        idle();
    }

    private static SpeechRecognizer recognizer() {
        // The most recently created recognizer; comparing it before and after an event with
        // assertSame or assertNotSame shows whether listening was restarted with a new one.
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    private static Bundle results(String... phrases) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrases)));
        return b;
    }

    private static void heard(String... phrases) {
        shadowOf(recognizer()).triggerOnResults(results(phrases));
        idle();
    }

    /** Records every script run in the WebView (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static and shared by all WebViews, so it must be cleared between checks; start() and
         * sent() do so.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calling super keeps ShadowWebView's own handling, so only the recording is added.
            super.evaluateJavascript(script, callback);
        }
    }

    /** The top.voiceApi calls the page got since the last look, in order. */
    private static List<String> sent() {
        List<String> calls = new ArrayList<>();
        for (String s : RecordingWebView.scripts) {
            // Removes the wrapper around each call, so "(function(){top.voiceApi.callNext()})();"
            // becomes "callNext()".
            calls.add(s.replace("(function(){top.voiceApi.", "").replace("})();", ""));
        }
        RecordingWebView.scripts.clear();
        return calls;
    }

    private static List<String> calls(String... calls) {
        return Arrays.asList(calls);
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void recognizedPhrasesBecomePageCalls() throws Exception {
        // RECORD_AUDIO is not granted, so starting recognition only requests the permission and
        // creates no recognizer.
        start(false);
        page("startVoiceRecogn");
        assertEquals(CommonConst.PERMISSIONS_REQUEST_RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(recognizer());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission is granted first and the result delivered afterwards, as the system
        // would; only then does listening start.
        activity.onRequestPermissionsResult(CommonConst.PERMISSIONS_REQUEST_RECORD_AUDIO,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(calls("startRecogn()"), sent());

        heard("OK obbetro start");
        assertEquals(calls("callStart()"), sent());
        // A wake-phrase order waits for the page (speech or a new start) before listening again.
        heard("next");
        assertEquals(calls(), sent());
        page("startVoiceRecogn");
        heard("okay, obbetro select it's <A>\\1\"");
        assertEquals(calls("startRecogn()", "callSelect('it\\'s \\u003CA\\u003E\\\\1\\\"')"), sent());

        page("startVoiceRecogn");
        SpeechRecognizer before = recognizer();
        // A plain command is sent and listening restarts at once with a new recognizer, unlike a
        // wake-phrase order.
        heard("Next");
        assertEquals(calls("startRecogn()", "callNext()", "startRecogn()"), sent());
        assertNotSame(before, recognizer());
        // The spoken digits "1 2" are joined into the single number 12.
        heard("number 1 2");
        assertEquals(calls("callNumber(12)", "startRecogn()"), sent());
        before = recognizer();
        // A phrase with no command only restarts listening.
        heard("hello there");
        assertEquals(calls("startRecogn()"), sent());
        assertNotSame(before, recognizer());
        assertFalse(shadowOf(recognizer()).isDestroyed());

        // Another page gets no order.
        webView.loadUrl("http://127.0.0.1/other.html");
        heard("next");
        heard("ok obbetro stop");
        assertEquals(calls(), sent());
    }

    @Test
    public void requestSpeechSpeaksAndResumesListening() throws Exception {
        // With audio already granted, starting asks for BLUETOOTH_CONNECT next; that request is
        // answered before anything else is tested.
        start(false, Manifest.permission.RECORD_AUDIO);
        assertEquals(CommonConst.PERMISSIONS_REQUEST_BLUETOOTH_CONNECT, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(CommonConst.PERMISSIONS_REQUEST_BLUETOOTH_CONNECT,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT}, new int[]{PackageManager.PERMISSION_GRANTED});
        page("setlanguage", "0");
        page("startVoiceRecogn");
        heard("ok obbetro reset");
        assertEquals(calls("startRecogn()", "callReset()"), sent());
        SpeechRecognizer listening = recognizer();

        // With SCO audio reported connected, speech is sent on the voice-call stream.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        idle();
        page("requestSpeech", "Reset done");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Reset done", shadowOf(tts).getLastSpokenText());
        assertEquals(AudioManager.STREAM_VOICE_CALL, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        // The recognizer that was listening is destroyed while speaking, so it does not hear the
        // spoken text.
        assertTrue(shadowOf(listening).isDestroyed());
        // The utterance ends on the looper: listening resumes with a new recognizer.
        assertNotSame(listening, recognizer());
        assertFalse(shadowOf(recognizer()).isDestroyed());
        assertEquals(calls("startRecogn()"), sent());

        // Once SCO is reported disconnected, speech carries no parameters, so the voice-call
        // stream is no longer chosen.
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
        idle();
        page("requestSpeech", "Plain");
        assertEquals("Plain", shadowOf(tts).getLastSpokenText());
        assertNull(ShadowTextToSpeech.getLastParams());
    }

    @Test
    public void networkErrorsStopListeningAndBackgroundAsksToRestart() throws Exception {
        start(false, Manifest.permission.RECORD_AUDIO);
        page("startVoiceRecogn");
        // Network and server errors count together; other errors and restarts keep the count.
        for (int error : new int[]{SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SERVER}) {
            shadowOf(recognizer()).triggerOnError(error);
            idle();
        }
        assertNull(ShadowDialog.getLatestDialog());
        // A language switch clears the count.
        page("setlanguage", "0");
        // After the language switch two network errors bring the count to 2 again without a
        // dialog; the third, below, shows the dialog, so three in a row are needed.
        for (int i = 0; i < 2; i++) {
            shadowOf(recognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
            idle();
        }
        assertNull(ShadowDialog.getLatestDialog());
        SpeechRecognizer last = recognizer();
        // Drains the scripts from the restarts so that only the stop is seen next.
        sent();
        shadowOf(last).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        idle();
        assertEquals(activity.getString(R.string.dialog_voice_recognition_not_install), message(ShadowDialog.getLatestDialog()));
        assertTrue(shadowOf(last).isDestroyed());
        // After the third error the recognizer is destroyed and not replaced, and the page is told
        // to stop.
        assertSame(last, recognizer());
        assertEquals(calls("stopRecogn()"), sent());
        ShadowDialog.getLatestDialog().dismiss();

        page("startVoiceRecogn");
        // A result heard while paused stops listening and asks the user to restart; the Yes
        // button, pressed after resuming, starts a new recognizer.
        controller.pause();
        heard("next");
        AlertDialog restart = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_voice_recognition_restart), message(restart));
        assertEquals(calls("startRecogn()", "stopRecogn()"), sent());
        controller.resume();
        last = recognizer();
        restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotSame(last, recognizer());
        assertEquals(calls("startRecogn()"), sent());
    }

    @Test
    public void testDialogShowsPhrasesAndDebugWindowOpens() throws Exception {
        // The debug flag is set here; the test menu item stays hidden until recognition has
        // started.
        start(true, Manifest.permission.RECORD_AUDIO);
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        assertFalse(nav.getMenu().findItem(R.id.item_voice_recognition_test).isVisible());
        page("startVoiceRecogn");
        assertTrue(nav.getMenu().findItem(R.id.item_voice_recognition_test).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.item_voice_recognition).isVisible());
        // The voice-recognition item opens a popup window.
        nav.getMenu().performIdentifierAction(R.id.item_voice_recognition, 0);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());

        nav.getMenu().performIdentifierAction(R.id.item_voice_recognition_test, 0);
        idle();
        Dialog test = ShadowDialog.getLatestDialog();
        TextView result = test.findViewById(R.id.result_view);
        sent();
        // Of the two hypotheses only the first, "next", is added to the result view, and no
        // command is sent for it, only a restart after each result.
        heard("next", "text");
        heard("hello world");
        assertEquals("next\nhello world\n", result.getText().toString());
        assertEquals(calls("startRecogn()", "startRecogn()"), sent());
        test.findViewById(R.id.clear_btn).performClick();
        assertEquals("", result.getText().toString());
        // The page stops listening: the test dialog and the drawer items go.
        page("stopVoiceRecogn");
        assertEquals(calls("stopRecogn()"), sent());
        assertTrue(shadowOf(recognizer()).isDestroyed());
        assertFalse(test.isShowing());
        assertFalse(nav.getMenu().findItem(R.id.item_voice_recognition_test).isVisible());
    }

    @Test
    public void commandOrderAndLanguage() throws Exception {
        start(false, Manifest.permission.RECORD_AUDIO);
        // With the wake phrase: select before start/stop/abort/reset, stop before reset.
        String[][] wake = {{"ok obbetro select start", "callSelect('start')"},
                {"ok obbetro reset and stop", "callStop()"}, {"ok obbetro abort", "callAbort()"}};
        // Each case starts listening afresh, because a wake-phrase order does not restart it.
        for (String[] c : wake) {
            page("startVoiceRecogn");
            heard(c[0]);
            assertEquals(calls("startRecogn()", c[1]), sent());
        }
        // Plain: the best hypothesis that yields a command wins, then partials newest first.
        page("startVoiceRecogn");
        sent();
        // "what" yields no command, so the second hypothesis "cancel" is used, and listening
        // restarts.
        heard("what", "cancel", "ok");
        assertEquals(calls("callCancel()", "startRecogn()"), sent());
        // "go 2 back" wins over "next" because it comes first and yields the number 2.
        heard("go 2 back", "next");
        assertEquals(calls("callNumber(2)", "startRecogn()"), sent());
        // The final "hmm" yields nothing, so the partial "yes" heard earlier supplies the command.
        shadowOf(recognizer()).triggerOnPartialResults(results("yes"));
        heard("hmm");
        assertEquals(calls("callYes()", "startRecogn()"), sent());
        // The wake phrase in the second hypothesis gives callStart, with no restart after it.
        heard("hmm", "ok obbetro start");
        assertEquals(calls("callStart()"), sent());
        // A wake-phrase order in a partial result is sent at once, and not again with the result.
        page("startVoiceRecogn");
        sent();
        shadowOf(recognizer()).triggerOnPartialResults(results("ok obbetro stop"));
        heard("ok obbetro stop");
        assertEquals(calls("callStop()"), sent());

        // The three locales are registered as available so the text-to-speech engine can switch to
        // them.
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        // Each page code maps to a recognizer language tag and a speech locale; for example "2"
        // gives zh-CN and Locale.SIMPLIFIED_CHINESE.
        String[][] cases = {{"1", "ja-JP"}, {"2", "zh-CN"}, {"7", "en-US"}};
        Locale[] locales = {Locale.JAPANESE, Locale.SIMPLIFIED_CHINESE, Locale.ENGLISH};
        for (int i = 0; i < cases.length; i++) {
            page("setlanguage", cases[i][0]);
            page("startVoiceRecogn");
            assertEquals(cases[i][1], shadowOf(recognizer()).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // Reporting a successful init is what makes the activity set the speech language,
            // which is checked next.
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            assertEquals(locales[i], shadowOf(tts).getCurrentLanguage());
        }
    }
}

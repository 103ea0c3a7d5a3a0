/*
 * Gates entry to the game behind a user-agreement and privacy consent dialog. onCreate reads a
 * stored boolean from private preferences: if consent was already given it starts AppActivity at
 * once, otherwise it shows a dialog whose two link spans open local HTML pages in a WebView.
 * Agreeing stores the flag and moves on, a first refusal shows a second dialog, and a second
 * refusal kills the process. The static instance set in onCreate is what the dialog code and
 * openUrl run through. Back-key and resume handling bring the dialog back after a page or a trip
 * to the background.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.spidersolitaireym.egame.mi.R;

public class SplashActivity extends Activity {

    private static final String TAG = "SplashActivity";
    /**
     * Set in onStop and never cleared, so every onResume after the first stop re-runs the consent
     * check.
     */
    private boolean mForceGoMain;
    private WebView webview;

    private SharedPreferences mSharedPreferences;
    private static final String PRIVACY_FILE = "ymspidersolitairePrivacy_file";
    private static final String PRIVACY_KEY = "ymspidersolitairePrivacy_key";

    private String showDesString = "欢迎您使用我们的游戏！\n我们非常重视您的个人信息和隐私保护。为了更好的保障您的个人权益，在您使用我们的产品前，请您认真阅读《用户协议》和《隐私政策》的全部内容。同意并接受全部条款后开始使用我们的产品和服务。\n若选择不同意并退出，将无法使用我们的产品和服务，并会退出游戏";
    private String showDesString2 = "您需要同意本隐私保护政策，才能继续使用该游戏。\n如果您不同意，很遗憾我们无法为您继续提供服务。\n您可以通过阅读完整的《用户协议》和《隐私政策》来了解详细的信息。";

    /**
     * In-memory copy of the stored PRIVACY_KEY value; while it is false the back key is
     * intercepted.
     */
    private Boolean isUserAgreePrivacy = Boolean.FALSE;
    /**
     * Holds the most recent dialog built by showPopAlert, so after a stage-0 refusal reShowDialog
     * brings back the second dialog, not the first.
     */
    private AlertDialog privacyDialog = null;

    /**
     * Assigned in onCreate; openUrl, agreePravicy and showPopAlert all go through it, so they
     * depend on onCreate having run.
     */
    public static SplashActivity instance = null;

    /**
     * finish removes the splash from the back stack, so backing out of AppActivity does not land
     * here.
     */
    private void goToMainActivity() {
        startActivity(new Intent(SplashActivity.this, AppActivity.class));
        finish();
    }

    private void showToast(String msg) {
    }

    private void loadSplashAd() {
    }

    /**
     * Hands the URL to any app that handles ACTION_VIEW, posted to the current instance's UI
     * thread.
     */
    public static void openUrl(final String url){
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                instance.startActivity(intent);
            }
        });
    }

    public void InitWebView(String html){
        if (webview != null) {
            removeWebView();
        }
        webview = new WebView(this );

        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl("file:///android_asset/"+html);

        setContentView(webview);
    }

    /**
     * Both callers, onCreate with stored consent (true) and the agree button (false), end the same
     * way: on the UI thread the main activity starts and this one finishes.
     */
    public void agreePravicy(Boolean isReLogin){
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                goToMainActivity();
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction()==KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()){
                case KeyEvent.KEYCODE_BACK:
                    // While consent is pending, a back press closes an open page and reshows the
                    // dialog; with no page open it is simply swallowed. Because super is skipped
                    // for this down event, onKeyDown below does not receive it.
                    if(!isUserAgreePrivacy){
                        if (webview != null) {
                            removeWebView();
                            reShowDialog();
                        }
                        return false;
                    }
                    break;
                default:
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_splash);
        mSharedPreferences = getSharedPreferences(PRIVACY_FILE, MODE_PRIVATE);
        isUserAgreePrivacy = mSharedPreferences.getBoolean(PRIVACY_KEY, false);
        if(!isUserAgreePrivacy){
            this.showPopAlert(showDesString,0, 61, 67, 68,74);
        }else{
            this.agreePravicy(true);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Mirrors the back handling in dispatchKeyEvent; returning true marks the key as handled
        // instead of passing it to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(!isUserAgreePrivacy){
                if (webview != null) {
                    removeWebView();
                    reShowDialog();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // After the activity was stopped, e.g. the user left for another app, stored consent means
        // go straight on; otherwise any open page is closed and the dialog shown again.
        if (mForceGoMain) {
            if(isUserAgreePrivacy){
                goToMainActivity();
            }else{
                removeWebView();
                reShowDialog();
            }
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mForceGoMain = true;
    }

    public void reShowDialog(){
        if(privacyDialog!=null){
            privacyDialog.show();
        }
    }

    public void removeWebView(){
        // The view is detached from the content frame that setContentView placed it in before
        // being destroyed; nulling the field makes repeat calls no-ops.
        if(webview!=null){
            ((ViewGroup)webview.getParent()).removeView(webview);
            webview.destroy();
            webview = null;
        }
    }

    // stage 为 0 时点击"退出"会再次弹出提示，否则结束进程
    public void showPopAlert(String str,int stage,int indexBegin1,int indexEnd1,int indexBegin2,int indexEnd2){
        // The four indices are character offsets into str marking the two link ranges; each must
        // lie within str.length() or setSpan throws. All dialog building runs on instance's UI
        // thread.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(instance,android.R.style.Theme_Holo_Light_Dialog);

                TextView titleTv = new TextView(instance);
                titleTv.setText("用户协议与隐私政策");
                titleTv.setPadding(10,10,10,10);
                titleTv.setGravity(Gravity.CENTER); //设置title显示位置
                titleTv.setTextSize(20);
                builder.setCustomTitle(titleTv);

                TextView desTv = new TextView(instance);
                desTv.setTextSize(20);
                desTv.setPadding(10,10,10,10);
                titleTv.setGravity(Gravity.CENTER); //设置title显示位置

                //设置超链接
                SpannableString spanStr = new SpannableString(str);
                //设置下划线文字
                spanStr.setSpan(new UnderlineSpan(), indexBegin1, indexEnd1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //设置文字的前景色
                spanStr.setSpan(new ForegroundColorSpan(Color.BLUE), indexBegin1, indexEnd1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //点击事件
                ClickableSpan clickspan=new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {

                        // The dialog is only dismissed, not discarded, so the back key can reshow
                        // the same one after the page is closed.
                        if (privacyDialog != null) {
                            privacyDialog.dismiss();
                        }

                        instance.InitWebView("myxieyi.html");
                    }
                };
                spanStr.setSpan(clickspan, indexBegin1, indexEnd1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                spanStr.setSpan(new UnderlineSpan(), indexBegin2, indexEnd2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //设置文字的前景色
                spanStr.setSpan(new ForegroundColorSpan(Color.BLUE), indexBegin2, indexEnd2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //点击事件
                ClickableSpan clickspan2=new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {

                        if (privacyDialog != null) {
                            privacyDialog.dismiss();
                        }

                        instance.InitWebView("mypravicy.html");

                    }
                };
                spanStr.setSpan(clickspan2, indexBegin2, indexEnd2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Without LinkMovementMethod the TextView does not pass taps on to the
                // ClickableSpans.
                desTv.setMovementMethod(LinkMovementMethod.getInstance());
                desTv.setText(spanStr);
                builder.setView(desTv);

                // Back presses and outside taps do not close the dialog; only the two buttons and
                // the two link spans do.
                builder.setCancelable(false);
                builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {

                        // apply writes the flag asynchronously; setting isUserAgreePrivacy right
                        // after lets back handling and onResume see consent at once, and the next
                        // onCreate skips the dialog.
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putBoolean(PRIVACY_KEY, true);
                        editor.apply();

                        dialog.dismiss();

                        instance.isUserAgreePrivacy = true;
                        instance.agreePravicy(false);
                    }
                });

                builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Trace: onCreate opens stage 0 with showDesString and offsets
                        // 61–67/68–74. Pressing 退出 there opens stage 1 with showDesString2 and
                        // offsets 58–64/65–71. Pressing 退出 at stage 1 kills the process.
                        if(stage == 0){
                            dialog.dismiss();
                            instance.showPopAlert(instance.showDesString2,1, 58, 64, 65,71);
                        }else{
                            dialog.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                });

                // Each call replaces privacyDialog, so reShowDialog shows whichever stage was
                // built last.
                privacyDialog = builder.create();
                Window window = privacyDialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setBackgroundDrawableResource(android.R.color.transparent); //设置widow背景为透明

                Display d = getWindowManager().getDefaultDisplay();
                WindowManager.LayoutParams p = privacyDialog.getWindow().getAttributes();  //获取对话框当前的参数值
                // The dialog window is widened to the display's pixel width; the transparent
                // background set above leaves only the title and text views visible.
                p.width = d.getWidth(); //宽度设置为屏幕宽度
                privacyDialog.getWindow().setAttributes(p);

                privacyDialog.show();

            }
        });
    }

}

/*
 * Registration screen: it checks the username and password fields locally, then passes them to
 * UserManager's signUp with a callback. A successful sign-up returns to LoginActivity. A failed
 * one shows the server's message, translated by errorMsg where the text is known. The back label,
 * the hardware back key and a successful sign-up all take the same exit: start LoginActivity, then
 * finish this activity. Touches are also inspected so that DevilUtil can hide the soft keyboard.
 */
package com.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorrevex.social.IAnSocialCallback;
import com.controller.UserManager;
import com.zenvelix.R;
import com.ui.util.DevilUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegiserActicity extends Activity{
    public static  final String TAG = RegiserActicity.class.getSimpleName();
    private EditText etUsername,etPwd,reEtPwd;
    private Button btnSignUp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regiser_acticity);
        initView();
    }
    /**
     * Binds the three input fields and the sign-up button, sets their hints and hint colour, and
     * wires both click handlers.
     */
    private void initView(){
        findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegiserActicity.this, LoginActivity.class));
                // Finishing after starting LoginActivity removes this screen from the back stack,
                // so going back from login does not return here.
                RegiserActicity.this.finish();
            }
        });
        etUsername = (EditText) findViewById(R.id.et_username);
        etUsername.setHint("请输入账号");
        etUsername.setHintTextColor(getResources().getColor(R.color.no9));
        etPwd = (EditText) findViewById(R.id.et_pwd);
        etPwd.setHint("请输入密码");
        etPwd.setHintTextColor(getResources().getColor(R.color.no9));
        // Both password fields use the password transformation, so typed characters are masked on
        // screen while getText still returns the real text.
        etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        reEtPwd = (EditText) findViewById(R.id.et_repwd);
        reEtPwd.setHint("请确认密码");
        reEtPwd.setHintTextColor(getResources().getColor(R.color.no9));
        reEtPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
        btnSignUp = (Button) findViewById(R.id.btn_sign_up);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The || short-circuits, so the password is checked only after the username
                // passes. The user therefore sees at most one validation toast per tap.
                if (!editUserName(etUsername.getText().toString())||!editPass(etPwd.getText().toString())){
                    return;
                }
                // The two passwords are compared only after both format checks pass, so a mismatch
                // toast never hides a format error.
                if (!isSame(etPwd.getText().toString(),reEtPwd.getText().toString())){
                    Toast.makeText(RegiserActicity.this,"两次密码不一致，请重输",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The field texts are read again here rather than cached, so the values sent are
                // exactly what was validated in this same click.
                UserManager.getInstance(RegiserActicity.this).signUp(RegiserActicity.this, etUsername.getText().toString(),etPwd.getText().toString(),new IAnSocialCallback(){
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        try {
                            Toast.makeText(RegiserActicity.this,"注册成功",Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(RegiserActicity.this, LoginActivity.class));
                            RegiserActicity.this.finish();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonObject) {
                        try {
                            // The failure JSON must hold an object "meta" with a string "message".
                            // If either is missing, the JSONException is caught, only the stack
                            // trace is printed, and no toast appears.
                            String msg = jsonObject.getJSONObject("meta").getString("message");
                            Log.e("errorMsg:",msg);
                            Toast.makeText(getBaseContext(), errorMsg(msg), Toast.LENGTH_LONG).show();
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            });
        }
    /**
     * Runs its checks in a fixed order and stops at the first that fails: empty, then character
     * pattern, then at most 20 characters, then at least 6. Each failure shows its own toast and
     * returns false. For example, "ab#" fails the pattern, while "abc" passes the pattern and
     * fails only the minimum length.
     */
    private boolean editPass(String pwd){
        boolean flag = false;
        Pattern p = Pattern.compile("^[a-zA-Z0-9-+*/]+$");//密码格式：数字、英文、+-*/组成的字符串
        Matcher m = p.matcher(pwd);
        // The "+" in the pattern already rejects an empty string, so testing length first is what
        // gives the specific "cannot be empty" message instead of the format message.
        if (pwd.length() ==0){
            Toast.makeText(this,"密码不能为空",Toast.LENGTH_SHORT).show();
        }else if (!m.matches()){
            Toast.makeText(this,"密码格式不正确\n只能是字母、数字和+-*/",Toast.LENGTH_SHORT).show();
        }else if (!(pwd.length()<=20)){
            Toast.makeText(this,"密码长度最多为20位",Toast.LENGTH_SHORT).show();
        }else if (!(pwd.length()>=6)){
            Toast.makeText(this,"密码长度至少为6位",Toast.LENGTH_SHORT).show();
        }else{
            flag = true;
        }
        return flag;
    }
    private boolean editUserName(String userName){
        boolean flag = false;
        Pattern p = Pattern.compile("^[a-zA-Z0-9\\u4e00-\\u9fa5]+$");//用户名的格式：只能是数字、英文、汉字组成的字符串
        Matcher m = p.matcher(userName);
        if (userName.length() ==0){
            Toast.makeText(this,"用户名不能为空",Toast.LENGTH_SHORT).show();
        }else if (!m.matches()){
            Toast.makeText(this,"用户名格式不正确\n只能是中文、字母和数字",Toast.LENGTH_SHORT).show();
        }else if (!(userName.length()<=20)){
            Toast.makeText(this,"账号过长",Toast.LENGTH_SHORT).show();
        }else{
            flag = true;
        }
        return flag;
    }
    /**
     * Maps known server messages to user-facing text. Any other message is shown as it came.
     */
    private String errorMsg(String error){
        // Starts from the raw message, so any text without an entry below is returned unchanged.
        String message = error;
        if ("Already existing username".equals(error)) {
            message = "用户名已存在";
        }else if ("can't resolve host".equals(error)){
            message = "网络未连接";
        }else if ("Invalid username parameter".equals(error)){
            message = "账号不能为空";
        }else if ("Invalid password parameter".equals(error)){
            message = "密码不能为空";
        }
        return message;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Only the key-down of BACK is consumed (the method returns true), sending the user to
        // LoginActivity the same way the back label does; every other key falls through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            startActivity(new Intent(RegiserActicity.this, LoginActivity.class));
            RegiserActicity.this.finish();
            flag = true;
        }else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    private boolean isSame(String pwd,String rePwd){
        boolean flag = false;
        // Case-sensitive exact comparison. Both arguments come from getText().toString(), so
        // neither is null.
        if (pwd.equals(rePwd)){
            flag = true;
        }
        return flag;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Acts only on ACTION_DOWN, where DevilUtil decides from the focused view and the touch
        // whether to hide the keyboard. The event is always passed on to super, so normal touch
        // handling continues either way.
        if (ev.getAction() == MotionEvent.ACTION_DOWN){
            View v = getCurrentFocus();
            if (DevilUtil.isShouldHideInput(v, ev)){
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                DevilUtil.hideSoftInput(v.getWindowToken(), inputMethodManager);
            }
        }

        return super.dispatchTouchEvent(ev);
    }
}

/*
 * Decides at launch whether to sign in automatically with stored credentials or to show the login
 * form, and sends every successful sign-in through afterLogin. onCreate first keeps an optional
 * "payload" extra so that afterLogin can pass it on to StartActivity. Both the automatic and the
 * manual path call UserManager.login with a callback that parses response.user into a User. The
 * automatic path falls back to initView on any failure, so the form is built only when it is
 * needed. afterLogin saves credentials, publishes the user statically and to UserManager, starts
 * the IM connection and remote fetches, then leaves for StartActivity.
 */
package com.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevex.social.AnSocial;
import com.dorrevex.social.IAnSocialCallback;
import com.controller.UserManager;
import com.zenvelix.R;
import com.im.controller.IMManager;
import com.model.User;
import com.ui.util.DevilUtil;
import com.utils.SpfHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity
{
	/**
	 * Set by the first back press and cleared by a task posted 2000 ms later; a second press while
	 * it is true exits.
	 */
	private boolean doubleBackToExistPressedOnce = false;
	 //登录用的edittext
	private EditText etUsername;
	private EditText etPwd;
	
	private AnSocial anSocial;

	public static final String TAG = LoginActivity.class.getSimpleName();
	private Button btnSignIn;
	private Button btnSignUp;

	/**
	 * Static so other screens can read the signed-in user after this activity finishes; it is
	 * assigned only in afterLogin.
	 */
	public static User currentUser;
	/**
	 * Holds the launching intent's "payload" extra, or null when there was none; afterLogin
	 * forwards it to StartActivity.
	 */
	private String payload;
	private TextView tvRegister;
	private TextView tvVistor;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//首先检查是否有intent携带的payload
		checkBundle();
		//自动登录，否则初始化view
		autoSignIn();
	}

	private void autoSignIn()
	{
		// When credentials were saved earlier, sign in with them; the callback either finishes
		// through afterLogin or builds the form.
		if(SpfHelper.getInstance(this).hasSignIn())
		{
			UserManager.getInstance(this).login(
					SpfHelper.getInstance(this).getMyUsername(),
					SpfHelper.getInstance(this).getMyPwd(), new IAnSocialCallback()
					{
						@Override
						public void onFailure(JSONObject response)
						{
							try
							{
								JSONObject meta = response.getJSONObject("meta");
								String errorMsg = meta.getString("message");
								// errorMsg returns an empty string for server messages it does not
								// map, so this toast can be blank.
								Toast.makeText(getBaseContext(), errorMsg(errorMsg), Toast.LENGTH_LONG).show();
								// Falling back to initView leaves the user on a usable form after
								// a stored sign-in fails.
								initView();
							}
							catch (JSONException e)
							{
								e.printStackTrace();
								initView();
							}
						}

						@Override
						public void onSuccess(JSONObject response)
						{
							try
							{
								JSONObject anResponse = response
										.getJSONObject("response");
								JSONObject jsonUser = anResponse.getJSONObject("user");
								User user = new User(jsonUser);
								afterLogin(user);
							}
							catch (JSONException e)
							{
								e.printStackTrace();
								// A malformed success payload is handled like a failure, and the
								// form is shown.
								initView();
							}
						}
					});
		}
		else
		{
			initView();
		}
	}

	private void checkBundle()
	{
		Intent intent = getIntent();
		if(intent.hasExtra("payload"))
		{
			payload = getIntent().getStringExtra("payload");
		}
	}

	private void initEt()
	{
		tvRegister = (TextView) findViewById(R.id.tv_sign_up);
		tvVistor = (TextView) findViewById(R.id.tv_vistor);
		etUsername = (EditText) findViewById(R.id.et_username);
		etUsername.setHintTextColor(getResources().getColor(R.color.no9));
		etUsername.setHint("请输入账号");
		etUsername.setTextColor(getResources().getColor(R.color.no9));
		etPwd = (EditText) findViewById(R.id.et_pwd);
		etPwd.setHintTextColor(getResources().getColor(R.color.no9));
		etPwd.setHint("请输入密码");
		etPwd.setTextColor(getResources().getColor(R.color.no9));
		
		// Masks the typed password characters.
		etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
	}
	
	private void initView()
	{
		// The layout must be set before initEt looks up views; initEt also assigns tvRegister and
		// tvVistor, which the listeners below need.
		setContentView(R.layout.activity_login);
		//设置登录用的控制
		initEt();
		btnSignUp = (Button) findViewById(R.id.btn_sign_up);
		tvRegister.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both links finish this activity, so pressing back later does not return to the
				// login form.
				startActivity(new Intent(LoginActivity.this, RegiserActicity.class));
				finish();
			}
		});
		tvVistor.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//游客模式
				startActivity(new Intent(LoginActivity.this, StartActivity.class));
				finish();
			}
		});
		btnSignIn = (Button) findViewById(R.id.btn_sign_in);
		btnSignIn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The fields are sent exactly as typed, including empty strings; server messages
				// such as "Invalid username parameter" are then translated by errorMsg.
				UserManager.getInstance(LoginActivity.this).login(
						etUsername.getText().toString(),
						etPwd.getText().toString(), new IAnSocialCallback()
						{
							@Override
							public void onFailure(JSONObject response)
							{
								try
								{
									JSONObject meta = response.getJSONObject("meta");
									String errorMsg = meta.getString("message");
									Log.e(TAG, errorMsg);
									Toast.makeText(getBaseContext(), errorMsg(errorMsg), Toast.LENGTH_LONG).show();
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
							}

							@Override
							public void onSuccess(JSONObject response)
							{
								try
								{
									JSONObject anResponse = response
											.getJSONObject("response");
									JSONObject jsonUser = anResponse
											.getJSONObject("user");
									User user = new User(jsonUser);
									Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
									afterLogin(user);
								}
								catch (JSONException e)
								{
									// On a parse failure nothing is shown, and the form stays
									// open.
									e.printStackTrace();
								}
							}
						});
			}
		});
	}

	/**
	 * 登录或者注册时的错误信息转换成提示文字
	 */
	private String errorMsg(String error)
	{
		// The default is returned for any message not matched below; matching uses equals, so it
		// is exact and case-sensitive, and a null error also yields "".
		String str = "";
		
		if("User does not exist".equals(error))
		{
			str = "用户不存在";
		}
		else
		if("can't resolve host".equals(error))
		{
			str = "网络未连接";
		}
		else
		if("Invalid username parameter".equals(error))
		{
			str = "账号不能为空";
		}
		else
		if("Incorrect password".equals(error))
		{
			str = "账号或密码错误";
		}
		else
		if("Invalid password parameter".equals(error))
		{
			str = "密码不能为空";
		}
		
		return str;
	}
	/**
	 * 登录成功后调用，这里处理登录信息的缓存，IM连接
	 */
	private void afterLogin(User user)
	{
		//登录成功后存储登录信息
		if(!SpfHelper.getInstance(this).hasSignIn())
		{
			// Credentials are saved only when none are stored yet. On the automatic path hasSignIn
			// is already true, so the form fields, which were never built, are not read.
			SpfHelper.getInstance(this).saveUserInfo(
					etUsername.getText().toString(),
					etPwd.getText().toString());
		}
		
		currentUser = user;
		Log.e(TAG, "clientId:" + user.userName);
		// 收到的user
		IMManager.getInstance(this).connect(user.clientId);
		UserManager.getInstance(this).setCurrentUser(user);
		//去拉好友列表
		IMManager.getInstance(this).fetchAllRemoteTopic();
		UserManager.getInstance(this).fetchMyRemoteFriend(null);
		Intent i = new Intent(LoginActivity.this, StartActivity.class);
		// The payload is forwarded only when the launching intent carried one.
		if(payload != null)
		{
			i.putExtra("payload", payload);
		}
		startActivity(i);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		final Handler h = new Handler();
		final Runnable r = new Runnable()
		{
			public void run()
			{
				doubleBackToExistPressedOnce = false;
			}
		};

		// On the first press, arm the flag, show a toast and schedule the reset after 2000 ms. A
		// second press inside that window falls through to the default back handling.
		if(!doubleBackToExistPressedOnce)
		{
			this.doubleBackToExistPressedOnce = true;
			Toast.makeText(this, "按两次退出", Toast.LENGTH_SHORT).show();
			h.postDelayed(r, 2000);
		}
		else
		{
			h.removeCallbacks(r);
			super.onBackPressed();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// On each touch-down, DevilUtil decides whether this touch should hide the focused view's
		// keyboard. If so, the keyboard is hidden through that view's window token; the event is
		// always passed on afterwards.
		if(ev.getAction() == MotionEvent.ACTION_DOWN)
		{
			View v = getCurrentFocus();
			if(DevilUtil.isShouldHideInput(v, ev))
			{

				InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				DevilUtil.hideSoftInput(v.getWindowToken(), im);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}

/*
 * Lists users found through the stored message history and sends a small binary message to a
 * user's client when their row is tapped. onCreate reads the history from DataBaseManager in
 * getMsg. For each record, getUser requests that user from users/get.json and appends the parsed
 * User to userList. Only when history exists does initData build the list and start a remote user
 * search, whose completion refreshes the adapter on the UI thread. The asynchronous getUser
 * callbacks and that refresh share userList.
 */
package com.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocial;
import com.dorrevex.social.AnSocialMethod;
import com.dorrevex.social.IAnSocialCallback;
import com.controller.UserManager;
import com.zenvelix.R;
import com.zenvelix.database.DataBaseManager;
import com.im.controller.IMManager;
import com.model.User;
import com.utils.UserListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends TitleActivity
{
	private DataBaseManager mDataBaseManager;
	private ListView lvMsg;
	private SimpleAdapter adapter;
	/**
	 * getMsg replaces this with the database result, so the empty list made in onCreate is only a
	 * starting value.
	 */
	private ArrayList<Map<String, String>> mMsgHistoryDataList;
	private UserListAdapter mUserListAdapter;
	/**
	 * Filled asynchronously by getUser callbacks and read when the search callback refreshes the
	 * adapter.
	 */
	private List<User> userList;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		userList = new ArrayList<User>();
		mMsgHistoryDataList = new ArrayList<Map<String, String>>();
		setContentView(R.layout.activity_message);
		//激活数据库
		mDataBaseManager = new DataBaseManager(this);
		initView();
		// The list and its adapter are set up only when history exists; with none, the screen
		// shows just the title bar.
		if(getMsg())
		{
			initData();
		}
	}

	private void initData()
	{
		UserManager.getInstance(MessageActivity.this).searchRemoteUser("", new UserManager.FetchUserCallback()
		{
			@Override
			public void onFinish(List<User> users)
			{
				// The adapter update is posted with runOnUiThread, so it runs on the main thread
				// whichever thread delivers the callback.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						mUserListAdapter.applyData(userList,  null);
					}
				});
			}
		});
		// setListView creates mUserListAdapter, which the search callback uses.
		setListView();
	}

	private void initView()
	{
		setTitle("消息");
		setBackgroundColor(Color.rgb(0xee, 0xed, 0xed));
		showBackwardView(R.string.button_backward, true);
	}

	private void setListView()
	{
		lvMsg = (ListView) findViewById(R.id.lv_msg);
		// A null divider together with zero height removes the row separators.
		lvMsg.setDivider(null);
		lvMsg.setDividerHeight(0);
		mUserListAdapter = new UserListAdapter(this);
		lvMsg.setAdapter(mUserListAdapter);
		onItemClick(lvMsg);
	}
	/**
	 * 监听listView的点击事件
	 */
	private void onItemClick(ListView lv)
	{
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{

				Map<String, String> c_data = new HashMap<String, String>();
				// 向选中的用户发送二进制数据
				try
				{
					// Sends a one-byte array to the tapped user's clientId with an empty
					// custom-data map; the returned message id is only logged.
					String messgeId = IMManager.getInstance(MessageActivity.this).getAnIM().sendBinary(mUserListAdapter.getItem(position).clientId, new byte[1], "test", c_data);
					
					Log.e("sendBin", messgeId);
				}
				catch (ArrownockException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	private boolean getMsg()
	{
		mMsgHistoryDataList = mDataBaseManager.getMsgData();
		
		// Returns true when at least one history row exists; each row starts one getUser request.
		if(!mMsgHistoryDataList.isEmpty())
		{
			for (int i = 0; i < mMsgHistoryDataList.size(); i++)
			{
				//取出每个userId,去取user
				String userId = mMsgHistoryDataList.get(i).toString().substring(5, 29);
				Log.e("msg:", userId);	
				getUser(userId);
			}
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * 根据userId取user,加入userList
	 */
	private void getUser(String userId)
	{
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("user_ids", userId);
		try
		{
			// A new AnSocial is created for each request from the app_key string resource; a
			// constructor exception is caught below and only printed.
			AnSocial anSocial= new AnSocial(this,getString(R.string.app_key));
			anSocial.sendRequest("users/get.json", AnSocialMethod.GET, params, new IAnSocialCallback()
			{
				@Override
				public void onFailure(JSONObject response)
				{
					try
					{
						String errMessage = response.getJSONObject("meta").getString("message");
						Log.e("user", "the error message: " + errMessage);

					}
					catch (Exception e)
					{
						Log.e("user", e.toString());
					}
				}
				@Override
				public void onSuccess(JSONObject response)
				{
					try
					{
						// Each entry of response.users is parsed and appended. An exception is
						// only logged, so a bad entry also skips every entry after it.
						JSONArray usersArray = response.getJSONObject("response").getJSONArray("users");
						for (int i = 0; i < usersArray.length(); i++)
						{
							JSONObject user = (JSONObject) usersArray.get(i);
							Log.e("user", "" + user.get("username"));
							
							Log.e("user", "Json:" + user.toString());
							User usr = new User();
							
							usr.parseJSON(user);
							userList.add(usr);
							Log.e("user", "userList:" + userList.size());
						}
					}
					catch (Exception e)
					{
						Log.e("user", e.toString());
					}

				}
			});
		}
		catch (ArrownockException e1)
		{
			e1.printStackTrace();
		}

	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
}

/*
 * Lets a user type a name, search remote users and list them; tapping a listed user sends that
 * user's clientId a small binary message through the IM client. The search button's click handler
 * marks one of two indicator icons and, if the field is not empty, calls fillRemoteData, whose
 * callback hands the result list to the shared adapter on the UI thread. While a user is logged in
 * the activity also observes IMManager; any notification flips isUpdata, and both back paths then
 * return RESULT_OK to the caller.
 */
package com.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevex.exception.ArrownockException;
import com.dorrevex.social.AnSocial;
import com.controller.UserManager;
import com.zenvelix.R;
import com.im.controller.IMManager;
import com.model.User;
import com.utils.UserListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SearchActivity extends TitleActivity implements Observer {

    private Button mBackButton;
    private EditText editSearch;// 搜索栏
    private TextView btPeopleSearch, btThingSearch;// 搜索人、搜索物品
    private TextView btSearch;// 开始搜索按钮
    private ImageView ivSearchPeople, ivSearchThing;// 两种搜索方式的提示标志
    /**
     * Set by update() when IMManager notifies its observers; once true it stays true for this
     * activity, and leaving by either back path then reports RESULT_OK.
     */
    private boolean isUpdata = false;
    private UserListAdapter mUserListAdapter;
    private ListView mListView;
    private AnSocial anSocial;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The observer is added only when someone is logged in; onDestroy removes it either way,
        // which java.util.Observable treats as a no-op when it was never added.
        if (LoginActivity.currentUser != null) {
            IMManager.getInstance(this).addObserver(this);
        }
        setContentView(R.layout.activity_search);
        initView();
    }
    private void initView() {

        editSearch = (EditText) findViewById(R.id.et_search);
        btPeopleSearch = (TextView) findViewById(R.id.tv_search_people);
        btThingSearch = (TextView) findViewById(R.id.tv_search_thing);
        ivSearchPeople = (ImageView) findViewById(R.id.show_searchpeople);
        ivSearchThing = (ImageView) findViewById(R.id.show_searchthing);
        btSearch = (TextView) findViewById(R.id.search);

        setTitle("搜索");
        setBackgroundColor(Color.rgb(250, 250, 250));
        showBackwardView(R.string.button_backward, true);
        mBackButton = (Button) findViewById(R.id.button_backward);
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isUpdata) {
                    setResult(RESULT_OK);
                }
                onBackPressed();
            }
        });
        // If the SDK constructor throws, the stack trace is printed and anSocial stays null.
        try {
            anSocial = new AnSocial(this, getString(R.string.app_key));
        } catch (ArrownockException e) {
            e.printStackTrace();
        }
        setClickPeople(btSearch);
        setClickThing(btSearch);
    }

    /**
     * Installs the people-search click handler on tv and builds the result list: the ListView, a
     * fresh UserListAdapter stored in mUserListAdapter, and an item handler that messages the
     * tapped user.
     */
    private void setClickPeople(TextView tv) {

        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ivSearchPeople.setVisibility(View.VISIBLE);
                ivSearchThing.setVisibility(View.INVISIBLE);

                // An empty field starts no request, so the list keeps its previous results.
                if (editSearch.getText().length() > 0) {
                    fillRemoteData(editSearch.getText().toString());
                }



            }
        });

        mListView = (ListView) findViewById(R.id.lv_search);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mUserListAdapter = new UserListAdapter(this);
        mListView.setAdapter(mUserListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Map<String, String> extraData = new HashMap<String, String>(); // 传进去的参数key:value这种形式
                try {
                    // Looks up the tapped row's User by position in the adapter and sends its
                    // clientId a one-byte binary payload with the shown type string and an empty
                    // extra map; the returned string is logged, and a failure only prints a stack
                    // trace.
                    String result = IMManager.getInstance(SearchActivity.this).getAnIM()
                            .sendBinary(mUserListAdapter.getItem(position).clientId, new byte[1], "test", extraData);
                    Log.e("sendBin", result);
                } catch (ArrownockException e) {
                    e.printStackTrace();
                }
            }



        });

    }

    /**
     * Same wiring as setClickPeople, except the click shows the thing indicator and hides the
     * people one; it also gives mListView a new UserListAdapter stored in mUserListAdapter.
     */
    private void setClickThing(TextView tv) {

        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ivSearchPeople.setVisibility(View.INVISIBLE);
                ivSearchThing.setVisibility(View.VISIBLE);

                if (editSearch.getText().length() > 0) {
                    fillRemoteData(editSearch.getText().toString());
                }
            }
        });

        mListView = (ListView) findViewById(R.id.lv_search);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mUserListAdapter = new UserListAdapter(this);
        mListView.setAdapter(mUserListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Map<String, String> extraData = new HashMap<String, String>(); // 传进去的参数key:value这种形式
                try {
                    String result = IMManager.getInstance(SearchActivity.this).getAnIM()
                            .sendBinary(mUserListAdapter.getItem(position).clientId, new byte[1], "test", extraData);
                    Log.e("sendBin", result);
                } catch (ArrownockException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching here keeps IMManager from calling update() on a destroyed activity.
        IMManager.getInstance(this).deleteObserver(this);
    }

    /**
     * Starts a remote search for username; the list is swapped inside runOnUiThread because the
     * adapter and its ListView may only be touched on the UI thread, whatever thread the callback
     * arrives on. Each finished callback replaces the shown list, so with overlapping searches the
     * last one to finish wins.
     */
    public void fillRemoteData(String username) {
        UserManager.getInstance(this).searchRemoteUser(username, new UserManager.FetchUserCallback() {
            @Override
            public void onFinish(final List<User> users) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mUserListAdapter.applyData(users, null);
                    }
                });
            }
        });



    }




    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the ACTION_DOWN of the back key is handled; returning true consumes it so
        // super.onKeyDown does not run a second back action, and RESULT_OK is set first so it is
        // in place before the activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isUpdata) {
                setResult(RESULT_OK);
            }
            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition override comes after super.onBackPressed so the fade-in and slide-out
        // pair applies to the exit just started.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }

    @Override
    public void update(Observable observable, Object data) {
        // The observable and data are ignored; any notification counts as a change.
        isUpdata = true;
    }

}

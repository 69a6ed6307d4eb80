/*
 * Builds the personal tab's wall from the signed-in user's local friends. loadWall gathers their
 * user ids and the user's own id into a set, then hands WallView a new WallManager for those ids.
 * Both onResume and onHiddenChanged call loadWall, so the wall reloads when the fragment first
 * shows and each time a tab switch unhides it. The buttons wired in onViewCreated belong to the
 * host activity, so the host's layout must contain imageView_find and profile_add.
 */
package com.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.controller.UserManager;
import com.controller.WallManager;
import com.model.User;
import com.ui.activity.LoginActivity;
import com.ui.activity.PostActivity;
import com.ui.activity.SearchActivity;
import com.view.WallView;
import com.zenvelix.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The "personal" tab: the wall of the signed-in user and the users they follow. The wall loads
 * again each time the tab shows. The host's title bar buttons search users (imageView_find) and
 * write a post (profile_add). A visitor sees an empty wall, and the buttons do nothing.
 */
public class ProfileFragment extends Fragment {
	private WallView mWallView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mWallView = (WallView) view.findViewById(R.id.profile_wallView);
		// The listener goes on the host's view. Whichever ProfileFragment made its view last
		// decides what these buttons do.
		getActivity().findViewById(R.id.imageView_find).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(SearchActivity.class);
			}
		});
		getActivity().findViewById(R.id.profile_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				open(PostActivity.class);
			}
		});
	}

	private void open(Class<?> activity) {
		// A null LoginActivity.currentUser means no one is signed in, and the tap is ignored.
		if (LoginActivity.currentUser != null) {
			startActivity(new Intent(getActivity(), activity));
			getActivity().overridePendingTransition(R.anim.push_up_in, android.R.anim.fade_out);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs while the fragment is hidden behind another tab. This check keeps a
		// hidden wall from loading.
		if (!isHidden()) {
			loadWall();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			loadWall();
		}
	}

	private void loadWall() {
		if (LoginActivity.currentUser == null) {
			return;
		}
		// Read once, before the friends arrive. The callback uses the user who was current when
		// the load began.
		final User me = UserManager.getInstance(getActivity()).getCurrentUser();
		final String wallId = getString(R.string.wall_id);
		UserManager.getInstance(getActivity()).getMyLocalFriends(new UserManager.FetchUserCallback() {
			@Override
			public void onFinish(List<User> data) {
				Set<String> userIds = new HashSet<String>();
				for (User u : data) {
					userIds.add(u.userId);
				}
				// The user's own id is added to the friends' ids. Being a set, it holds the id
				// once even if the friends list already has it.
				userIds.add(me.userId);
				// A fresh WallManager is made each time. WallView starts fetching posts as soon as
				// it receives one.
				mWallView.setWallManager(new WallManager(getActivity(), wallId, userIds, ""));
			}
		});
	}
}

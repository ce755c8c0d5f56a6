/*
 * Sign-up tab shown by MainActivity: it inflates fragment_signup and makes its three text entries
 * open the notice, online consultation and free trial screens.
 */
package com.edu.interest.learncar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SignUpFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_signup, container, false);
		view.findViewById(R.id.tv_notice).setOnClickListener(this);
		view.findViewById(R.id.tv_online_consult).setOnClickListener(this);
		view.findViewById(R.id.tv_learn).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_notice:
			// getActivity() supplies the context, since a Fragment is not one.
			startActivity(new Intent(getActivity(), SignUpNoticeActivity.class));
			break;
		case R.id.tv_online_consult:
			startActivity(new Intent(getActivity(), OnlineConsultActivity.class));
			break;
		case R.id.tv_learn:
			startActivity(new Intent(getActivity(), FreeLearnActivity.class));
			break;
		}
	}
}

package com.edu.interest.learncar;

import com.edu.interest.learncar.bean.TrainItem;
import com.edu.interest.learncar.database.CollectionDB;

import java.util.ArrayList;

/**
 * Pages through the favourite questions of one type. Answering works as in ErrorTrainActivity, and
 * the top-right icon removes the current question from the favourites.
 */
public class CollectionTrainActivity extends ErrorTrainActivity {

	@Override
	protected String getTopTitle() {
		return "我的收藏";
	}

	@Override
	protected ArrayList<TrainItem> queryAll(String type) {
		return new CollectionDB(this).queryAll(type);
	}

	@Override
	protected void deleteById(String id, String type) {
		new CollectionDB(this).deleteById(id, type);
	}
}

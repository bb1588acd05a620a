package com.telnoria.dangdut_koplo_terbaru_2020_offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, in the order they arrive. */
final class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new ArrayList<>();

	Broadcasts(Context context, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		// Matches the CATEGORY_DEFAULT the services add to their broadcasts.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// LocalBroadcastManager delivers on the main thread, the thread the tests read this list
		// from.
		received.add(intent);
	}

	/** The actions received, each without the given prefix. */
	List<String> actions(String prefix) {
		List<String> actions = new ArrayList<>();
		// replace removes every occurrence, not only a leading one. Example: prefix "x.broadcast."
		// turns "x.broadcast.ERROR" into "ERROR".
		for (Intent intent : received) actions.add(intent.getAction().replace(prefix, ""));
		return actions;
	}
}

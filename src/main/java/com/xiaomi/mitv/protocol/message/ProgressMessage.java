/*
 * Progress report as Control type 2 carrying progress, total and status values, read from and
 * written to a nested 'progress' JSON object.
 */
package com.xiaomi.mitv.protocol.message;

import org.json.JSONObject;

import com.xiaomi.mitv.transport.common.json.IntentBuilder;
import com.xiaomi.mitv.transport.common.json.JsonSerializable.JsonParser;

final class ProgressMessage extends Control {
	public final static JsonParser<ProgressMessage> PARSER = new JsonParser<ProgressMessage>() {
		// Missing fields read as 0, and a null object or missing 'progress' gives a message with
		// all three values 0.
		@Override
		public ProgressMessage parse(JSONObject object) {
			if (object != null) {
				JSONObject progress = object.optJSONObject("progress");
				if (progress != null) {
					int state = progress.optInt("progress");
					int total = progress.optInt("total");
					int status= progress.optInt("status");
					return new ProgressMessage(state, total, status);
				}
			}
			return new ProgressMessage(0, 0, 0);
		}
	};

	private int progress;
	private int total;
	private int status;

	ProgressMessage(int p, int t, int s) {
		super(2);
		progress = p;
		total = t;
		status= s;
	}

	int getProgress() {
		return progress;
	}

	int getTotal() {
		return total;
	}

	@Override
	public JSONObject toJson() {
		IntentBuilder progress = new IntentBuilder()
				.put("progress", this.progress)
				.put("status", this.status)
				.put("total", this.total);

		return new IntentBuilder(super.toJson())
				.put("progress", progress)
				.build();
	}
}

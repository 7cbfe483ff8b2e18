/*
 * Models a remote method call message of Control type 0, carrying a method name, call arguments
 * and a return value, and converts it to and from JSON. PARSER reads the 'method' object and picks
 * the return form by its keys: a data-channel DataReturn or a ResultReturn holding a JSON result.
 * toJson nests the method fields under 'method' alongside what Control.toJson writes, and
 * MethodArgs turns the 'args' array into Java objects on parse.
 */
package com.xiaomi.mitv.protocol.message;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

import com.xiaomi.mitv.transport.common.json.IntentBuilder;
import com.xiaomi.mitv.transport.common.json.JsonSerializable;
import com.xiaomi.mitv.transport.common.json.JsonSerializable.JsonParser;

final class MethodMessage extends Control {

	/**
	 * A null object or a missing 'method' gives a message with all three fields null rather than
	 * null itself.
	 */
	static final JsonParser<MethodMessage> PARSER = new JsonParser<MethodMessage>() {
		@Override
		public MethodMessage parse(JSONObject object) {
			JSONObject method = object != null ? object.optJSONObject("method") : null;
			if (method == null) return new MethodMessage(null, null, null);

			String name = method.optString("methodName", null);
			MethodArgs args = MethodArgs.PARSER.parse(method.optJSONObject("methodCall"));
			JSONObject returnObject = method.optJSONObject("methodReturn");
			// a data channel return carries "finish" or "dataInfo", anything else is a plain result
			DataReturn returnValue = returnObject != null && (returnObject.has("finish") || returnObject.has("dataInfo"))
					? DataReturn.PARSER.parse(method.optJSONObject("methodReturn"))
					: ResultReturn.PARSER2.parse(method.optJSONObject("methodReturn"));
			return new MethodMessage(name, args, returnValue);
		}
	};

	private MethodArgs callArgs;
	private DataReturn returnValue;
	private String methodName;

	MethodMessage(String methodName, MethodArgs callArgs) {
		this(methodName, callArgs, null);
	}

	MethodMessage(String methodName, DataReturn returnValue) {
		this(methodName, null, returnValue);
	}

	MethodMessage(String methodName, MethodArgs callArgs, DataReturn returnValue) {
		super(0);
		this.returnValue = returnValue;
		this.callArgs = callArgs;
		this.methodName = methodName;
	}

	@Override
	public JSONObject toJson() {
		// methodCallID is always written as 0.
		IntentBuilder method = new IntentBuilder()
				.put("methodCallID", 0)
				.put("methodName", methodName)
				.put("methodCall", callArgs)
				.put("methodReturn", returnValue);

		return new IntentBuilder(super.toJson())
				.put("method", method)
				.build();
	}

	MethodArgs getArgs() {
		return callArgs;
	}

	DataReturn getReturnValue() {
		return returnValue;
	}

	String getMethodName() {
		return methodName;
	}

	static class DataReturn implements JsonSerializable {
		/**
		 * status defaults to 0 and finish to true when absent. Status 0 means a data chunk
		 * described by dataInfo; any other status builds a status-only return with no region.
		 */
		private final static JsonParser<DataReturn> PARSER = new JsonParser<DataReturn>() {
			@Override
			public DataReturn parse(JSONObject object) {
				if (object == null) return null;

				int state = object.optInt("status");
				boolean finished = object.optBoolean("finish", true);

				if (state == 0) {
					ChunkRegion region = ChunkRegion.PARSER.parse(object.optJSONObject("dataInfo"));
					return new DataReturn(region, finished);
				} else {
					return new DataReturn(state, finished);
				}
			}
		};

		/**
		 * Protected so ResultReturn.toJson can write it.
		 */
		protected int status = 0;
		private boolean finished;
		private ChunkRegion dataInfo;

		DataReturn(ChunkRegion region, boolean finished) {
			this.dataInfo = region;
			this.finished = finished;
		}

		/**
		 * Always marks the return finished and clears the region, whatever finished value is
		 * passed.
		 */
		DataReturn(int code, boolean finished) {
			this.status = code;
			this.finished = true;
			this.dataInfo = null;
		}

		int getStatus() {
			return status;
		}

		boolean isFinished() {
			return finished;
		}

		ChunkRegion getDataInfo() {
			return dataInfo;
		}

		/**
		 * Always writes 'finish', so a serialized DataReturn is parsed back as a DataReturn by
		 * MethodMessage.PARSER.
		 */
		@Override
		public JSONObject toJson() {
			return new IntentBuilder()
					.put("status", status)
					.put("finish", finished)
					.put("dataInfo", dataInfo)
					.build();
		}
	}

	/**
	 * Return holding a JSON result object; always finished, with no data region.
	 */
	static class ResultReturn extends DataReturn {

		private final static JsonParser<ResultReturn> PARSER2 = new JsonParser<ResultReturn>() {
			@Override
			public ResultReturn parse(JSONObject object) {
				if (object == null) return null;

				int state = object.optInt("status");
				JSONObject result = object.optJSONObject("result");
				return new ResultReturn(state, result);
			}
		};

		private JSONObject result;


		JSONObject getResult() {
			return result;

		}

		ResultReturn(int code, JSONObject result) {
			super(code, true);
			this.result = result;
		}


		/**
		 * Writes no 'finish' or 'dataInfo' key, so MethodMessage.PARSER parses it back as a
		 * ResultReturn; error_msg is always empty.
		 */
		@Override
		public JSONObject toJson() {
			return new IntentBuilder()
					.put("status", status)
					.put("error_msg", "")
					.put("result", result)
					.build();
		}

	}

	static class MethodArgs implements JsonSerializable {
		final static JsonParser<MethodArgs> PARSER = new JsonParser<MethodArgs>() {
			@Override
			public MethodArgs parse(JSONObject object) {
				// A null object or missing 'args' array gives null rather than empty args.
				// Example: args [1, [2, 3], null] gives {1, {2, 3}, null}; only one nesting level
				// is unpacked, and inner elements are kept as JSONArray.opt returns them.
				if (object == null) return null;

				JSONArray objState = object.optJSONArray("args");
				if (objState == null) return null;

				Object[] state = new Object[objState.length()];
				for (int i = 0; i < state.length; i++) {
					Object arg = objState.opt(i);
					// nested arrays become Object[], JSON null becomes Java null
					if (arg instanceof JSONArray) {
						JSONArray array = (JSONArray) arg;
						Object[] subArg = new Object[array.length()];
						for (int j = 0; j < subArg.length; j++) {
							subArg[j] = array.opt(j);
						}
						state[i] = subArg;
					} else {
						if (arg == JSONObject.NULL) {
							state[i] = null;
						} else state[i] = arg;
					}
				}

				return new MethodArgs(state);
			}
		};

		private Object[] args;

		Object[] getArgs() {
			return args;
		}

		MethodArgs(Object[] args) {
			this.args = args;
		}

		/**
		 * Only Collection elements become nested arrays; other values, arrays included, go to
		 * JSONArray.put as they are. useDataChannelReturn is always true.
		 */
		@Override
		public JSONObject toJson() {
			JSONArray array = new JSONArray();
			if (args != null) {
				for (Object arg : args) {
					if (arg instanceof Collection) {
						JSONArray subArg = new JSONArray();
						for (Object item : (Collection<?>) arg) {
							subArg.put(item);
						}
						array.put(subArg);
					}
					else {
						array.put(arg);
					}
				}
			}
			return new IntentBuilder()
					.put("args", array)
					.put("useDataChannelReturn", true)
					.build();
		}
	}
}

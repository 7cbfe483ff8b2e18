/*
 * Parses a service's extra-data string into typed fields that the getters then expose. The string
 * is a run of segments, each a single length character followed by that many characters of
 * "key=value". Each call to parseExtraData first resets a fixed set of fields to defaults, then
 * walks the segments and overwrites a field for each key it recognizes. It returns false on a
 * malformed segment or an unparsable number. Fields set before the failure keep their new values.
 */
package com.evlerio.airkan.common;

public class MdnsExtraData {
	private int photoPort;
	private int screenWidth;
	private int screenHeight;
	private ProtocolInfo protocolVersion = null;
	private int platformId = 0;
	private String serverAddress = null;
	private String musicVersion;
	private String usingMac;
	private boolean screenOn;
	private int serverPort;
	private int photoPortSecondary;

	public String getApMac() {
		return apMac;
	}

	private String apMac;
	
	private int operator;

	public int getOperator() {
		return operator;
	}

	/**
	 * Reset to "-1" at the start of every parse, so it stays "-1" when the data has no rid key.
	 */
	private String rid = "-1";

	private String mac;
	private String sensor;

	private int rpid;

	/**
	 * This and the fields below it keep their values between calls because parseExtraData never
	 * resets them. A key missing from a later string therefore leaves the value from an earlier
	 * parse in place.
	 */
	private int wol = -1;
	private String miVersion = "";
	private String amac = "";
	private String protVerText = "16777494";
	private int versionCode = 0;
	public String getProtVerText() {
		return protVerText;
	}

	public String getAmac() {
		return amac;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getMiVersion() {
		return miVersion;
	}

	public int getWol() {
		return wol;
	}

	public String getRid() {
		return rid;
	}

	private String cp = "";

	public boolean parseExtraData(String extraData) {
		// extra data is a sequence of segments, each a length char followed by "key=value"
		final String TAG = "MdnsExtraData";
		// Only the fields assigned here return to defaults on each call; the others (apMac,
		// operator, wol, miVersion, amac, protVerText, versionCode, cp, musicVersion) carry over
		// from earlier calls.
		photoPort = 6089;
		screenWidth = 1280;
		screenHeight = 720;
		protocolVersion = null;
		platformId = 0;
		rpid = -1;
		serverAddress = null;
		mac = null;
		sensor = null;
		usingMac = null;
		screenOn = true;
		serverPort = 6088;
		photoPortSecondary = 6089;
		rid = "-1";

        // A null or empty string is a success that leaves every reset field at its default.
        if (extraData == null || extraData.length() == 0) {
            Logger.info(TAG, "no extra data");
            return true;
        }

		int startPos = 0;
		do {
			int len = extraData.charAt(startPos);
			// If a declared length runs past the end of the string, the whole parse fails rather
			// than reading a partial segment.
			if (startPos + len + 1 > extraData.length()) {
				Logger.warn(TAG, "invalid extra data");
				return false;
			}
			String data;
			try {
				data = extraData.substring(startPos + 1, startPos + len + 1);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return false;
			}

			// A value that contains "=" splits into more than two parts. An empty value such as
			// "key=" splits into one part, because split drops trailing empty strings. Both cases
			// go to the invalid-segment branch and are skipped.
			String[] entry = data.split("=");
			if (entry != null && entry.length == 2) {
				// Keys match case-insensitively. For numeric keys, a value that is not a number
				// ends the parse with false.
				if ("photoport".equalsIgnoreCase(entry[0])) {
					// get port
					try {
						photoPort = Integer.valueOf(entry[1]);
					} catch (NumberFormatException e) {
						Logger.error(TAG, data + " format is not correct."
								+ e.toString());
						return false;
					}
				} else if ("scrnw".equalsIgnoreCase(entry[0])) {
					// get screen width
					try {
						screenWidth = Integer.valueOf(entry[1]);
					} catch (NumberFormatException e) {
						Logger.error(TAG, data + " format is not correct."
								+ e.toString());
						return false;
					}
				} else if ("scrnh".equalsIgnoreCase(entry[0])) {
					// get screen height
					try {
						screenHeight = Integer.valueOf(entry[1]);
					} catch (NumberFormatException e) {
						Logger.error(TAG, data + " format is not correct."
								+ e.toString());
						return false;
					}
				} else if ("protver".equalsIgnoreCase(entry[0])) {
					// create an protocol data if not created before.
					try {
						if (protocolVersion == null) {
							protocolVersion = new ProtocolInfo();
						}
						// Stores both the parsed code and the raw text, so getProtVerText returns
						// exactly what was received.
						int version = Integer.valueOf(entry[1]);
						protocolVersion.setCode(version);
						protVerText = entry[1];
					} catch (NumberFormatException e) {
						Logger.error(TAG, data + " format is not correct."
								+ e.toString());
						return false;
					}
				} else if ("prottext".equalsIgnoreCase(entry[0])) {
					try {
						// protocolVersion is reset to null at the start of each parse, so prottext
						// must follow protver in the same string or the whole parse fails.
						if (protocolVersion == null) {
							Logger.warn(TAG, "invalid order");
							return false;
						}
						String description = entry[1];
						protocolVersion.setDescription(description);
					} catch (NumberFormatException e) {
						Logger.error(TAG, data + " format is not correct."
								+ e.toString());
						return false;
					}
				} else if ("platform_id".equalsIgnoreCase(entry[0])) {
					try {
						platformId = Integer.valueOf(entry[1]);
					} catch (NumberFormatException e) {
						Logger.error(TAG, data + " format is not correct."
								+ e.toString());
						return false;
					}
				} else if ("server_address".equalsIgnoreCase(entry[0])) {
					try {
						serverAddress = entry[1];
					} catch (NumberFormatException e) {
						Logger.error(TAG, data + " format is not correct."
								+ e.toString());
						return false;
					}
				} else if ("music_version".equalsIgnoreCase(entry[0])) {
					try {
						musicVersion = entry[1];
					} catch (Exception e) {
						return false;
					}
				} else if ("mac".equalsIgnoreCase(entry[0])) {
					try {
						mac = entry[1];
					} catch (Exception e) {
						return false;
					}
				} else if ("sensor".equalsIgnoreCase(entry[0])) {
					try {
						sensor = entry[1];
					} catch (Exception e) {
						return false;
					}
				} else if ("rpid".equalsIgnoreCase(entry[0])) {
					try {
						rpid = Integer.valueOf(entry[1]);
					} catch (Exception e) {
						return false;
					}
				} else if ("usingmac".equalsIgnoreCase(entry[0])) {
					try {
						usingMac = entry[1];
					} catch (Exception e) {
						return false;
					}
				} else if ("isScrOn".equalsIgnoreCase(entry[0])) {
					try {
						// Only the number 1 means the screen is on; any other number means off,
						// and a non-number fails the parse.
						screenOn = (1 == Integer.valueOf(entry[1]));
					} catch (Exception e) {
						return false;
					}
				} else if ("serverport".equalsIgnoreCase(entry[0])) {
					try {
						serverPort = Integer.valueOf(entry[1]);
					} catch (Exception e) {
						return false;
					}
				} else if ("photoport".equalsIgnoreCase(entry[0])) {
					try {
						photoPortSecondary = Integer.valueOf(entry[1]);
					} catch (Exception e) {
						return false;
					}
				} else if ("rid".equalsIgnoreCase(entry[0])) {
					try {
						rid = entry[1];
					} catch (Exception e) {
						return false;
					}
				} else if ("apmac".equalsIgnoreCase(entry[0])) {
					try {
						apMac = entry[1];
					} catch (Exception e) {
						return false;
					}
				} else if ("operator".equalsIgnoreCase(entry[0])) {
					try {
						operator = Integer.parseInt(entry[1]);
					} catch (Exception e) {
						return false;
					}
				} else if ("wol".equalsIgnoreCase(entry[0])) {
					try {
						wol = Integer.parseInt(entry[1]);
					} catch (Exception e) {
						return false;
					}
				} else if ("miversion".equalsIgnoreCase(entry[0])) {
					try {
						miVersion = entry[1];
					} catch (Exception e) {
						return false;
					}
				} else if ("amac".equalsIgnoreCase(entry[0])) {
					try {
						amac = entry[1];
					} catch (Exception e) {
						return false;
					}
				} else if ("CP".equalsIgnoreCase(entry[0])) {
					try {
						cp = entry[1];
					} catch (Exception e) {
						return false;
					}
				} else if ("VC".equalsIgnoreCase(entry[0])) {
					try {
						versionCode = Integer.parseInt(entry[1]);
					} catch (Exception e) {
						return false;
					}
				} else {
					// An unknown key is logged and skipped; it does not fail the parse.
					Logger.warn(TAG, "not known field:" + data);
				}
				// Advances past the length character and the segment body to the next length
				// character.
				startPos += (len + 1);
			} else {
				// A segment without exactly one "=" split is skipped, but the walk still advances
				// by its declared length.
				startPos += (len + 1);
				Logger.warn(TAG, "invalid segment");
			}
		} while (startPos < extraData.length());
		return true;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public ProtocolInfo getProtocolVersion() {
		return protocolVersion;
	}

	public int getPlatformId() {
		return platformId;
	}

	public String getMac() {
		return mac;
	}
}

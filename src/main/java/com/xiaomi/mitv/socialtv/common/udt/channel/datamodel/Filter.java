/*
 * Describes which kinds of package information to fetch, as a two-level bitmask. The first level
 * picks categories such as package, activities or signatures, and each set first-level bit can
 * carry its own second-level mask that selects fields within that category. Second-level masks
 * live in a 32-slot array indexed by the bit position of their first-level bit. The constructor
 * and checkFormat require exactly one second-level value per set first-level bit, given in
 * ascending bit order.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Filter {
    public static final String TAG = "Filter";
    public static final int GET_NONE = 0; // no any information
    public static final int GET_ALL = 0xFFFFFFFF;     // all informations

    public static final int GET_SIGNATURES = 0x80;
    public static final int GET_CONFIGURATIONS = 0x400;
    public static final int GET_PERMISSIONS = 0x200;
    public static final int GET_GIDS = 0x100;
    public static final int GET_PROVIDERS = 0x020;
    public static final int GET_INSTRUMENTIONS = 0x040;
    public static final int GET_ACTIVITIES = 0x004;
    public static final int GET_RECEIVERS = 0x008;
    public static final int GET_SERVICES = 0x010;
    public static final int GET_PACKAGE = 0x001;
    public static final int GET_APPLICATION = 0x002;

    public static final int GET_PKG_SIZES = 0x7E0;
    public static final int GET_PKG_VERSION_NAME = 0x4;
    public static final int GET_PKG_VERSION_CODE = 0x2;
    public static final int GET_PKG_PACKAGE_NAME = 0x1;
    public static final int GET_PKG_FIRST_INSTALL_TIME = 0x8;
    public static final int GET_PKG_LAST_UPDATE_TIME = 0x10;
    public static final int GET_PKG_ESSENSIAL  = 0x7FF;
    public static final int GET_PKG_ESSENSIAL_NO_SIZES  = 0x01F;

    public static final int GET_PKG_CACHE_SIZE = 0x20;
    public static final int GET_PKG_CODE_SIZE = 0x40;
    public static final int GET_PKG_DATA_SIZE = 0x80; 
    public static final int GET_PKG_EX_CACHE_SIZE = 0x100;
    public static final int GET_PKG_EX_CODE_SIZE = 0x200;
    public static final int GET_PKG_EX_DATA_SIZE = 0x400;

    public static final int GET_APP_FLAGS = 0x02;
    public static final int GET_APP_CLASS_NAME = 0x01;
    public static final int GET_APP_NAME = 0x04;
    public static final int GET_APP_PACKAGE_NAME = 0x08;
    public static final int GET_APP_ESSENSIAL  = 0x1F;
    
    public static final int GET_APP_ICON = 0x0020;
    public static final int GET_APP_LOGO = 0x0040;
    public static final int GET_APP_LABEL = 0x0010;
    public static final int GET_APP_LAUNCH_COUNT = 0x0080;
    public static final int GET_APP_USAGE_TIME = 0x0100;

    // android.content.pm.PackageManager flags, indexed by the bit position of the first-level filter
    private static final int[] GET_FLAGS = {0, 0, 1, 2, 4, 8, 16, 64, 256, 4096, 16384};

    private int mFirstLevel;
    private final int[] mSecondLevels = new int[32];

    /**
     * Clears the lowest set bit on each pass: 0x005 becomes 0x004 and then 0, giving 2. Negative
     * values work too, so GET_ALL counts 32.
     */
    private static int countOne(int n) {
        int count = 0;
        while (n != 0) {
            n &= (n - 1);
            count++;
        }
        return count;
    }
    /**
     * Seconds go to the set bits from lowest to highest: first 0x005 with [a, b] stores a in slot
     * 0 and b in slot 2. Slots for unset bits keep 0.
     */
    public Filter(int first, List<Integer> seconds) {
        if (seconds == null || seconds.size() != countOne(first)) {
            throw new IllegalArgumentException("length of seconds should be "
                    + "equal to number of 1 in first");
        }
        mFirstLevel = first;
        int index = 0;
        for (int i = 0; i < 32 && index < seconds.size(); i++) {
            if (Filter.withFilter(first, (1 << i))) {
                mSecondLevels[i] = seconds.get(index++);
            }
        }
    }
    public Filter(int first, Integer[] seconds) {
        this(first, Arrays.asList(seconds));
    }

    public int getFirstLevel() {
        return mFirstLevel;
    }

    /**
     * Returns the internal array itself, so writes to it change this filter.
     */
    public int[] getSecondLevels() {
        return mSecondLevels;
    }

    /**
     * Only a mask with exactly one bit names a slot; GET_NONE or a combination of bits returns 0.
     */
    public int getSecondLevel(int firstLevel) {
        if (countOne(firstLevel) != 1) {
            return 0;
        }
        return mSecondLevels[Integer.numberOfTrailingZeros(firstLevel)];
    }

    /**
     * Replaces only the first level. Second-level slots stored for bits that are now cleared keep
     * their values.
     */
    public void setFirstLevelFilter(int first) {
        this.mFirstLevel = first;
    }

    /**
     * set second level filter, only set when <code>firstLevel</code> is a single
     * first-level filter, eg:
     * 
     * <pre>
     * GET_PACKAGE, GET_APPLICATION, ...
     * </pre>
     * 
     * else, don't set.
     */
    public void setSecondLevelFilter(int firstLevel, int second) {
        if (countOne(firstLevel) == 1) {
            mSecondLevels[Integer.numberOfTrailingZeros(firstLevel)] = second;
        }
    }

    /**
     * ORs in the new bits without giving them second-level masks; their slots stay as they were,
     * which is 0 unless set earlier.
     */
    public void addFirstLevelFilter(int first) {
        mFirstLevel |= first;
    }

    public void addSecondLevelFilter(int firstLevel, int second) {
        if (countOne(firstLevel) == 1) {
            mSecondLevels[Integer.numberOfTrailingZeros(firstLevel)] |= second;
        }
    }

    /**
     * check that whether this filter includes the specified filter or not
     * 
     * @return <code>true</code> if included, <code>false</code> otherwise
     */
    public boolean hasFirstLevelFilter(int filter) {
        return withFilter(getFirstLevel(), filter);
    }

    /**
     * check that whether the second level filter stored for
     * <code>firstLevel</code> includes the specified <code>second</code>
     * 
     * @return <code>true</code> if included, <code>false</code> otherwise
     */
    public boolean hasSecondLevelFilter(int firstLevel, int second) {
        return withFilter(getSecondLevel(firstLevel), second);
    }

    /**
     * True when any bit overlaps, not only when all do: withFilter(0x005, 0x006) is true.
     * hasFirstLevelFilter with a combined mask therefore checks for at least one of its bits.
     */
    public static boolean withFilter(int filter, int query) {
        return (filter & query) != 0;
    }

    /**
     * Looks only at bits 0 to 10, one per table entry. GET_ACTIVITIES is bit 2 and adds table
     * entry 2, while bits 0 and 1 add nothing because their entries are 0.
     */
    public int getPackageManagerFlags(int firstLevel) {
        int ret = 0;
        for (int i = 0 ; i < GET_FLAGS.length; i++) {
            if (withFilter(firstLevel, (1 << i))) {
                ret |= GET_FLAGS[i];
            }
        }
        Log.e(TAG, "flags: " + ret + ", first: " + firstLevel);
        return ret;
    }

    public static boolean checkFormat(Integer firstLevel, Integer[] secondLevels) {
        return checkFormat(firstLevel, Arrays.asList(secondLevels));
    }

    /**
     * Applies the same count rule the constructor enforces, so callers can test their input first
     * and avoid the IllegalArgumentException.
     */
    public static boolean checkFormat(Integer firstLevel, List<Integer> secondLevels) {
        return firstLevel != null && secondLevels != null
                && secondLevels.size() == countOne(firstLevel);
    }

    /**
     * Zero slots are skipped, so the output lists the nonzero second-level masks without saying
     * which first-level bit each belongs to.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("first: ").append(Integer.toBinaryString(mFirstLevel));
        sb.append(", seconds: ");
        for (int i : mSecondLevels)
            if (i != 0) {
                sb.append(Integer.toBinaryString(i)).append(" ");
            }
        if (sb.toString().endsWith(" ")) {
            sb.deleteCharAt(sb.length()-1);
        }
        return sb.toString();
    }
}

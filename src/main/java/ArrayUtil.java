import java.util.Random;

/**
 * Int lists, array helpers, fixed point (8192 = 1.0), easing, text scrollers and selectors.
 * A list is an int[][]: list[0][0] holds the size and list[1] the values (capacity >= size).
 */
public final class ArrayUtil {

    public static int[][] newList() {
        return new int[][] { new int[1], new int[16] };
    }

    public static int[][] blankList(int size) {
        int[][] list = newList();
        setSize(list, size);
        return list;
    }

    public static int size(int[][] list) {
        return list[0][0];
    }

    public static int[] values(int[][] list) {
        return list[1];
    }

    // A negative index counts from the end: -1 is the last element.
    public static int get(int[][] list, int index) {
        if (index < 0)
            index += list[0][0];
        return list[1][index];
    }

    public static void set(int[][] list, int index, int value) {
        list[1][index] = value;
    }

    public static void setSize(int[][] list, int size) {
        if (list[1].length < size) {
            int[] grown = new int[size + 16];
            System.arraycopy(list[1], 0, grown, 0, list[0][0]);
            list[1] = grown;
        }
        for (int i = list[0][0]; i < size; i++)
            list[1][i] = 0;
        list[0][0] = size;
    }

    public static void clear(int[][] list) {
        list[0][0] = 0;
    }

    public static void add(int[][] list, int value) {
        insert(list, list[0][0], value);
    }

    public static void insert(int[][] list, int index, int value) {
        int size = list[0][0];
        setSize(list, size + 1);
        System.arraycopy(list[1], index, list[1], index + 1, size - index);
        list[1][index] = value;
    }

    public static int removeAt(int[][] list, int index) {
        int value = list[1][index];
        System.arraycopy(list[1], index + 1, list[1], index, list[0][0] - index - 1);
        list[0][0]--;
        return value;
    }

    public static void remove(int[][] list, int value) {
        int index = indexOf(list, 0, value);
        if (index >= 0)
            removeAt(list, index);
    }

    public static int pop(int[][] list) {
        return removeAt(list, list[0][0] - 1);
    }

    public static int indexOf(int[][] list, int from, int value) {
        return indexOfMasked(list, from, value, -1);
    }

    public static int indexOfMasked(int[][] list, int from, int value, int mask) {
        for (int i = from; i < list[0][0]; i++) {
            if ((list[1][i] & mask) == value)
                return i;
        }
        return -1;
    }

    public static int countMatching(int[][] list, int value, int mask) {
        int count = 0;
        for (int i = 0; i < list[0][0]; i++) {
            if ((list[1][i] & mask) == value)
                count++;
        }
        return count;
    }

    // Index of value in an ascending list, or of the next larger element when it is absent;
    // never past the last element.
    public static int positionOf(int[][] list, int value) {
        int i = 0;
        while (i < list[0][0] - 1 && list[1][i] < value)
            i++;
        return i;
    }

    public static void copy(int[][] source, int[][] target) {
        setSize(target, source[0][0]);
        System.arraycopy(source[1], 0, target[1], 0, source[0][0]);
    }

    public static void assign(int[][] list, int[] source) {
        setSize(list, source.length);
        System.arraycopy(source, 0, list[1], 0, source.length);
    }

    public static int[] toArray(int[][] list) {
        int[] result = new int[list[0][0]];
        System.arraycopy(list[1], 0, result, 0, result.length);
        return result;
    }

    // Moves every element with (e & mask) == value to the end of target.
    public static void move(int[][] source, int[][] target, int value, int mask) {
        int index;
        while ((index = indexOfMasked(source, 0, value, mask)) >= 0)
            add(target, removeAt(source, index));
    }

    // Shuffles values[from, to).
    public static void shuffle(int[] values, Random random, int from, int to) {
        for (int i = to - 1; i > from; i--) {
            int j = from + (random.nextInt() >>> 1) % (i - from + 1);
            int swap = values[i];
            values[i] = values[j];
            values[j] = swap;
        }
    }

    public static void shuffle(int[][] list, Random random) {
        shuffle(list[1], random, 0, list[0][0]);
    }

    // Ascending, hi inclusive.
    public static void sort(int[] values, int lo, int hi) {
        sortWithIndex(values, null, lo, hi);
    }

    // Sorts keys[lo..hi] ascending (stable) and permutes index alongside when it is not null.
    public static void sortWithIndex(int[] keys, int[] index, int lo, int hi) {
        for (int i = lo + 1; i <= hi; i++) {
            int key = keys[i];
            int item = index != null ? index[i] : 0;
            int j = i - 1;
            for (; j >= lo && keys[j] > key; j--) {
                keys[j + 1] = keys[j];
                if (index != null)
                    index[j + 1] = index[j];
            }
            keys[j + 1] = key;
            if (index != null)
                index[j + 1] = item;
        }
    }

    public static void fill(int[] values, int value) {
        for (int i = 0; i < values.length; i++)
            values[i] = value;
    }

    public static void fillBytes(byte[] values, byte value) {
        for (int i = 0; i < values.length; i++)
            values[i] = value;
    }

    public static void fillFlags(boolean[] values, boolean value) {
        for (int i = 0; i < values.length; i++)
            values[i] = value;
    }

    public static int sum(int[] values) {
        int sum = 0;
        for (int i = 0; i < values.length; i++)
            sum += values[i];
        return sum;
    }

    // Index of the largest element, the first one on ties.
    public static int argMax(int[] values) {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[best])
                best = i;
        }
        return best;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    // value modulo n in 0..n-1, also for negative values.
    public static int wrap(int value, int n) {
        return ((value % n) + n) % n;
    }

    public static int toFixed(int value) {
        return value << 13;
    }

    public static int fromFixed(int value) {
        return value >> 13;
    }

    // The integer part of a fixed-point value as decimal text.
    public static String fixedToString(int value) {
        return String.valueOf(value >> 13);
    }

    public static char[] toDigits(int value, boolean unused) {
        return String.valueOf(value).toCharArray();
    }

    // Moves current toward target by rate/one of the distance, and snaps once the step is 0.
    public static int approachValue(int current, int target, int rate, int one) {
        int step = (int) ((long) (target - current) * rate / one);
        return step == 0 ? target : current + step;
    }

    // Eases the fixed-point pair point[offset], point[offset + 1] toward the pixel x, y.
    public static void approachPoint(int[] point, int offset, int x, int y, int rate, int one) {
        point[offset] = approachValue(point[offset], toFixed(x), rate, one);
        point[offset + 1] = approachValue(point[offset + 1], toFixed(y), rate, one);
    }

    public static void approachArray(int[] current, int[] target, int rate, int one) {
        for (int i = 0; i < current.length; i++)
            current[i] = approachValue(current[i], target[i], rate, one);
    }

    /**
     * A scroller slides text wider than its view: it waits startPause ms, moves one pixel every
     * msPerPixel ms, waits endPause ms at the end and starts over. Layout: startPause, endPause,
     * msPerPixel, view width, text width, time.
     */
    public static int[] newScroller(int startPause, int endPause, int msPerPixel) {
        return new int[] { startPause, endPause, msPerPixel, 0, 0, 0 };
    }

    public static void configure(int[] scroller, int viewWidth, int textWidth) {
        scroller[3] = viewWidth;
        scroller[4] = textWidth;
        scroller[5] = 0;
    }

    public static void advance(int[] scroller, int deltaMs) {
        int overflow = scroller[4] - scroller[3];
        if (overflow <= 0) {
            scroller[5] = 0;
            return;
        }
        scroller[5] = (scroller[5] + deltaMs) % (scroller[0] + overflow * scroller[2] + scroller[1]);
    }

    public static int toPixels(int[] scroller) {
        int overflow = scroller[4] - scroller[3];
        int time = scroller[5] - scroller[0];
        if (overflow <= 0 || time <= 0)
            return 0;
        return min(time / scroller[2], overflow);
    }

    /**
     * A selector picks one of count items and eases a shown position toward it. Layout: count,
     * selected index, shown position (fixed point).
     */
    public static int[] newSelector(int count) {
        return new int[] { count, 0, 0 };
    }

    public static int getSelection(int[] selector) {
        return selector[1];
    }

    public static void setSelection(int[] selector, int index) {
        selector[1] = max(0, min(index, selector[0] - 1));
        selector[2] = toFixed(selector[1]);
    }

    // Steps the selection by delta; false when that would leave the items.
    public static boolean moveSelection(int[] selector, int delta) {
        int index = selector[1] + delta;
        if (index < 0 || index >= selector[0])
            return false;
        selector[1] = index;
        return true;
    }

    // Eases the shown position toward the selection by rate/8192 per call, at least minStep.
    public static void animate(int[] selector, int rate, int minStep) {
        int distance = toFixed(selector[1]) - selector[2];
        int step = (int) ((long) distance * rate >> 13);
        if (abs(step) < minStep)
            step = max(-minStep, min(distance, minStep));
        selector[2] += step;
    }

    // First item whose centre lies within gap of a strip of the given width.
    public static int firstVisible(int[] selector, int width, int itemWidth, int gap) {
        return max(0, fromFixed(selector[2]) - ((width >> 1) + gap) / itemWidth - 1);
    }

    // One past the last such item.
    public static int lastVisible(int[] selector, int width, int itemWidth, int gap) {
        return min(selector[0], fromFixed(selector[2]) + ((width >> 1) + gap) / itemWidth + 2);
    }

    // x of item's centre in the strip; the shown position sits in the middle, items step apart.
    public static int offsetOf(int[] selector, int item, int width, int itemWidth, int gap, int step) {
        return (width >> 1) + fromFixed((toFixed(item) - selector[2]) * step);
    }
}

/*
 * Small numeric helpers for random ranges and lenient parsing.
 */
package app.util;

import java.util.Random;

public class NumberUtil {


    public static int randomInRange(int min, int max) {

        // Both ends are inclusive: min 3 and max 5 give range 3 and results from 3 to 5. max must
        // be at least min.
        int range = max - min + 1;
        return min + new Random().nextInt(range);
    }

    public static long parseLongOrZero(String sLong) {
        try {
            return Long.parseLong(sLong);
        } catch (Exception ex) {
            return 0;
        }
    }


} // class

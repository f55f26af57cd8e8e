/*
 * Formats elapsed times for display as [h:][m:]s.SSS, and shares a single date-time pattern object
 * as a public constant.
 */
package weblogic.utils;

import java.text.SimpleDateFormat;

public class TimeUtils {
    public static final SimpleDateFormat yMdhmsS = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Formats the absolute value of a duration in milliseconds as
     * [h:][m:]s.SSS, omitting leading fields that are zero.
     */
    public static String formatDuration(long millis) {
        // The sign is dropped, so -1500 and 1500 both format as 1.500.
        if (millis < 0) {
            millis = -1*millis;            
        }
        
        if (millis==0) {
            return "0.000";
        }
        
        StringBuilder result = new StringBuilder();
        long sec = millis/1000;
        millis = millis%1000;
        
        if (sec >= 60) {
            long min = sec/60;
            sec = sec%60;
            
            if (min >= 60 ) {
                long hrs = (min/60);
                min = min%60;
                
                result.append(hrs).append(':');
            }
            
            // Only the first field written is left unpadded; every later field goes through
            // padNumberWidth. Example: 3723004 ms gives hrs 1, min 2, sec 3, millis 4, written in
            // that order.
            result.append((result.length()==0)?String.valueOf(min):StringUtils.padNumberWidth(min,2)).append(':');
        }
        result.append((result.length()==0)?String.valueOf(sec):StringUtils.padNumberWidth(sec,2)).append('.');
        result.append(StringUtils.padNumberWidth(millis,3));
        
        return result.toString();        
    }    
}

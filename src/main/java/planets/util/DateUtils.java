/*
 * Builds locale-based date formats, reshaped for this program, and parses a user-entered start
 * date into epoch milliseconds. Each formatter takes the default locale's pattern, rewrites parts
 * of it with regexes, and binds a Gregorian calendar in the given zone, so parsing and formatting
 * happen in that zone. parseStartDate first needs the short date format to parse, then tries the
 * date-time format and keeps its value when that also succeeds.
 */
package planets.util;

import android.content.Context;

import com.cyvatix.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
  public static final long EPOCH_2000_MILLIS;

  static {
    GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    // A new calendar starts at the current instant, and set() leaves milliseconds alone, so
    // without this clear the constant would carry a stray sub-second part.
    cal.clear(Calendar.MILLISECOND);
    cal.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
    EPOCH_2000_MILLIS = cal.getTimeInMillis();
  }

  public static DateFormat getShortDateFormat(final TimeZone tz) {
    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
    df.setCalendar(new GregorianCalendar(tz, Locale.getDefault()));
    SimpleDateFormat dfs = (SimpleDateFormat) df;
    // For a pattern such as "M/d/yy", the steps give "M/d/y", then "MM/dd/y", and the substring
    // cuts off everything after the first "y".
    String pattern = dfs.toPattern();
    pattern = pattern.replaceFirst("y{1,4}", "y");
    pattern = pattern.replaceFirst("M/d", "MM/dd");
    dfs.applyPattern(pattern.substring(0, pattern.indexOf("y") + 1));
    return dfs;
  }

  public static DateFormat getDateTimeFormat(final TimeZone tz) {
    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    df.setCalendar(new GregorianCalendar(tz, Locale.getDefault()));
    SimpleDateFormat dfs = (SimpleDateFormat) df;
    // For a pattern such as "M/d/yy h:mm:ss a", the steps give "MM/dd/y HH:mm", which is 24-hour
    // time with no seconds and no AM/PM marker.
    String pattern = dfs.toPattern();
    pattern = pattern.replaceFirst("y{1,4}", "y");
    pattern = pattern.replaceFirst("M/d", "MM/dd");
    pattern = pattern.replaceFirst("h:mm", "HH:mm");
    pattern = pattern.replaceFirst(":ss", "");
    pattern = pattern.replaceFirst(" a", "");
    dfs.applyPattern(pattern);
    return dfs;
  }

  public static DateFormat getDateTimeWithEraFormat(final TimeZone tz) {
    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    df.setCalendar(new GregorianCalendar(tz, Locale.getDefault()));
    SimpleDateFormat dfs = (SimpleDateFormat) df;
    String pattern = dfs.toPattern();
    // The era letter follows the year, the time becomes 24-hour without seconds, and the zone name
    // is appended, giving, for example, "M/d/y G HH:mm z".
    pattern = pattern.replaceFirst("y{1,4}", "y G");
    pattern = pattern.replaceFirst("h:mm", "HH:mm");
    pattern = pattern.replaceFirst(":ss", "");
    pattern = pattern.replaceFirst("a", "");
    pattern += " z";
    dfs.applyPattern(pattern);
    return dfs;
  }

  public static String getTimeZoneDisplayName(TimeZone tz, Date date) {
    // The daylight name is chosen only when the zone observes daylight time and the given date
    // falls inside it.
    boolean useDaylightTime = tz.useDaylightTime() && tz.inDaylightTime(date);
    return tz.getDisplayName(useDaylightTime, TimeZone.SHORT);
  }

  public static long parseStartDate(Context context, TimeZone tz, String startDateString)
      throws Exception {
    Date startDate;
    // An empty string is rejected with a localized message before any parsing.
    if (startDateString.length() < 1) {
      throw new Exception(context.getString(R.string.msg_start_date_empty));
    }

    // Parse given starting date & bail if it is not a valid date
    try {
      DateFormat sdf = getShortDateFormat(tz);
      startDate = sdf.parse(startDateString);
    } catch (ParseException pe) {
      throw new Exception(context.getString(R.string.msg_start_date_not_valid));
    }
    // Prefer the full date & time when it parses too
    try {
      DateFormat sdf2 = getDateTimeFormat(tz);
      // A date-only string fails this parse for lack of a time, so it keeps the midnight value, in
      // zone tz, from the short-format parse.
      startDate = sdf2.parse(startDateString);
    } catch (ParseException pe) {
      // keep the date-only value
    }
    return startDate.getTime();
  }
}

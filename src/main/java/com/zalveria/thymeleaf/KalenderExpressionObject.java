/*
 * Turns event start and end times, plus an optional time-type name, into short German display text
 * and CSS class codes for templates. Every format overload narrows its input to a start, an end
 * and possibly a type, then ends in one of two core methods. The TimeType-driven one joins both
 * times with " - "; the formatter-driven one joins them with " bis " and takes no type. Inputs may
 * be ZonedDateTimes, maps or arbitrary beans, the beans read through the reflective get helper.
 * formatStart shows a start time or, failing that, a date.
 */
package com.zalveria.thymeleaf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.UnsupportedTemporalTypeException;
import java.util.Locale;
import java.util.Map;

import org.thymeleaf.context.IExpressionContext;

public class KalenderExpressionObject {

  private final IExpressionContext context;
  private final Locale locale;
  /**
   * The default pattern is HH:mm, used by every overload that takes no formatter or pattern; for
   * example, a start at half past six in the evening gives 18:30.
   */
  private final DateTimeFormatter formatter;

  public KalenderExpressionObject(final IExpressionContext context, Locale defaultLocale) {
    super();
    this.context = context;
    this.locale = defaultLocale;
    this.formatter = DateTimeFormatter.ofPattern("HH:mm", defaultLocale);
  }

  public enum TimeType {
    NORMAL,       // [start] - [end]
    FROM,         // ab [start]
    AROUND,       // ca. [start]
    ALL_DAY,      // ganztägig
    BY_DAY,       // tagsüber
    NO_TIME_SPECIFIED, // ohne Zeitangabe
    UNTIL,        // bis [end]
    AT,           // [start]
    IN_THE_EVENING, // abends
    BY_NIGHT,     // nachts
    SCREENING,    // values are [start] & optional [end]
    ON_APPOINTMENT, // nach Vereinbarung
    DURING_THE_OPENINGHOURS, // während der Öffnungszeiten
    AFTERNOON, //nachmittags
    ANTE_MERIDIEM,  //vormittags
    IN_THE_MORNING, //morgens
    AT_NOON; //mittags
  }

  /**
   * Each enum constant is repeated as a static field of this class, so callers can name it through
   * KalenderExpressionObject without the nested enum.
   */
  public static final TimeType NORMAL = TimeType.NORMAL;
  public static final TimeType FROM = TimeType.FROM;
  public static final TimeType AROUND = TimeType.AROUND;
  public static final TimeType ALL_DAY = TimeType.ALL_DAY;
  public static final TimeType BY_DAY = TimeType.BY_DAY;
  public static final TimeType NO_TIME_SPECIFIED = TimeType.NO_TIME_SPECIFIED;
  public static final TimeType UNTIL = TimeType.UNTIL;
  public static final TimeType AT = TimeType.AT;
  public static final TimeType IN_THE_EVENING = TimeType.IN_THE_EVENING;
  public static final TimeType BY_NIGHT = TimeType.BY_NIGHT;
  public static final TimeType SCREENING = TimeType.SCREENING;
  public static final TimeType ON_APPOINTMENT = TimeType.ON_APPOINTMENT;
  public static final TimeType DURING_THE_OPENINGHOURS = TimeType.DURING_THE_OPENINGHOURS;
  public static final TimeType AFTERNOON = TimeType.AFTERNOON;
  public static final TimeType ANTE_MERIDIEM = TimeType.ANTE_MERIDIEM;
  public static final TimeType IN_THE_MORNING = TimeType.IN_THE_MORNING;
  public static final TimeType AT_NOON = TimeType.AT_NOON;

  public String format(final ZonedDateTime start) {
    // The cast selects the two-ZonedDateTime overload; a bare null would also match the String and
    // DateTimeFormatter overloads.
    return format(start, (ZonedDateTime) null);
  }

  public String format(final ZonedDateTime start, final ZonedDateTime end) {
    return format(NORMAL, start, end);
  }

  public String format(final String type, final ZonedDateTime start) {
    return format(type, start, null);
  }

  public String format(final String type, final ZonedDateTime start, final ZonedDateTime end) {
    // A null type means NORMAL. Any other name must match an enum constant exactly, case included,
    // or valueOf throws IllegalArgumentException.
    final TimeType timeType = type == null
		    ? NORMAL
		    : TimeType.valueOf(type);
    return format(timeType, start, end);
  }

  public String format(final TimeType type, final ZonedDateTime start, final ZonedDateTime end) {
    return format(type, start, end, formatter);
  }

  public String format(final TimeType type, final ZonedDateTime start, final ZonedDateTime end, final DateTimeFormatter formatter) {
    // The recursive calls in this switch go through the three-argument overload, so they use the
    // default HH:mm formatter, not the formatter argument. They always end at a constant case:
    // with both times null, NORMAL goes to AT and then NO_TIME_SPECIFIED, giving "ohne
    // Zeitangabe".
    switch (type) {
      case SCREENING: {
        return format(NORMAL, start, end);
      }
      case AT: {
        if (start == null) {
          return format(NO_TIME_SPECIFIED, start, end);
        }
        return formatter.format(start);
      }
      case UNTIL: {
        if (end == null) {
          return format(NO_TIME_SPECIFIED, start, end);
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("bis ");
        sb.append(formatter.format(end));
        return sb.toString();
      }
      case FROM: {
        if (start == null) {
          return format(NO_TIME_SPECIFIED, start, end);
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("ab ");
        sb.append(formatter.format(start));
        return sb.toString();
      }
      case AROUND: {
        if (start == null) {
          return format(NO_TIME_SPECIFIED, start, end);
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("ca. ");
        sb.append(formatter.format(start));
        return sb.toString();
      }
      case ALL_DAY: {
        return "ganztägig";
      }
      case BY_DAY: {
        return "tagsüber";
      }
      case BY_NIGHT: {
        return "nachts";
      }
      case NO_TIME_SPECIFIED: {
        return "ohne Zeitangabe";
      }
      case IN_THE_EVENING: {
        return "abends";
      }
      case IN_THE_MORNING: {
        return "morgens";
      }
      case ON_APPOINTMENT: {
        return "nach Vereinbarung";
      }
      case AFTERNOON: {
        return "nachmittags";
      }
      case AT_NOON: {
        return "mittags";
      }
      case ANTE_MERIDIEM: {
        return "vormittags";
      }
      case DURING_THE_OPENINGHOURS: {
        return "während der Öffnungszeiten";
      }
      default: {
        // NORMAL lands here. A start alone gives "18:00" through AT, an end alone gives "bis
        // 20:00" through UNTIL, and both give "18:00 - 20:00".
        if (end == null) {
          return format(AT, start, end);
        } else if (start == null) {
          return format(UNTIL, start, end);
        } else {
          final StringBuilder sb = new StringBuilder();
          sb.append(formatter.format(start));
          sb.append(" - ");
          sb.append(formatter.format(end));
          return sb.toString();
        }
      }
    }
  }

  public String format(final ZonedDateTime start, final String format) {
    // Pattern strings are compiled with this object's locale, which matters for text fields such
    // as month or weekday names. No end is passed, so the result is the start alone or "ohne
    // Zeitangabe".
    return format(start, null, DateTimeFormatter.ofPattern(format, this.locale));
  }

  public String format(final ZonedDateTime start, final String format, final Locale locale) {
    return format(start, null, DateTimeFormatter.ofPattern(format, locale));
  }

  public String format(final ZonedDateTime start, final DateTimeFormatter formatter) {
    return format(start, null, formatter);
  }

  public String format(final ZonedDateTime start, final ZonedDateTime end, final String format) {
    return format(start, end, DateTimeFormatter.ofPattern(format, this.locale));
  }

  public String format(final ZonedDateTime start, final ZonedDateTime end, final String format, final Locale locale) {
    return format(start, end, DateTimeFormatter.ofPattern(format, locale));
  }

  public String format(final Map<String, Object> in) {
    // The map must hold a String under "type" and ZonedDateTimes under "start" and "end". Absent
    // keys read as null, while values of other types make the cast throw ClassCastException.
    return format((String) in.get("type"), (ZonedDateTime) in.get("start"), (ZonedDateTime) in.get("end"));
  }

  public String format(final Map<String, Object> in, final String format) {
    return format(in, format, this.locale);
  }

  public String format(final Map<String, Object> in, final String format, final Locale locale) {
    return format(in, DateTimeFormatter.ofPattern(format, locale));
  }

  public String format(final Map<String, Object> in, final DateTimeFormatter formatter) {
    // Unlike the single-argument map overload, this path ignores "type" and formats only the start
    // and end.
    return format((ZonedDateTime) in.get("start"), (ZonedDateTime) in.get("end"), formatter);
  }

  public String format(final Object in) {
    // Properties the get helper cannot read come back null, so an object without them formats as
    // "ohne Zeitangabe".
    return format(get(in, "type", String.class), get(in, "start", ZonedDateTime.class), get(in, "end", ZonedDateTime.class));
  }

  public String format(final Object in, final String format) {
    return format(in, format, this.locale);
  }

  public String format(final Object in, final String format, final Locale locale) {
    return format(in, DateTimeFormatter.ofPattern(format, locale));
  }

  public String format(final Object in, final DateTimeFormatter formatter) {
    return format(get(in, "start", ZonedDateTime.class), get(in, "end", ZonedDateTime.class), formatter);
  }

  public String format(final ZonedDateTime start, final ZonedDateTime end, final DateTimeFormatter formatter) {
    // Only the case with both times differs from the TimeType path: 18:00 and 20:00 give "18:00
    // bis 20:00" here, but "18:00 - 20:00" for NORMAL. The delegated cases use this formatter,
    // because none of them recurse further when reached from here.
    if (start == null) {
      return end == null ? format(NO_TIME_SPECIFIED, start, end, formatter) : format(UNTIL, start, end, formatter);
    } else if (end == null) {
      return format(AT, start, end, formatter);
    } else {
      final StringBuilder sb = new StringBuilder();
      sb.append(formatter.format(start));
      sb.append(" bis ");
      sb.append(formatter.format(end));
      return sb.toString();
    }
  }

  public String formatStart(final Map<String, Object> in, final String format) {
    return formatStart(in, format, this.locale);
  }

  public String formatStart(final Map<String, Object> in, final String format, final Locale locale) {
    return formatStart(in, DateTimeFormatter.ofPattern(format, locale));
  }

  public String formatStart(final Map<String, Object> in, final DateTimeFormatter formatter) {
    // The map is read under "date" and "start" rather than "end", and no type is used.
    return formatStart((LocalDate) in.get("date"), (ZonedDateTime) in.get("start"), formatter);
  }

  public String formatStart(final Object in, final String format) {
    return formatStart(in, format, this.locale);
  }

  public String formatStart(final Object in, final String format, final Locale locale) {
    return formatStart(in, DateTimeFormatter.ofPattern(format, locale));
  }

  public String formatStart(final Object in, final DateTimeFormatter formatter) {
    return formatStart(get(in, "date", LocalDate.class), get(in, "start", ZonedDateTime.class), formatter);
  }

  public String formatStart(final LocalDate date, final ZonedDateTime start, final DateTimeFormatter formatter) {
    // A start time wins over the date. Without one, the date is formatted; a pattern needing time
    // fields, such as "HH:mm", throws UnsupportedTemporalTypeException for a LocalDate and yields
    // an empty string, as does a null date.
    if (start != null) {
      return formatter.format(start);
    } else {
      try {
        return date == null
                ? ""
                : formatter.format(date);
      } catch (final UnsupportedTemporalTypeException e) {
        return "";
      }
    }
  }

  public String css(final String type) {
    // Type parsing works as in format: null means NORMAL, and unknown names throw.
    final TimeType timeType = type == null
		    ? NORMAL
		    : TimeType.valueOf(type);
    switch (timeType) {
      case ALL_DAY: {
        return "ad";
      }
      case AROUND: {
        return "ar";
      }
      case BY_DAY: {
        return "bd";
      }
      case BY_NIGHT: {
        return "ni";
      }
      case FROM: {
        return "fr";
      }
      case NO_TIME_SPECIFIED: {
        return "no";
      }
      case ON_APPOINTMENT: {
        return "ap";
      }
      case IN_THE_EVENING: {
        return "ev";
      }
      case IN_THE_MORNING: {
        return "mo";
      }
      case AFTERNOON: {
        return "af";
      }
      case AT_NOON: {
        return "an";
      }
      case ANTE_MERIDIEM: {
        return "am";
      }
      case DURING_THE_OPENINGHOURS: {
        return "op";
      }
      case SCREENING: {
        return "scr";
      }
      case UNTIL: {
        return "un";
      }
      case AT: {
        return "at";
      }
      // NORMAL is the only constant not listed above, so it gets the empty string.
      default:
        return "";
    }
  }

  /**
   * Lookup order is a public field of exactly that name and type, then a public no-argument getter
   * "get" plus the property. The getter is matched case-insensitively and must return exactly
   * classType or Object. Last comes a public get(String) method called with the property. Any
   * exception, including a null object or a failed cast, yields null.
   */
  public static <T> T get(final Object in, final String property, final Class<T> classType) {
    try {
      for (final Field f : in.getClass().getFields()) {
        final Class<?> type = f.getType();
        final String name = f.getName();
        // Both the declared type and the name must match exactly, so a field declared as a
        // supertype or subtype of classType is skipped.
        if (type.equals(classType) && name.equals(property)) {
          return classType.cast(f.get(in));
        }
      }
      Method getByName = null;
      // This is the length of "get" plus the property, for example 8 for "start", matching
      // getStart or getSTART.
      final int propertyLength = property.length() + 3;
      for (final Method m : in.getClass().getMethods()) {
        final String methodName = m.getName();
        final int length = methodName.length();
        if (methodName.startsWith("get")) {
          if (length == 3 && !m.isVarArgs() && m.getParameterTypes().length == 1 && m.getParameterTypes()[0].equals(String.class)) {
            // A get(String) method is only remembered here and called after the loop, so a
            // dedicated getter for the property takes precedence. If several qualify, the last one
            // listed by getMethods is kept.
            getByName = m;
          } else if (length == propertyLength && m.getParameterTypes().length == 0 && (m.getReturnType().equals(classType) || m.getReturnType().equals(Object.class)) && methodName.substring(3).equalsIgnoreCase(property)) {
            return classType.cast(m.invoke(in));
          }
        }
      }
      if (getByName != null) {
        return classType.cast(getByName.invoke(in, property));
      }
    } catch (final Exception e) {
    }
    return null;
  }

}

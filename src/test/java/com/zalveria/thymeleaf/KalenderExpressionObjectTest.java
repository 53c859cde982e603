/*
 * Tests KalenderExpressionObject directly, built with a null first argument and the German locale.
 * It checks the fallback text for missing times, the exceptions for unknown type names, empty
 * formatStart results, and the lookup order of the static get helper. The Probe class offers the
 * same names by field, getter and get(String).
 */
package com.zalveria.thymeleaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules that the #kalender jobs rest on.
 */
class KalenderExpressionObjectTest {

  final KalenderExpressionObject kalender = new KalenderExpressionObject(null, Locale.GERMANY);

  @Test
  void missingTimesFallBackToOhneZeitangabe() {
    assertEquals("ohne Zeitangabe", kalender.format("FROM", (ZonedDateTime) null));
    // UNTIL needs an end, so a start alone also falls back.
    assertEquals("ohne Zeitangabe", kalender.format("UNTIL", KalenderDialectTest.START));
    assertEquals("ohne Zeitangabe", kalender.format((ZonedDateTime) null, (ZonedDateTime) null));
    assertEquals("ohne Zeitangabe", kalender.format((ZonedDateTime) null, (ZonedDateTime) null, "dd.MM."));
  }

  @Test
  void unknownTypeNameThrows() {
    assertThrows(IllegalArgumentException.class, () -> kalender.format("LATER", KalenderDialectTest.START));
    // Type names must match exactly, so lowercase from counts as unknown.
    assertThrows(IllegalArgumentException.class, () -> kalender.css("from"));
  }

  @Test
  void formatStartOfADateWithATimePatternOrOfNothingIsEmpty() {
    // A time pattern on an event with only a date gives an empty string, as does an event with
    // neither key.
    assertEquals("", kalender.formatStart(Map.of("date", LocalDate.of(2026, 1, 1)), "HH:mm"));
    assertEquals("", kalender.formatStart(Map.of(), "dd.MM."));
  }

  /** Offers "type" as field, getter and get(String), "start" as getter and get(String). */
  public static class Probe {
    public String type = "field";

    public String getType() {
      return "getter";
    }

    public String getStart() {
      return "getter";
    }

    public Object get(final String property) {
      return "get " + property;
    }
  }

  @Test
  void getReadsFieldThenGetterThenGetString() {
    final Probe probe = new Probe();
    // type comes from the public field before its getter, start comes from the getter because no
    // field exists, and end, with neither, comes from get(String).
    assertEquals("field", KalenderExpressionObject.get(probe, "type", String.class));
    assertEquals("getter", KalenderExpressionObject.get(probe, "start", String.class));
    assertEquals("get end", KalenderExpressionObject.get(probe, "end", String.class));
    // A value of the wrong type gives null rather than throwing, and so does a null object.
    assertNull(KalenderExpressionObject.get(probe, "end", Integer.class));
    assertNull(KalenderExpressionObject.get(null, "end", String.class));
  }
}

/*
 * Checks the kalender dialect through the ITemplateEngine that Spring Boot auto-configures. Each
 * test renders a named template (links, include or expr) with a variable map and compares the
 * trimmed output. The links tests cover the active and inactive attributes for true, false and
 * null flags. The include tests cover joining several locations and showing a read error. The expr
 * tests call #kalender formatting. Two tests build their own context or a plain engine to check
 * back-off and what works without Spring.
 */
package com.zalveria.thymeleaf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.StaticMessageSource;
import org.thymeleaf.ITemplateEngine;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

/**
 * Renders templates through the TemplateEngine that Spring Boot auto-configures for an app whose
 * only bean is a Locale.
 */
@SpringBootTest(classes = KalenderDialectTest.App.class)
class KalenderDialectTest {

  /**
   * Both times are fixed in one zone, so the output does not vary. END is 17:30 one day after
   * START, so a day pattern prints two different days.
   */
  static final ZonedDateTime START = ZonedDateTime.of(2026, 5, 3, 9, 0, 0, 0, ZoneId.of("Europe/Berlin"));
  static final ZonedDateTime END = ZonedDateTime.of(2026, 5, 4, 17, 30, 0, 0, ZoneId.of("Europe/Berlin"));

  @SpringBootConfiguration
  @EnableAutoConfiguration
  static class App {
    @Bean
    Locale locale() {
      return Locale.GERMANY;
    }
  }

  /**
   * Extending App keeps its Locale bean and adds an app-defined KalenderDialect, which the
   * back-off test expects the auto-configuration to respect.
   */
  @SpringBootConfiguration
  @EnableAutoConfiguration
  static class OwnDialectApp extends App {
    @Bean
    KalenderDialect ownDialect() {
      return new KalenderDialect(new StaticMessageSource(), Locale.GERMANY);
    }
  }

  @Autowired
  ITemplateEngine engine;

  /**
   * The Context gets the German locale explicitly to match the Locale bean, and trim drops
   * whitespace around the template's output.
   */
  String render(final String template, final Map<String, Object> variables) {
    return engine.process(template, new Context(Locale.GERMANY, variables)).trim();
  }

  String links(final Boolean flag) {
    // A HashMap is used because Map.of rejects null values, and links(null) must pass a null flag.
    final Map<String, Object> variables = new HashMap<>();
    variables.put("flag", flag);
    return render("links", variables);
  }

  String expr(final String expr, final Object event) {
    // A HashMap again, since event is often null.
    final Map<String, Object> variables = new HashMap<>();
    variables.put("expr", expr);
    variables.put("start", START);
    variables.put("end", END);
    variables.put("event", event);
    // Removes any opening or closing p tags around the result, leaving only the evaluated text.
    return render("expr", variables).replaceAll("</?p>", "");
  }

  @Test
  void activeAndInactiveSubstituteTheElement() {
    // With true, the active element is replaced by a strong and the inactive one by a span. Each
    // keeps its class and children but not its link attributes.
    assertEquals("<strong class=\"c\"><div>in</div></strong>\n<span class=\"d\">out</span>", links(true));
  }

  @Test
  void falseRemovesOnlyTheAttributeAndNullLeavesTheElement() {
    // The format slots hold the rest of the attribute text. For false they stay empty, because
    // only the kalender attribute is removed. For null they hold the unprocessed attributes,
    // because the element stays as written.
    final String template = "<div class=\"c\" href=\"/x\" target=\"t\" media=\"m\" hreflang=\"de\" type=\"t\" rel=\"r\" ref=\"r\" shape=\"s\" coords=\"1\" name=\"n\" title=\"t\" charset=\"c\"%s><div>in</div></div>\n<a href=\"/y\" class=\"d\"%s>out</a>";
    assertEquals(String.format(template, "", ""), links(false));
    assertEquals(String.format(template, " kalender:active=\"${flag}\"", " kalender:inactive=\"${flag}\""), links(null));
  }

  @Test
  void includeConcatenatesLocationsAndInlines(@TempDir final Path dir) throws Exception {
    // [[${name}]] becomes Welt only if the included file is itself processed as a template.
    final Path file = Files.writeString(dir.resolve("b.txt"), " und [[${name}]]");
    // Locations are comma-separated, may mix classpath: and file: prefixes, and their contents are
    // joined in the order given.
    assertEquals("<div>Hallo Welt! und Welt</div>", render("include", Map.of("locations", "classpath:templates/part.html,file:" + file, "name", "Welt")));
  }

  @Test
  void includeShowsTheErrorOfAnUnreadableLocation() {
    // An unreadable location renders the exception's text inside the element instead of failing
    // the whole render.
    assertEquals("<div>java.io.FileNotFoundException: class path resource [missing.html] cannot be opened because it does not exist</div>",
        render("include", Map.of("locations", "classpath:missing.html")));
  }

  @Test
  void formatsTimesByType() {
    // Without a type, two times give a range and one gives a time. UNTIL prints only the end,
    // SCREENING prints a range like NORMAL, and DURING_THE_OPENINGHOURS ignores the time.
    assertEquals("09:00 - 17:30", expr("#kalender.format(start, end)", null));
    assertEquals("09:00", expr("#kalender.format(start)", null));
    assertEquals("ab 09:00", expr("#kalender.format('FROM', start)", null));
    assertEquals("bis 17:30", expr("#kalender.format('UNTIL', start, end)", null));
    assertEquals("09:00 - 17:30", expr("#kalender.format('SCREENING', start, end)", null));
    assertEquals("während der Öffnungszeiten", expr("#kalender.format('DURING_THE_OPENINGHOURS', start)", null));
  }

  @Test
  void formatsWithAPattern() {
    // With a pattern, a range joins the two dates with bis. A locale argument overrides the German
    // one, so MMM gives May.
    assertEquals("03.05. bis 04.05.", expr("#kalender.format(start, end, 'dd.MM.')", null));
    assertEquals("03 May", expr("#kalender.format(start, 'dd MMM', T(java.util.Locale).ENGLISH)", null));
  }

  @Test
  void formatsAnEventMapOrObject() {
    // An event is read by key from a map or by getter from a bean, and its type picks the prefix,
    // so AROUND gives ca.
    final Map<String, Object> map = Map.of("type", "AROUND", "start", START);
    assertEquals("ca. 09:00", expr("#kalender.format(event)", map));
    assertEquals("03.05.", expr("#kalender.format(event, 'dd.MM.')", map));
    assertEquals("ab 09:00", expr("#kalender.format(event)", new Event("FROM", START, null)));
  }

  @Test
  void formatsTheStartOfAnEvent() {
    // A time pattern uses start even when a date is present. A day pattern with no start falls
    // back to the date.
    assertEquals("09:00", expr("#kalender.formatStart(event, 'HH:mm')", Map.of("start", START, "date", LocalDate.of(2026, 1, 1))));
    assertEquals("01.01.", expr("#kalender.formatStart(event, 'dd.MM.')", new Event(null, null, LocalDate.of(2026, 1, 1))));
  }

  @Test
  void cssCodes() {
    // Known types map to short CSS codes, while NORMAL and null both give an empty string.
    assertEquals("fr ar", expr("#kalender.css('FROM') + ' ' + #kalender.css('AROUND')", null));
    assertEquals("", expr("#kalender.css('NORMAL') + #kalender.css(null)", null));
  }

  @Test
  void autoConfigurationBacksOffForTheAppsOwnDialect() {
    // NONE builds the context without a web server, and try-with-resources closes it after the
    // check.
    try (ConfigurableApplicationContext context = new SpringApplicationBuilder(OwnDialectApp.class).web(WebApplicationType.NONE).run()) {
      assertSame(context.getBean("ownDialect"), context.getBean(KalenderDialect.class));
    }
  }

  @Test
  void plainTemplateEngineWithoutInclude() {
    // Without Spring, active and inactive still work and th:text still fills the div, but
    // kalender:include is left in place unprocessed.
    final TemplateEngine plain = new TemplateEngine();
    plain.addDialect(new KalenderDialect(new StaticMessageSource(), Locale.GERMANY));
    final Context context = new Context(Locale.GERMANY, Map.of("start", START, "end", END));
    assertEquals("<strong>a</strong><span>b</span><div kalender:include=\"'classpath:templates/part.html'\">09:00 - 17:30</div>",
        plain.process("<p kalender:active=\"${true}\">a</p><p kalender:inactive=\"${true}\">b</p>"
            + "<div kalender:include=\"'classpath:templates/part.html'\" th:text=\"${#kalender.format(start, end)}\"></div>", context));
  }

  /** An event read through getters. */
  public static class Event {
    private final String type;
    private final ZonedDateTime start;
    private final LocalDate date;

    Event(final String type, final ZonedDateTime start, final LocalDate date) {
      this.type = type;
      this.start = start;
      this.date = date;
    }

    public String getType() {
      return type;
    }

    public ZonedDateTime getStart() {
      return start;
    }

    public LocalDate getDate() {
      return date;
    }
  }
}

/*
 * Starts a web app whose one GET handler puts three sample event maps into the model and returns
 * the index view, while the Locale bean sets how the kalender dialect formats them.
 */
package com.zalveria.example;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * A Spring Boot app whose page uses the kalender dialect, loaded by its auto-configuration.
 */
@SpringBootApplication
@Controller
public class ExampleApplication {

  public static void main(final String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

  // The dialect formats times for this locale.
  @Bean
  public Locale locale() {
    return Locale.GERMANY;
  }

  @GetMapping("/")
  public String index(final Model model) {
    final ZoneId zone = ZoneId.of("Europe/Berlin");
    final ZonedDateTime start = ZonedDateTime.of(2027, 1, 15, 9, 0, 0, 0, zone);
    // Each map holds only the keys its type uses: NORMAL has start and end (09:00 to 17:30), FROM
    // only a start at 19:00 one day later, and ALL_DAY only a date.
    model.addAttribute("events", List.of(
        Map.of("type", "NORMAL", "start", start, "end", start.plusHours(8).plusMinutes(30)),
        Map.of("type", "FROM", "start", start.plusDays(1).plusHours(10)),
        Map.of("type", "ALL_DAY", "date", LocalDate.of(2027, 1, 20))));
    // The class is a @Controller, so this string is a view name and not the response body.
    return "index";
  }
}

/*
 * Registers a KalenderDialect bean, include processor included, unless the application already
 * defines one. Spring must be able to inject a MessageSource, a Locale bean and a
 * GenericApplicationContext, or creating this bean fails.
 */
package com.zalveria.thymeleaf;

import java.util.Locale;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.GenericApplicationContext;

@Configuration
public class KalenderDialectAutoConfiguration {

  @Bean
  @ConditionalOnMissingBean(KalenderDialect.class)
  public KalenderDialect kalenderDialect(MessageSource messageSource, Locale defaultLocale, GenericApplicationContext context) {
    return new KalenderDialect(messageSource, defaultLocale, context);
  }

}

/*
 * Groups the kalender processors and the kalender expression object under one dialect, with prefix
 * kalender and precedence 200. getProcessors builds new processor instances for whatever prefix
 * the engine passes. The expression object factory gives templates a KalenderExpressionObject
 * bound to the configured default locale.
 */
package com.zalveria.thymeleaf;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.springframework.context.MessageSource;
import org.springframework.context.support.GenericApplicationContext;
import org.thymeleaf.context.IExpressionContext;
import org.thymeleaf.dialect.AbstractProcessorDialect;
import org.thymeleaf.dialect.IExpressionObjectDialect;
import org.thymeleaf.expression.IExpressionObjectFactory;
import org.thymeleaf.processor.IProcessor;

public class KalenderDialect extends AbstractProcessorDialect implements IExpressionObjectDialect{

  final MessageSource messageSource;

  public static final String DIALECT_NAME = "zalveRia - Kalender-Dialect";
  public static final String DIALECT_PREFIX = "kalender";
  public static final int DIALECT_PRECEDENCE = 200;
  public static final String EXPRESSION_OBJECT = "kalender";

  final Locale defaultLocale;

  final GenericApplicationContext context;

  /**
   * Without an application context, the include processor is not registered.
   */
  public KalenderDialect(final MessageSource messageSource, final Locale defaultLocale) {
    this(messageSource, defaultLocale, null);
  }

  public KalenderDialect(final MessageSource messageSource, final Locale defaultLocale, final GenericApplicationContext context) {
    super(DIALECT_NAME, DIALECT_PREFIX, DIALECT_PRECEDENCE);
    this.messageSource = messageSource;
    this.defaultLocale = defaultLocale;
    this.context = context;
  }

  @Override
  public Set<IProcessor> getProcessors(final String dialectPrefix) {
    // The active and inactive processors are always present. The include processor is added only
    // when an application context was given, since it needs one to resolve resource locations.
    final Set<IProcessor> processors = new HashSet<IProcessor>();
    processors.add(new ActiveAttributeProcessor(dialectPrefix));
    processors.add(new InactiveAttributeProcessor(dialectPrefix));
    if (context != null) {
      processors.add(new IncludeAttributeTagProcessor(dialectPrefix, context));
    }
    return processors;
  }

  @Override
  public IExpressionObjectFactory getExpressionObjectFactory() {

    return new IExpressionObjectFactory() {

      private final Set<String> ALL_EXPRESSION_OBJECT_NAMES = Collections.singleton(EXPRESSION_OBJECT);

      public Set<String> getAllExpressionObjectNames() {
        return ALL_EXPRESSION_OBJECT_NAMES;
      }

      // The requested name is not checked, because the factory declares only one name. Each call
      // builds a new object with the dialect's default locale.
      public Object buildObject(final IExpressionContext context, final String expressionObjectName) {
        return new KalenderExpressionObject(context, defaultLocale);
      }

      // Returning true lets the engine reuse one built object per template context instead of
      // building one for every expression.
      public boolean isCacheable(final String expressionObjectName) {
        return true;
      }

    };
  }

}

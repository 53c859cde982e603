/*
 * Binds the substitution to the attribute "active", rewriting the element to strong when true.
 */
package com.zalveria.thymeleaf;

public class ActiveAttributeProcessor extends AbstractSubstituteAttributeProcessor {

  public ActiveAttributeProcessor(final String dialectPrefix) {
    super(dialectPrefix, "active", "strong");
  }
}

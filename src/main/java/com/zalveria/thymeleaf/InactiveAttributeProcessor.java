/*
 * Binds the substitution to the attribute "inactive", rewriting the element to span when true.
 */
package com.zalveria.thymeleaf;

public class InactiveAttributeProcessor extends AbstractSubstituteAttributeProcessor {

  public InactiveAttributeProcessor(final String dialectPrefix) {
    super(dialectPrefix, "inactive", "span");
  }
}
